/*
 * Client-to-server payload that names a mine block, a miner by UUID and a shaft by string id. The
 * UUID travels as two raw longs through a hand-written codec, and getMinerUUID joins the halves
 * again.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineAssignMinerC2S(BlockPos minePos, long uuidMost, long uuidLeast, String shaftId) implements CustomPacketPayload {
    public static final Type<MineAssignMinerC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_assign_miner"));

    /**
     * Encode and decode must keep the same order: position, most significant long, least
     * significant long, then the shaft id of at most 512 characters. Decode relies on Java
     * evaluating constructor arguments left to right.
     */
    public static final StreamCodec<ByteBuf, MineAssignMinerC2S> STREAM_CODEC = new StreamCodec<ByteBuf, MineAssignMinerC2S>() {
        @Override
        public void encode(ByteBuf buf, MineAssignMinerC2S packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.minePos);
            buf.writeLong(packet.uuidMost);
            buf.writeLong(packet.uuidLeast);
            ByteBufCodecs.stringUtf8(512).encode(buf, packet.shaftId);
        }

        @Override
        public MineAssignMinerC2S decode(ByteBuf buf) {
            return new MineAssignMinerC2S(
                    BlockPos.STREAM_CODEC.decode(buf),
                    buf.readLong(),
                    buf.readLong(),
                    ByteBufCodecs.stringUtf8(512).decode(buf)
            );
        }
    };

    @Override
    public Type<MineAssignMinerC2S> type() {
        return TYPE;
    }

    /**
     * Builds a new UUID from the two halves on every call. A pair of zero longs gives the nil
     * UUID, not null.
     */
    public UUID getMinerUUID() {
        return new UUID(uuidMost, uuidLeast);
    }
}
