/*
 * Answers a client's request for barracks state. After checking that the position is loaded and
 * within reach, handle reads the BarracksBlockEntity there and replies to that player with a
 * BarracksSyncS2C. The reply carries the barracks level, the costs for the soldier, archer and
 * crossbow unit keys, the upgrade cost, the used and capacity counts, and a list of occupant
 * display names built from the stored soldier UUIDs. The request itself holds only the block
 * position.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.net.s2c.barracks.BarracksSyncS2C;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BarracksRequestSyncC2S(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BarracksRequestSyncC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_request_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BarracksRequestSyncC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> buf.writeBlockPos(value.pos()),
                    (buf) -> new BarracksRequestSyncC2S(buf.readBlockPos())
            );

    @Override
    public CustomPacketPayload.Type<BarracksRequestSyncC2S> type() {
        return TYPE;
    }

    public static void handle(final BarracksRequestSyncC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                if (!sp.serverLevel().isLoaded(msg.pos()) || !sp.canInteractWithBlock(msg.pos(), 4.0D)) {
                    return;
                }
                BlockEntity be = sp.serverLevel().getBlockEntity(msg.pos());
                if (be instanceof BarracksBlockEntity barracks) {
                    List<String> occupants = new ArrayList<>();
                    // Ids with no entity currently loaded in this server level are skipped, so
                    // each listed name belongs to an entity found right now.
                    for (UUID id : barracks.getSoldierIds()) {
                        Entity entity = sp.serverLevel().getEntity(id);
                        if (entity != null) {
                            // A custom name takes precedence over the default name, and soldiers
                            // get their level appended: a soldier named Guard at level 3 is listed
                            // as "Guard (Lvl 3)".
                            String name = entity.hasCustomName() ? entity.getCustomName().getString() : entity.getName().getString();
                            if (entity instanceof BaseSoldierEntity soldier) {
                                name = name + " (Lvl " + soldier.getSoldierLevel() + ")";
                            }
                            occupants.add(name);
                        }
                    }

                    BarracksSyncS2C syncPacket = new BarracksSyncS2C(
                            msg.pos(),
                            barracks.getBarracksLevel(),
                            barracks.costFor("soldier"),
                            barracks.costFor("archer"),
                            barracks.costFor("crossbow"),
                            barracks.getUpgradeCost(),
                            barracks.used(),
                            barracks.capacity(),
                            occupants
                    );

                    // The reply is wrapped in the vanilla clientbound custom payload packet and
                    // sent on this player's connection only, so only the requester receives it.
                    sp.connection.send(new ClientboundCustomPayloadPacket(syncPacket));
                }
            }
        });
    }
}
