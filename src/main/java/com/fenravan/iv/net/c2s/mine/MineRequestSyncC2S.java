/*
 * Client-to-server payload that holds only a mine position and is sent under the mine_request_sync
 * id.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineRequestSyncC2S(BlockPos minePos) implements CustomPacketPayload {
    public static final Type<MineRequestSyncC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_request_sync"));

    /**
     * The codec writes the BlockPos and nothing else, so the receiver learns which mine is meant
     * but nothing more.
     */
    public static final StreamCodec<ByteBuf, MineRequestSyncC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MineRequestSyncC2S::minePos,
            MineRequestSyncC2S::new
    );

    @Override
    public Type<MineRequestSyncC2S> type() {
        return TYPE;
    }
}
