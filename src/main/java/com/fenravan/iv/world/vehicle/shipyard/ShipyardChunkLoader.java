package com.fenravan.iv.world.vehicle.shipyard;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages chunk loading/unloading for vehicle shipyards.
 * Force-loads a 5x5 grid of chunks around each vehicle's shipyard center.
 */
public class ShipyardChunkLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShipyardChunkLoader.class);
    /**
     * Single shared instance. Methods are not synchronized, so each read-then-write of a reference
     * count assumes calls arrive from one thread.
     */
    public static final ShipyardChunkLoader INSTANCE = new ShipyardChunkLoader();

    // Track which chunks are forced for each vehicle
    private final Map<UUID, Set<ChunkPos>> vehicleChunks = new ConcurrentHashMap<>();

    // Track reference counting for shared chunks
    private final Map<ChunkPos, Integer> chunkRefCount = new ConcurrentHashMap<>();

    // Number of chunks to load in each direction from center
    // 2 = 5x5 grid (25 chunks)
    private static final int LOAD_RADIUS = 2;

    private ShipyardChunkLoader() {
        // Singleton
    }

    /**
     * Load chunks for a vehicle's shipyard area.
     * Forces chunks so they stay loaded.
     *
     * Allocates a (2*LOAD_RADIUS+1)x(2*LOAD_RADIUS+1) grid of chunks centered at shipyardCenter.
     *
     * @param level The server level
     * @param vehicleId The vehicle UUID
     * @param shipyardCenter The center position in world block coordinates
     */
    public void loadShipyardChunks(ServerLevel level, UUID vehicleId, Vector3d shipyardCenter) {
        if (shipyardCenter == null) {
            LOGGER.warn("Cannot load shipyard chunks - shipyardCenter is null for vehicle {}", vehicleId);
            return;
        }

        // A second load for the same vehicle is ignored even if the center moved; unload first to
        // load at a new center.
        if (vehicleChunks.containsKey(vehicleId)) {
            LOGGER.debug("Shipyard chunks already loaded for vehicle {}", vehicleId);
            return;
        }

        // Calculate center chunk coordinates (divide by 16 to convert block to chunk coords)
        int centerChunkX = (int) Math.floor(shipyardCenter.x) >> 4;
        int centerChunkZ = (int) Math.floor(shipyardCenter.z) >> 4;

        Set<ChunkPos> chunksToLoad = new HashSet<>();

        // Load grid of chunks based on LOAD_RADIUS
        for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++) {
            for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++) {
                ChunkPos chunkPos = new ChunkPos(centerChunkX + dx, centerChunkZ + dz);
                chunksToLoad.add(chunkPos);

                // Count this vehicle's reference to the chunk
                int refCount = chunkRefCount.getOrDefault(chunkPos, 0);
                chunkRefCount.put(chunkPos, refCount + 1);

                if (refCount == 0) {
                    // First time loading this chunk - force load it
                    level.setChunkForced(chunkPos.x, chunkPos.z, true);
                }
            }
        }

        // Recorded after the loop; unloadShipyardChunks releases exactly this set.
        vehicleChunks.put(vehicleId, chunksToLoad);

        LOGGER.info("✅ Loaded {} shipyard chunks for vehicle {} (center: {}, {})",
            chunksToLoad.size(), vehicleId, centerChunkX, centerChunkZ);
    }

    /**
     * Unload chunks for a vehicle's shipyard area.
     *
     * @param level The server level
     * @param vehicleId The vehicle UUID
     */
    public void unloadShipyardChunks(ServerLevel level, UUID vehicleId) {
        // Removing first means a second unload for the same vehicle finds nothing and cannot
        // decrement counts twice.
        Set<ChunkPos> chunks = vehicleChunks.remove(vehicleId);
        if (chunks == null) {
            LOGGER.debug("No shipyard chunks to unload for vehicle {}", vehicleId);
            return;
        }

        int unloadedCount = 0;
        for (ChunkPos chunkPos : chunks) {
            // Defaulting to 1 means a chunk absent from the counts is still unforced after the
            // decrement.
            int refCount = chunkRefCount.getOrDefault(chunkPos, 1);
            refCount--;

            if (refCount <= 0) {
                // Last reference - unforce the chunk so it can unload normally
                chunkRefCount.remove(chunkPos);
                level.setChunkForced(chunkPos.x, chunkPos.z, false);
                unloadedCount++;
            } else {
                // Other vehicles still need this chunk
                chunkRefCount.put(chunkPos, refCount);
            }
        }

        LOGGER.info("✅ Unloaded {} shipyard chunks for vehicle {} ({} still in use by other vehicles)",
            unloadedCount, vehicleId, chunks.size() - unloadedCount);
    }

    /**
     * Check if chunks are loaded for a vehicle.
     */
    public boolean areChunksLoaded(UUID vehicleId) {
        return vehicleChunks.containsKey(vehicleId);
    }

    /**
     * Get the set of loaded chunks for a vehicle.
     */
    public Set<ChunkPos> getLoadedChunks(UUID vehicleId) {
        Set<ChunkPos> chunks = vehicleChunks.get(vehicleId);
        // Returns a copy or an immutable empty set, so callers cannot change the tracked chunks
        // through it.
        return chunks != null ? new HashSet<>(chunks) : Set.of();
    }

    /**
     * Force unload all chunks.
     */
    public void unloadAll(ServerLevel level) {
        int totalUnloaded = 0;
        // Unforces every counted chunk regardless of its count, then clears both maps so later
        // loads start from zero.
        for (var entry : chunkRefCount.entrySet()) {
            level.setChunkForced(entry.getKey().x, entry.getKey().z, false);
            totalUnloaded++;
        }
        vehicleChunks.clear();
        chunkRefCount.clear();
        LOGGER.info("✅ Unloaded all {} shipyard chunks", totalUnloaded);
    }

    /**
     * Log statistics about currently loaded chunks.
     */
    public void logStatus() {
        LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        LOGGER.info("SHIPYARD CHUNK LOADER STATUS:");
        LOGGER.info("  Vehicles with loaded chunks: {}", vehicleChunks.size());
        LOGGER.info("  Total forced chunks: {}", chunkRefCount.size());
        for (var entry : vehicleChunks.entrySet()) {
            LOGGER.info("    Vehicle {}: {} chunks", entry.getKey(), entry.getValue().size());
        }
        LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
}
