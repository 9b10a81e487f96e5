/*
 * Payload whose only content is the mine position, with a codec typed to FriendlyByteBuf where the
 * other mine payloads use plain ByteBuf.
 */
package com.fenravan.iv.net.c2s.mine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: hire a worker for the mine at the given position.
 */
public record MineHireWorkerC2S(BlockPos minePos) implements CustomPacketPayload {
    public static final Type<MineHireWorkerC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_hire_worker"));

    /**
     * Because this codec is typed to FriendlyByteBuf, it cannot be used where a StreamCodec over
     * plain ByteBuf is required. It writes and reads only the BlockPos.
     */
    public static final StreamCodec<FriendlyByteBuf, MineHireWorkerC2S> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, MineHireWorkerC2S::minePos, MineHireWorkerC2S::new);

    @Override
    public Type<MineHireWorkerC2S> type() {
        return TYPE;
    }
}
