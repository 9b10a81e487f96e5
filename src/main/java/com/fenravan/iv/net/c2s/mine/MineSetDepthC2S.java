/*
 * Client-to-server payload that pairs a mine position with an integer depth.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineSetDepthC2S(BlockPos minePos, int depth) implements CustomPacketPayload {
    public static final Type<MineSetDepthC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_set_depth"));

    /**
     * Depth is sent as a VarInt, so small values take one byte and a negative depth takes five. No
     * range is checked here.
     */
    public static final StreamCodec<ByteBuf, MineSetDepthC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MineSetDepthC2S::minePos,
            ByteBufCodecs.VAR_INT, MineSetDepthC2S::depth,
            MineSetDepthC2S::new
    );

    @Override
    public Type<MineSetDepthC2S> type() {
        return TYPE;
    }
}
