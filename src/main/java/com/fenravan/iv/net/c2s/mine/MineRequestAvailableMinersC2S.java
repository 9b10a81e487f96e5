/*
 * Payload with a single BlockPos field, encoded by a one-field composite codec and registered
 * under its own id in the intelligentvillagers namespace.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: request the list of available miners for the mine at the given position.
 */
public record MineRequestAvailableMinersC2S(BlockPos minePos) implements CustomPacketPayload {
    /**
     * This id must differ from every other payload id, because the receiving side uses it to pick
     * this codec.
     */
    public static final Type<MineRequestAvailableMinersC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_request_available_miners"));

    public static final StreamCodec<ByteBuf, MineRequestAvailableMinersC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MineRequestAvailableMinersC2S::minePos,
            MineRequestAvailableMinersC2S::new
    );

    @Override
    public Type<MineRequestAvailableMinersC2S> type() {
        return TYPE;
    }
}
