/*
 * Client-to-server request to repair the facility at a block position. The record only carries and
 * serializes that position, and handle passes message and context straight to
 * RepairFacilityC2SHandler.
 */
package com.fenravan.iv.net.c2s.production;

import com.fenravan.iv.net.handler.production.RepairFacilityC2SHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RepairFacilityC2S(BlockPos facilityPos) implements CustomPacketPayload {

    public static final Type<RepairFacilityC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "repair_facility"));

    /**
     * Writes and reads just the block position with the buffer's own helpers, so the wire form is
     * one packed position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RepairFacilityC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeBlockPos(msg.facilityPos),
                    buf ->new RepairFacilityC2S(buf.readBlockPos())
            );

    @Override public Type<RepairFacilityC2S> type() { return TYPE; }

    /**
     * Entry point for this payload; it adds no thread hop or validation of its own.
     */
    public static void handle(RepairFacilityC2S msg, IPayloadContext ctx) {
        RepairFacilityC2SHandler.handlePacket(msg, ctx);
    }
}
