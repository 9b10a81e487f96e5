/*
 * Client-to-server payload that holds only a mine position and is sent under the mine_upgrade id.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineUpgradeC2S(BlockPos minePos) implements CustomPacketPayload {
    public static final Type<MineUpgradeC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_upgrade"));

    /**
     * Only the BlockPos is written. Which upgrade is meant is not part of the payload.
     */
    public static final StreamCodec<ByteBuf, MineUpgradeC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MineUpgradeC2S::minePos,
            MineUpgradeC2S::new
    );

    @Override
    public Type<MineUpgradeC2S> type() {
        return TYPE;
    }
}
