/*
 * Client-to-server payload that carries one chunk position packed into a long. TYPE gives the
 * payload its namespaced id, and STREAM_CODEC writes the long as a variable-length number and
 * reads it back.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client -> Server: purchase a chunk.
 */
public record ChunkPurchaseC2S(long chunkPos) implements CustomPacketPayload {

    public static final Type<ChunkPurchaseC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "chunk_purchase")
    );

    public static final StreamCodec<ByteBuf, ChunkPurchaseC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ChunkPurchaseC2S decode(ByteBuf buf) {
            // Must read exactly what encode writes, a single VAR_LONG.
            return new ChunkPurchaseC2S(ByteBufCodecs.VAR_LONG.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, ChunkPurchaseC2S msg) {
            ByteBufCodecs.VAR_LONG.encode(buf, msg.chunkPos());
        }
    };

    @Override
    public Type<ChunkPurchaseC2S> type() { return TYPE; }
}
