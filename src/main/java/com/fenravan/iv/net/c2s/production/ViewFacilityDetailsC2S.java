/*
 * Client-to-server message that names a facility by block position for a details view. On the
 * server thread, the handler fetches the block entity at that position in the sending player's
 * level.
 */
package com.fenravan.iv.net.c2s.production;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ViewFacilityDetailsC2S(BlockPos facilityPos) implements CustomPacketPayload {

    public static final Type<ViewFacilityDetailsC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "view_facility_details"));

    /**
     * Uses the same single-position wire format as the other facility requests, written and read
     * with the buffer's block-position helpers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ViewFacilityDetailsC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeBlockPos(msg.facilityPos),
                    buf ->new ViewFacilityDetailsC2S(buf.readBlockPos())
            );

    @Override public Type<ViewFacilityDetailsC2S> type() { return TYPE; }

    public static void handle(ViewFacilityDetailsC2S msg, IPayloadContext ctx) {
        // Queued onto the main thread so that the block entity is read there rather than on the
        // network thread.
        ctx.enqueueWork(() -> {
            // If the sender is not a ServerPlayer, the task returns without touching any level.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            player.serverLevel().getBlockEntity(msg.facilityPos());
        });
    }
}
