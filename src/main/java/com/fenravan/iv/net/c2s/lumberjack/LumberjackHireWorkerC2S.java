/*
 * Defines a client-to-server payload that carries only a hut position, with its type id and codec.
 * No handle method is defined in this record, so it carries no server behaviour of its own.
 */
package com.fenravan.iv.net.c2s.lumberjack;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LumberjackHireWorkerC2S(BlockPos hutPos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LumberjackHireWorkerC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack_hire_worker"));

    /**
     * The codec writes and reads only the hut position through BlockPos.STREAM_CODEC.
     */
    public static final StreamCodec<FriendlyByteBuf, LumberjackHireWorkerC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LumberjackHireWorkerC2S::hutPos,
            LumberjackHireWorkerC2S::new
    );

    @Override
    public CustomPacketPayload.Type<LumberjackHireWorkerC2S> type() {
        return TYPE;
    }
}
