/*
 * Answers a client's request for a home's current state by sending back that home's citizen
 * summary, upgrade level, bed capacity and resident count. The payload carries only a block
 * position; the handler runs on the server thread, checks that the position is loaded, holds a
 * VillagersHomeBlockEntity and is still usable by the player, then replies with a
 * VillagersHomeSyncS2C.
 */
package com.fenravan.iv.net.c2s.villagershome;

import com.fenravan.iv.net.s2c.villagershome.VillagersHomeSyncS2C;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VHRequestSyncC2S(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VHRequestSyncC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "villagershome_request_sync"));

    /**
     * Hand-written codec that writes and reads only the block position, so both sides must keep
     * this one-field layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VHRequestSyncC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public VHRequestSyncC2S decode(RegistryFriendlyByteBuf buf) {
                    return new VHRequestSyncC2S(buf.readBlockPos());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, VHRequestSyncC2S v) {
                    buf.writeBlockPos(v.pos());
                }
            };

    @Override
    public CustomPacketPayload.Type<VHRequestSyncC2S> type() {
        return TYPE;
    }

    public static void handle(VHRequestSyncC2S msg, IPayloadContext ctx) {
        // The checks and reply run as queued work on the main server thread, not on the network
        // thread that decoded the packet.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // Requests aimed at positions in unloaded chunks are dropped with no reply.
                if (!sp.level().isLoaded(msg.pos)) return;
                BlockEntity be = sp.level().getBlockEntity(msg.pos);
                // Container.stillValidBlockEntity requires the block entity to still be in the
                // level at its position and the player to be within container reach, so a distant
                // player gets no reply.
                if (be instanceof VillagersHomeBlockEntity vh && Container.stillValidBlockEntity(vh, sp)) {
                    // The reply reuses the block entity's own position instead of the client-sent
                    // one.
                    BlockPos pEff = vh.getBlockPos();
                    List<String> list = vh.getCitizensSummary();
                    int level = vh.getUpgradeLevel();
                    int capacity = vh.getCapacityBeds();
                    int occupants = vh.getTotalResidents();
                    sp.connection.send(new ClientboundCustomPayloadPacket(new VillagersHomeSyncS2C(pEff, list, level, capacity, occupants)));
                }
            }
        });
    }
}
