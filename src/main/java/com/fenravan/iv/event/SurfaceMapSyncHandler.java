/*
 * Sends surface map chunks to each player whose map is open, nearest first, a few per call. Each
 * call to sync walks square rings of chunks around the player out to a fixed radius. It skips
 * chunks already recorded as sent and chunks not yet available, and sends a copy of each remaining
 * chunk's material and height arrays. The per-player record in sentChunks lasts across calls, so
 * repeated calls fill in the area bit by bit, and forget drops a player's record.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.net.s2c.map.SurfaceChunkS2C;
import com.fenravan.iv.world.surface.SurfaceChunk;
import com.fenravan.iv.world.surface.SurfaceMapRegistry;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Streams full surface chunks to clients with the map open. */
public final class SurfaceMapSyncHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SurfaceMapSyncHandler.class);
    private static final int CHUNKS_PER_PASS = 4;
    private static final int SYNC_RADIUS_CHUNKS = 12;
    private static final int MAX_TRACKED_PER_PLAYER = 4096;

    /**
     * Packed chunk keys already sent, per player UUID; a key is added only after its packet went
     * out.
     */
    private static final Map<UUID, Set<Long>> sentChunks = new ConcurrentHashMap<>();

    private SurfaceMapSyncHandler() {}

    public static void forget(UUID playerId) {
        sentChunks.remove(playerId);
    }

    public static void sync(ServerLevel level) {
        if (level == null) {
            return;
        }

        SurfaceMapRegistry map = SurfaceMapRegistry.get(level);
        for (ServerPlayer player : level.players()) {
            if (!CityEntitySyncHandler.isMapOpen(player.getUUID())) {
                continue;
            }

            Set<Long> already = sentChunks.computeIfAbsent(player.getUUID(), id -> new LinkedHashSet<>());
            // Once the record reaches the cap it is emptied whole, so every nearby chunk is sent
            // again on later passes rather than the set growing without bound as the player
            // travels.
            if (already.size() >= MAX_TRACKED_PER_PLAYER) {
                already.clear();
            }

            // The arithmetic shift floors block coordinates to chunk coordinates, so block x -5
            // gives chunk -1 and block z 40 gives chunk 2.
            int centerX = player.blockPosition().getX() >> 4;
            int centerZ = player.blockPosition().getZ() >> 4;
            int sent = 0;

            for (int ring = 0; ring <= SYNC_RADIUS_CHUNKS; ring++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Keeps only cells on the border of the current ring: ring 0 is the
                        // player's own chunk, ring 1 holds 8 chunks, and ring r holds 8r.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue;
                        }
                        long key = ChunkPos.asLong(centerX + dx, centerZ + dz);
                        if (already.contains(key)) {
                            continue;
                        }
                        SurfaceChunk surface = map.getChunk(level, key);
                        // Unavailable chunks are not recorded, so they are tried again on a later
                        // pass.
                        if (surface == null) {
                            continue;
                        }

                        try {
                            PacketDistributor.sendToPlayer(player, new SurfaceChunkS2C(
                                    key,
                                    surface.material.clone(),
                                    surface.height.clone()));
                            already.add(key);
                            sent++;
                            if (sent >= CHUNKS_PER_PASS) {
                                // Sentinel outside the 0 to 12 range, which the checks below test
                                // to leave all three loops after four sends.
                                ring = Integer.MAX_VALUE - 1;
                                break;
                            }
                        } catch (Exception e) {
                            LOGGER.warn("[SurfaceMap] sync to {} failed: {}",
                                    player.getGameProfile().getName(), e.getMessage());
                            // A failed send ends this player's pass without recording the key, so
                            // that chunk is retried on the next call.
                            ring = Integer.MAX_VALUE - 1;
                            break;
                        }
                    }
                    if (ring == Integer.MAX_VALUE - 1) {
                        break;
                    }
                }
                if (ring == Integer.MAX_VALUE - 1) {
                    break;
                }
            }
        }
    }
}
