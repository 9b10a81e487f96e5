package com.fenravan.iv.world.vehicle.shipyard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allocates isolated chunk areas for vehicle shipyards.
 *
 * Vehicles are positioned on a grid of 100 slots per row, spaced to avoid overlap:
 * - Slot N at chunk (1000000 + (N % 100) * 36, 1000000 + (N / 100) * 36)
 *
 * IMPORTANT: Shipyard uses CHUNK coordinates, not block coordinates!
 */
public class ShipyardChunkAllocator {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShipyardChunkAllocator.class);

    // Base shipyard chunk coordinates
    public static final int SHIPYARD_CHUNK_OFFSET_X = 1_000_000;
    public static final int SHIPYARD_CHUNK_OFFSET_Z = 1_000_000;

    // Chunk radius around a vehicle's center that belongs to it
    public static final int MAX_CHUNKS_PER_VEHICLE = 16;

    // Spacing between vehicles to prevent overlap (36 chunks = 576 blocks)
    public static final int VEHICLE_CHUNK_SPACING = 36;

    /**
     * Eagerly created single instance; state changes go through synchronized methods so
     * nextSlotIndex increments stay consistent.
     */
    private static final ShipyardChunkAllocator INSTANCE = new ShipyardChunkAllocator();

    // Map of vehicle UUID → chunk center position (ChunkPos)
    private final Map<UUID, ChunkPos> allocatedShipyards = new ConcurrentHashMap<>();

    // Next available slot index
    private int nextSlotIndex = 0;

    private ShipyardChunkAllocator() {
        // Singleton
    }

    public static ShipyardChunkAllocator getInstance() {
        return INSTANCE;
    }

    /**
     * Allocate a shipyard center position for a vehicle.
     * If vehicle already has an allocation, returns existing position.
     *
     * Uses grid-based allocation with 36-chunk spacing to ensure no overlaps.
     *
     * @param vehicleId The vehicle UUID
     * @return The center chunk position for this vehicle's shipyard
     */
    public synchronized ChunkPos allocateShipyard(UUID vehicleId) {
        // Check if already allocated
        ChunkPos existing = allocatedShipyards.get(vehicleId);
        // Repeated calls for the same id return the same position and do not consume a new slot.
        if (existing != null) {
            LOGGER.debug("Vehicle {} already has shipyard at {}", vehicleId, existing);
            return existing;
        }

        // Allocate new position using grid system: 100 slots per row
        final int GRID_SIZE = 100;

        // Calculate grid position (row by row)
        int gridX = nextSlotIndex % GRID_SIZE;
        int gridZ = nextSlotIndex / GRID_SIZE;

        // Convert grid position to chunk position with proper spacing
        int chunkX = SHIPYARD_CHUNK_OFFSET_X + (gridX * VEHICLE_CHUNK_SPACING);
        int chunkZ = SHIPYARD_CHUNK_OFFSET_Z + (gridZ * VEHICLE_CHUNK_SPACING);

        ChunkPos shipyardCenter = new ChunkPos(chunkX, chunkZ);
        allocatedShipyards.put(vehicleId, shipyardCenter);
        // Slots are handed out in increasing order; deallocateShipyard leaves nextSlotIndex
        // unchanged.
        nextSlotIndex++;

        LOGGER.info("✅ Allocated shipyard for vehicle {} at chunk {} (slot {})",
            vehicleId, shipyardCenter, nextSlotIndex - 1);

        return shipyardCenter;
    }

    /**
     * Deallocate a shipyard.
     */
    public synchronized void deallocateShipyard(UUID vehicleId) {
        // Removing an id with no allocation does nothing and logs nothing.
        ChunkPos removed = allocatedShipyards.remove(vehicleId);
        if (removed != null) {
            LOGGER.info("✅ Deallocated shipyard for vehicle {} at chunk {}", vehicleId, removed);
        }
    }

    /**
     * Get the shipyard center position for a vehicle.
     */
    public ChunkPos getShipyardCenter(UUID vehicleId) {
        // Not synchronized; the concurrent map lets this read run without the lock. Returns null
        // when the vehicle has no allocation.
        return allocatedShipyards.get(vehicleId);
    }

    /**
     * Convert world block position to shipyard block position.
     * Preserves relative layout of blocks around the vehicle center.
     *
     * @param vehicleId The vehicle UUID
     * @param worldPos The position in player's world
     * @param vehicleCenter The vehicle's center position in world coords
     * @return The corresponding position in shipyard
     */
    public BlockPos worldToShipyard(UUID vehicleId, BlockPos worldPos, BlockPos vehicleCenter) {
        ChunkPos shipyardCenter = getShipyardCenter(vehicleId);
        if (shipyardCenter == null) {
            LOGGER.warn("Vehicle {} has no allocated shipyard!", vehicleId);
            // Without an allocation the input position is returned unchanged.
            return worldPos; // Fallback: same position
        }

        // Calculate relative position from vehicle center
        int relX = worldPos.getX() - vehicleCenter.getX();
        int relY = worldPos.getY() - vehicleCenter.getY();
        int relZ = worldPos.getZ() - vehicleCenter.getZ();

        // Apply to shipyard center
        int shipyardBlockX = (shipyardCenter.x << 4) + relX; // Convert chunk to block coords
        // relY plus the center's Y equals the input Y, so height is not remapped.
        int shipyardBlockY = vehicleCenter.getY() + relY; // Y stays same
        int shipyardBlockZ = (shipyardCenter.z << 4) + relZ; // Convert chunk to block coords

        return new BlockPos(shipyardBlockX, shipyardBlockY, shipyardBlockZ);
    }

    /**
     * Convert shipyard block position back to world position.
     * Reverse of worldToShipyard.
     */
    public BlockPos shipyardToWorld(UUID vehicleId, BlockPos shipyardPos, BlockPos vehicleCenter) {
        ChunkPos shipyardCenter = getShipyardCenter(vehicleId);
        if (shipyardCenter == null) {
            LOGGER.warn("Vehicle {} has no allocated shipyard!", vehicleId);
            return shipyardPos; // Fallback: same position
        }

        // Calculate shipyard center in block coordinates
        int shipyardCenterBlockX = shipyardCenter.x << 4;
        int shipyardCenterBlockZ = shipyardCenter.z << 4;

        // Calculate relative position from shipyard center
        int relX = shipyardPos.getX() - shipyardCenterBlockX;
        int relY = shipyardPos.getY() - vehicleCenter.getY();
        int relZ = shipyardPos.getZ() - shipyardCenterBlockZ;

        // Apply to world vehicle center
        int worldX = vehicleCenter.getX() + relX;
        int worldY = vehicleCenter.getY() + relY;
        int worldZ = vehicleCenter.getZ() + relZ;

        return new BlockPos(worldX, worldY, worldZ);
    }

    /**
     * Check if a chunk position is in shipyard region.
     */
    public static boolean isChunkInShipyard(int chunkX, int chunkZ) {
        // A chunk counts when either axis reaches the offset.
        return chunkX >= SHIPYARD_CHUNK_OFFSET_X || chunkZ >= SHIPYARD_CHUNK_OFFSET_Z;
    }

    /**
     * Check if a block position is in shipyard region.
     * Converts block position to chunk position first.
     */
    public static boolean isBlockInShipyard(BlockPos blockPos) {
        // The arithmetic shift floors negative values: block -1 gives chunk -1, block -17 gives
        // chunk -2.
        int chunkX = blockPos.getX() >> 4; // Divide by 16 to get chunk coords
        int chunkZ = blockPos.getZ() >> 4;
        return isChunkInShipyard(chunkX, chunkZ);
    }

    /**
     * Get the vehicle managing a shipyard chunk.
     * Returns null if the chunk isn't managed by any vehicle.
     * Checks if chunk falls within MAX_CHUNKS_PER_VEHICLE radius of any vehicle center.
     */
    public UUID getVehicleManagingChunk(int chunkX, int chunkZ) {
        // Linear scan over all allocations, returning the first match in map iteration order. With
        // radius 16 each area is 33 chunks wide, less than the 36-chunk spacing, so grid slots
        // never overlap.
        for (var entry : allocatedShipyards.entrySet()) {
            ChunkPos center = entry.getValue();
            int deltaX = Math.abs(chunkX - center.x);
            int deltaZ = Math.abs(chunkZ - center.z);

            // Check if chunk is within the vehicle's chunk radius
            if (deltaX <= MAX_CHUNKS_PER_VEHICLE && deltaZ <= MAX_CHUNKS_PER_VEHICLE) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Get a copy of all allocated shipyards.
     */
    public Map<UUID, ChunkPos> getAllocatedShipyards() {
        // Snapshot copy; later allocations do not appear in it and edits to it do not reach the
        // allocator.
        return new HashMap<>(allocatedShipyards);
    }

    /**
     * Reset allocator.
     */
    public synchronized void reset() {
        // Clearing the map and zeroing the index together means slot 0 is handed out again on the
        // next allocation.
        allocatedShipyards.clear();
        nextSlotIndex = 0;
        LOGGER.warn("\u26a0\ufe0f ShipyardChunkAllocator reset!");
    }
}
