/*
 * Client-to-server payload that holds only a mine position and is sent under the
 * mine_start_pallet_work id.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineStartPalletWorkC2S(BlockPos minePos) implements CustomPacketPayload {
    public static final Type<MineStartPalletWorkC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_start_pallet_work"));

    /**
     * A one-field composite: the BlockPos is the whole body, and decode passes it straight to the
     * constructor.
     */
    public static final StreamCodec<ByteBuf, MineStartPalletWorkC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MineStartPalletWorkC2S::minePos,
            MineStartPalletWorkC2S::new
    );

    @Override
    public Type<MineStartPalletWorkC2S> type() {
        return TYPE;
    }
}
