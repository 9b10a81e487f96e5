/*
 * Answers a client's request to preview a crossworld transfer from a portal anchor block by
 * building a JSON summary on the server and sending it back. The record carries only the anchor
 * position, encoded with BlockPos.STREAM_CODEC. handle queues work on the server thread and checks
 * the position and block. It then asks CrossworldPortalActionC2S for two preview arrays and
 * replies with a CrossworldTransferPreviewS2C holding the JSON as a string.
 */
package com.fenravan.iv.net.c2s.crossworld;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.net.s2c.crossworld.CrossworldTransferPreviewS2C;
import com.fenravan.iv.registry.ModBlocks;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CrossworldTransferPreviewC2S(BlockPos sourcePos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CrossworldTransferPreviewC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "crossworld_transfer_preview"));
    public static final StreamCodec<ByteBuf, CrossworldTransferPreviewC2S> STREAM_CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, CrossworldTransferPreviewC2S::sourcePos, CrossworldTransferPreviewC2S::new);

    public CustomPacketPayload.Type<CrossworldTransferPreviewC2S> type() {
        return TYPE;
    }

    /**
     * Runs inside enqueueWork so the level reads happen on the main server thread. If the context
     * player is not a ServerPlayer, nothing is done and nothing is sent.
     */
    public static void handle(CrossworldTransferPreviewC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player patt0$temp = ctx.player();

            if (patt0$temp instanceof ServerPlayer player) {
                // 144.0 is 12 squared, so the anchor's block centre must be within 12 blocks. A
                // player 10 blocks off in x and 8 in z gives 100 + 64 = 164 and is ignored without
                // a reply, as is a null position.
                if (msg.sourcePos() == null || player.distanceToSqr(Vec3.atCenterOf(msg.sourcePos())) > 144.0D) {
                    return;
                }
                if (!player.serverLevel().getBlockState(msg.sourcePos()).is((Block) ModBlocks.CROSSWORLD_PORTAL_ANCHOR.get())) {
                    return;
                }
                JsonObject root = new JsonObject();
                JsonArray entities = CrossworldPortalActionC2S.previewFollowerManifest(player, msg.sourcePos());
                JsonArray carriedStacks = CrossworldPortalActionC2S.previewPortableStackManifest(player, msg.sourcePos());

                root.addProperty("ok", true);
                // radiusBlocks and maxEntities are fixed numbers written into the reply and are
                // not read from the preview calls. count and inventoryCount are the sizes of the
                // two returned arrays.
                root.addProperty("radiusBlocks", 64);
                root.addProperty("maxEntities", 64);
                root.addProperty("count", entities.size());
                root.addProperty("inventoryCount", carriedStacks.size());
                root.add("entities", entities);
                root.add("carriedStacks", carriedStacks);
                PacketDistributor.sendToPlayer(player, new CrossworldTransferPreviewS2C(msg.sourcePos(), root.toString()), new CustomPacketPayload[0]);
            }

        });
    }
}
