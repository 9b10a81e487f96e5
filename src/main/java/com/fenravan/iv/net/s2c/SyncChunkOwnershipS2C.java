/*
 * Sends the client two views of chunk ownership. The first maps each player UUID to the packed
 * chunk positions that player owns; the second maps each packed chunk position to the UUID of its
 * city. The hand-written codec writes each map as an int count followed by its entries, with UUIDs
 * as two longs, most significant first. Decode reads the same layout into new HashMaps and rejects
 * any count outside its limit before looping.
 */
package com.fenravan.iv.net.s2c;

import com.fenravan.iv.Constants;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Сообщает клиенту о владении чанками.
 */
public record SyncChunkOwnershipS2C(Map<UUID, List<Long>> ownedChunks, Map<Long, UUID> chunkCities) implements CustomPacketPayload {

    public static final Type<SyncChunkOwnershipS2C> TYPE = new Type<>(Constants.rl("sync_chunk_ownership"));

    public static final StreamCodec<ByteBuf, SyncChunkOwnershipS2C> CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, SyncChunkOwnershipS2C packet) {
            // Layout example: one player with two chunks plus three city chunks takes 4 + (16 + 4
            // + 2×8) + 4 + 3×24 = 116 bytes.
            buf.writeInt(packet.ownedChunks.size());
            for (Map.Entry<UUID, List<Long>> entry : packet.ownedChunks.entrySet()) {
                buf.writeLong(entry.getKey().getMostSignificantBits());
                buf.writeLong(entry.getKey().getLeastSignificantBits());
                List<Long> chunks = entry.getValue();
                buf.writeInt(chunks.size());
                for (Long chunkLong : chunks) {
                    buf.writeLong(chunkLong);
                }
            }
            buf.writeInt(packet.chunkCities.size()); // Write chunk-city map size
            for (Map.Entry<Long, UUID> entry : packet.chunkCities.entrySet()) {
                buf.writeLong(entry.getKey()); // Chunk long
                buf.writeLong(entry.getValue().getMostSignificantBits()); // City UUID
                buf.writeLong(entry.getValue().getLeastSignificantBits());
            }
        }

        @Override
        public SyncChunkOwnershipS2C decode(ByteBuf buf) {
            // These limits are checked on decode only. Encode writes whatever sizes the maps have,
            // so a map past these counts is rejected by the receiver.
            final int MAX_PLAYERS = 4096;
            final int MAX_CHUNKS_PER_PLAYER = 65_536;
            final int MAX_CITY_CHUNKS = 1_000_000;

            Map<UUID, List<Long>> ownedChunks = new HashMap<>();
            int playerCount = buf.readInt();
            if (playerCount < 0 || playerCount > MAX_PLAYERS) throw new DecoderException("playerCount out of bounds: " + playerCount);
            
            for (int i = 0; i < playerCount; i++) {
                // Java evaluates the arguments left to right, so the most significant half is read
                // first, matching encode. A duplicate player UUID replaces the earlier list.
                UUID playerId = new UUID(buf.readLong(), buf.readLong());
                int chunkCount = buf.readInt();
                if (chunkCount < 0 || chunkCount > MAX_CHUNKS_PER_PLAYER) throw new DecoderException("chunkCount out of bounds: " + chunkCount);
                List<Long> chunks = new ArrayList<>();
                for (int j = 0; j < chunkCount; j++) {
                    chunks.add(buf.readLong());
                }
                ownedChunks.put(playerId, chunks);
            }
            Map<Long, UUID> chunkCities = new HashMap<>();
            int cityMapSize = buf.readInt();
            if (cityMapSize < 0 || cityMapSize > MAX_CITY_CHUNKS) throw new DecoderException("cityMapSize out of bounds: " + cityMapSize);
            for (int i = 0; i < cityMapSize; i++) {
                long chunkLong = buf.readLong();
                UUID cityId = new UUID(buf.readLong(), buf.readLong());
                // A repeated chunk key keeps the last city read.
                chunkCities.put(chunkLong, cityId);
            }
            return new SyncChunkOwnershipS2C(ownedChunks, chunkCities);
        }
    };

    @Override
    public Type<SyncChunkOwnershipS2C> type() {
        return TYPE;
    }
}
