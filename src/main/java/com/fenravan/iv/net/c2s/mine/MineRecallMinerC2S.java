/*
 * Client-to-server payload naming a mine and a miner UUID split into its two long halves. The
 * hand-written codec moves the halves as raw longs, and getMinerUUID joins them.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineRecallMinerC2S(BlockPos minePos, long uuidMost, long uuidLeast) implements CustomPacketPayload {
    public static final Type<MineRecallMinerC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_recall_miner"));

    /**
     * Fixed layout: the position, then 8 bytes for the high half and 8 for the low half. Decode
     * reads them in the same order because the constructor arguments are evaluated left to right.
     */
    public static final StreamCodec<ByteBuf, MineRecallMinerC2S> STREAM_CODEC = new StreamCodec<ByteBuf, MineRecallMinerC2S>() {
        @Override
        public void encode(ByteBuf buf, MineRecallMinerC2S packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.minePos);
            buf.writeLong(packet.uuidMost);
            buf.writeLong(packet.uuidLeast);
        }

        @Override
        public MineRecallMinerC2S decode(ByteBuf buf) {
            return new MineRecallMinerC2S(
                    BlockPos.STREAM_CODEC.decode(buf),
                    buf.readLong(),
                    buf.readLong()
            );
        }
    };

    @Override
    public Type<MineRecallMinerC2S> type() {
        return TYPE;
    }

    /**
     * A zero pair gives the nil UUID; nothing here maps it to null.
     */
    public UUID getMinerUUID() {
        return new UUID(uuidMost, uuidLeast);
    }
}
