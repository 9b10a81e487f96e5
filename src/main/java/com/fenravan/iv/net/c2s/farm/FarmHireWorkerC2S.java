/*
 * Wraps a single farm block position in a client-to-server payload. Its id and codec let the
 * networking layer write the payload and read it back.
 */
package com.fenravan.iv.net.c2s.farm;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: hires a new farmer for the farm at farmPos.
 */
public record FarmHireWorkerC2S(BlockPos farmPos) implements CustomPacketPayload {

    public static final Type<FarmHireWorkerC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farm_hire_worker"));

    /**
     * Only the position is written and read, so the decoded value goes straight into the record
     * constructor.
     */
    public static final StreamCodec<ByteBuf, FarmHireWorkerC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, FarmHireWorkerC2S::farmPos,
            FarmHireWorkerC2S::new);

    @Override
    public Type<FarmHireWorkerC2S> type() { return TYPE; }
}
