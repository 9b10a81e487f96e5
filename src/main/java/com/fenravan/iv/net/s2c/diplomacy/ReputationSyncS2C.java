/*
 * Server-to-client payload mapping player UUIDs to reputation triples through a hand-written
 * codec. The wire format is an int count, then for each entry the UUID as two longs, an int
 * reputation, and two single bytes for the ally and enemy flags.
 */
package com.fenravan.iv.net.s2c.diplomacy;

import com.fenravan.iv.Constants;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Each int array must hold at least three elements: index 0 is reputation, 1 the ally flag and 2
 * the enemy flag. A shorter array throws during encode.
 */
public record ReputationSyncS2C(Map<UUID, int[]> reputationData) implements CustomPacketPayload {

    public static final Type<ReputationSyncS2C> TYPE =
        new Type<>(Constants.rl("reputation_sync"));

    public static final StreamCodec<ByteBuf, ReputationSyncS2C> CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, ReputationSyncS2C packet) {
            buf.writeInt(packet.reputationData.size());
            for (Map.Entry<UUID, int[]> entry : packet.reputationData.entrySet()) {
                buf.writeLong(entry.getKey().getMostSignificantBits());
                buf.writeLong(entry.getKey().getLeastSignificantBits());
                int[] data = entry.getValue();
                buf.writeInt(data[0]);
                // Only the low eight bits of each flag are written, so the flags are meant to be
                // small values such as 0 or 1. For example, 300 would arrive as 44.
                buf.writeByte(data[1]);
                buf.writeByte(data[2]);
            }
        }
        @Override
        public ReputationSyncS2C decode(ByteBuf buf) {
            Map<UUID, int[]> reputationData = new HashMap<>();
            int count = buf.readInt();
            for (int i = 0; i < count; i++) {
                long mostSig = buf.readLong();
                long leastSig = buf.readLong();
                java.util.UUID playerId = new java.util.UUID(mostSig, leastSig);
                int reputation = buf.readInt();
                // readByte is signed, so a written 255 comes back as -1.
                int isAlly = buf.readByte();
                int isEnemy = buf.readByte();
                reputationData.put(playerId, new int[]{reputation, isAlly, isEnemy});
            }
            return new ReputationSyncS2C(reputationData);
        }
    };

    @Override public Type<ReputationSyncS2C> type() { return TYPE; }
}
