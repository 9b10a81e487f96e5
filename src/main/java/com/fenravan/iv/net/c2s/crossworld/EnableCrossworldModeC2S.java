/*
 * Handles the player's answer to the crossworld activation prompt at a portal anchor. The payload
 * is the anchor position plus an accepted flag. handle checks distance, block type and city
 * ownership, then turns crossworld mode on through CrossworldModeManager. On success it registers
 * and syncs the anchor before telling the client to open the portal screen. Each failure is
 * reported back as a chat message, and a failed enable also reopens the activation screen with the
 * returned status.
 */
package com.fenravan.iv.net.c2s.crossworld;

import com.fenravan.iv.globalmarket.crossworld.CrossworldBackendSync;
import com.fenravan.iv.globalmarket.crossworld.CrossworldModeManager;
import com.fenravan.iv.globalmarket.crossworld.CrossworldPortalRegistry;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldActivationS2C;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldPortalS2C;
import com.fenravan.iv.registry.ModBlocks;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EnableCrossworldModeC2S(BlockPos sourcePos, boolean accepted) implements CustomPacketPayload {
   public static final CustomPacketPayload.Type<EnableCrossworldModeC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "enable_crossworld_mode"));
   public static final StreamCodec<ByteBuf, EnableCrossworldModeC2S> STREAM_CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, EnableCrossworldModeC2S::sourcePos, ByteBufCodecs.BOOL, EnableCrossworldModeC2S::accepted, EnableCrossworldModeC2S::new);

   public CustomPacketPayload.Type<EnableCrossworldModeC2S> type() {
      return TYPE;
   }

   public static void handle(EnableCrossworldModeC2S msg, IPayloadContext ctx) {
      ctx.enqueueWork(() -> {
         Player patt0$temp = ctx.player();

         if (patt0$temp instanceof ServerPlayer player) {
            // A false accepted flag ends the handler with no message and no reply packet.
            if (msg.accepted()) {
               // The three checks run in order, and the first one that fails sends its own
               // rejection message and stops. 144.0 is 12 squared, the same 12-block reach limit
               // the transfer preview uses.
               if (msg.sourcePos() == null || player.distanceToSqr(Vec3.atCenterOf(msg.sourcePos())) > 144.0D) {
                  player.sendSystemMessage(Component.literal("Crossworld-Aktivierung abgelehnt: Portal ist zu weit weg."));
               } else if (!player.serverLevel().getBlockState(msg.sourcePos()).is((Block)ModBlocks.CROSSWORLD_PORTAL_ANCHOR.get())) {
                  player.sendSystemMessage(Component.literal("Crossworld-Aktivierung abgelehnt: Portal-Anker fehlt."));
               } else if (!CrossworldPortalRegistry.isInOwnedCity(player.serverLevel(), msg.sourcePos())) {
                  player.sendSystemMessage(Component.literal("Crossworld-Aktivierung abgelehnt: Portal-Anker muss in einer registrierten Stadt stehen."));
               } else {
                  // The second argument tags the enable with the accepting player's UUID after a
                  // portal_accept: prefix.
                  CrossworldModeManager.Status status = CrossworldModeManager.enable(player, "portal_accept:" + String.valueOf(player.getUUID()));

         // Both onlineActive and crossworldEnabled must be true. Any other combination goes to the
         // else branch, which forwards status.message() and the three status flags to
         // OpenCrossworldActivationS2C so the client can show why.
         if (status.onlineActive() && status.crossworldEnabled()) {
                     CrossworldPortalRegistry.PortalAnchor anchor = CrossworldPortalRegistry.get(player.serverLevel()).register(player.serverLevel(), msg.sourcePos(), player.getUUID());
                     // A null anchor from register skips only the backend sync. The success
                     // message and OpenCrossworldPortalS2C are still sent.
                     if (anchor != null) {
                        CrossworldBackendSync.syncPortalAnchor(player.serverLevel(), anchor, true, true);
                     }

            player.sendSystemMessage(Component.literal("Crossworld ist fuer diese Welt aktiv."));
            PacketDistributor.sendToPlayer(player, new OpenCrossworldPortalS2C(msg.sourcePos(), "Crossworld fuer diese Welt aktiviert."), new CustomPacketPayload[0]);
         } else {
            player.sendSystemMessage(Component.literal(status.message()));
            PacketDistributor.sendToPlayer(player, new OpenCrossworldActivationS2C(msg.sourcePos(), status.onlineActive(), status.crossworldEnabled(), status.canEnable(), status.message()), new CustomPacketPayload[0]);
         }
               }

            }
         }
      });
   }
}
