/*
 * Client-to-server payload that holds only the position of a mine block and is sent under the
 * mine_scan id.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineScanC2S(BlockPos minePos) implements CustomPacketPayload {
    public static final Type<MineScanC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_scan"));

    /**
     * Only the BlockPos is written, and decode builds the record straight from it.
     */
    public static final StreamCodec<ByteBuf, MineScanC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MineScanC2S::minePos,
            MineScanC2S::new
    );

    @Override
    public Type<MineScanC2S> type() {
        return TYPE;
    }
}
