/*
 * Server-bound payload carrying one block position, which names the builder hut a worker is to be
 * hired for.
 */
package com.fenravan.iv.net.c2s.builder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BuilderHireWorkerC2S(BlockPos hutPos) implements CustomPacketPayload {
    public static final Type<BuilderHireWorkerC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "builder_hire_worker"));

    /**
     * composite reuses BlockPos.STREAM_CODEC for the single field. Encoding reads the position
     * through hutPos, and decoding passes the read position straight to the record constructor.
     */
    public static final StreamCodec<FriendlyByteBuf, BuilderHireWorkerC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            BuilderHireWorkerC2S::hutPos,
            BuilderHireWorkerC2S::new
    );

    @Override
    public Type<BuilderHireWorkerC2S> type() { return TYPE; }

}
