/*
 * Client-to-server payload asking to hire at the mine at minePos, carrying a miner name string.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineHireC2S(BlockPos minePos, String minerName) implements CustomPacketPayload {
    public static final Type<MineHireC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_hire"));

    /**
     * Encodes the position, then the name of at most 512 characters. A longer name makes encoding
     * or decoding fail with an exception; it is not cut short.
     */
    public static final StreamCodec<ByteBuf, MineHireC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MineHireC2S::minePos,
            ByteBufCodecs.stringUtf8(512), MineHireC2S::minerName,
            MineHireC2S::new
    );

    @Override
    public Type<MineHireC2S> type() {
        return TYPE;
    }
}
