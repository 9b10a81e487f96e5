package com.fenravan.iv.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Registry for Collection Box lookup by owner.
 * Uses triple-index structure for fast queries.
 *
 * Performance:
 * - getFirstBoxByOwner: O(1) hash lookup
 * - Chunk queries: O(1) hash lookup
 * - Proximity queries: one hash lookup per chunk in the radius
 *
 * Integration:
 * - Access via get(ServerLevel)
 * - Persists to world save via SavedData
 */
public class CollectionBoxRegistry extends SavedData {
    /**
     * This is the storage key in the level's data storage. Renaming it would start an empty
     * registry on existing worlds.
     */
    private static final String DATA_NAME = "collection_box_registry";

    // Primary index: Owner → All their boxes
    private final Map<UUID, List<BlockPos>> ownerIndex = new HashMap<>();

    // Secondary index: Chunk → Boxes in that chunk (fast proximity queries)
    private final Map<Long, List<BlockPos>> chunkIndex = new HashMap<>();

    // Reverse index: BlockPos → Owner (for validation and cleanup)
    private final Map<BlockPos, UUID> allBoxes = new HashMap<>();

    /**
     * Get the registry for this level.
     * Creates if doesn't exist, loads from disk if present.
     */
    public static CollectionBoxRegistry get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(
            new Factory<>(CollectionBoxRegistry::new, CollectionBoxRegistry::load),
            DATA_NAME
        );
    }

    /**
     * Create new empty registry (called by SavedData.Factory).
     */
    public CollectionBoxRegistry() {
        super();
    }

    /**
     * Load registry from NBT (called by SavedData.Factory).
     * Rebuilds all indices from saved data.
     */
    public static CollectionBoxRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        CollectionBoxRegistry registry = new CollectionBoxRegistry();

        if (tag.contains("boxes", Tag.TAG_LIST)) {
            ListTag boxesTag = tag.getList("boxes", Tag.TAG_COMPOUND);

            for (int i = 0; i < boxesTag.size(); i++) {
                CompoundTag boxTag = boxesTag.getCompound(i);
                BlockPos pos = BlockPos.of(boxTag.getLong("pos"));
                UUID owner = boxTag.getUUID("owner");

                // Rebuild indices
                registry.allBoxes.put(pos, owner);
                registry.ownerIndex.computeIfAbsent(owner, k -> new ArrayList<>()).add(pos);

                long chunkKey = getChunkKey(pos);
                registry.chunkIndex.computeIfAbsent(chunkKey, k -> new ArrayList<>()).add(pos);
            }
        }

        return registry;
    }

    /**
     * Save registry to NBT.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag boxesTag = new ListTag();

        for (Map.Entry<BlockPos, UUID> entry : allBoxes.entrySet()) {
            CompoundTag boxTag = new CompoundTag();
            boxTag.putLong("pos", entry.getKey().asLong());
            boxTag.putUUID("owner", entry.getValue());
            boxesTag.add(boxTag);
        }

        tag.put("boxes", boxesTag);
        return tag;
    }

    // ===== Registration Methods =====

    /**
     * Register a new collection box.
     *
     * @param pos Block position of the box
     * @param owner UUID of the box owner
     */
    public void registerBox(BlockPos pos, UUID owner) {
        // Re-registering first removes the old entries. Without this, the position would appear
        // twice in the chunk list and stay in the previous owner's list.
        if (allBoxes.containsKey(pos)) {
            // Already registered - unregister first (handles ownership change)
            unregisterBox(pos);
        }

        // Add to all indices
        allBoxes.put(pos, owner);
        ownerIndex.computeIfAbsent(owner, k -> new ArrayList<>()).add(pos);

        long chunkKey = getChunkKey(pos);
        chunkIndex.computeIfAbsent(chunkKey, k -> new ArrayList<>()).add(pos);

        setDirty();
    }

    /**
     * Unregister a collection box.
     *
     * @param pos Block position of the box
     */
    public void unregisterBox(BlockPos pos) {
        UUID owner = allBoxes.remove(pos);
        // An unknown position returns early and does not mark the data dirty.
        if (owner == null) return; // Not registered

        // Remove from owner index
        List<BlockPos> ownerBoxes = ownerIndex.get(owner);
        if (ownerBoxes != null) {
            ownerBoxes.remove(pos);
            // Empty lists are removed so the index maps hold only keys that have boxes. This also
            // lets getFirstBoxByOwner treat a present list as non-empty.
            if (ownerBoxes.isEmpty()) {
                ownerIndex.remove(owner);
            }
        }

        // Remove from chunk index
        long chunkKey = getChunkKey(pos);
        List<BlockPos> chunkBoxes = chunkIndex.get(chunkKey);
        if (chunkBoxes != null) {
            chunkBoxes.remove(pos);
            if (chunkBoxes.isEmpty()) {
                chunkIndex.remove(chunkKey);
            }
        }

        setDirty();
    }

    // ===== Query Methods =====

    /**
     * Get all collection boxes owned by a player.
     *
     * @param owner UUID of the player
     * @return List of box positions (empty if player has no boxes)
     */
    public List<BlockPos> getBoxesByOwner(UUID owner) {
        // Returns a copy, so callers cannot change the index through the result.
        return new ArrayList<>(ownerIndex.getOrDefault(owner, Collections.emptyList()));
    }

    /**
     * Get first collection box owned by a player.
     * O(1) hash lookup.
     *
     * @param owner UUID of the player
     * @return Box position, or null if player has no boxes
     */
    @Nullable
    public BlockPos getFirstBoxByOwner(UUID owner) {
        List<BlockPos> boxes = ownerIndex.get(owner);
        // "First" means the oldest surviving registration for this owner, since new boxes are
        // appended.
        return boxes != null && !boxes.isEmpty() ? boxes.get(0) : null;
    }

    /**
     * Get all collection boxes in a specific chunk.
     *
     * @param chunkX Chunk X coordinate
     * @param chunkZ Chunk Z coordinate
     * @return List of box positions in the chunk
     */
    public List<BlockPos> getBoxesInChunk(int chunkX, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkZ);
        return new ArrayList<>(chunkIndex.getOrDefault(chunkKey, Collections.emptyList()));
    }

    /**
     * Get all collection boxes within a chunk radius of a position.
     * One hash lookup per chunk in the square area.
     *
     * @param center Center position
     * @param chunkRadius Chunk radius (1 = 3×3, 2 = 5×5, etc.)
     * @return List of box positions in the area
     */
    public List<BlockPos> getBoxesNear(BlockPos center, int chunkRadius) {
        List<BlockPos> result = new ArrayList<>();
        // The arithmetic shift floors toward negative infinity. For example, x = -1 gives chunk
        // -1, not 0, which matches how getChunkKey(BlockPos) buckets positions.
        int centerChunkX = center.getX() >> 4;
        int centerChunkZ = center.getZ() >> 4;

        // Scans a square of (2r+1)^2 chunks, so r = 2 means 25 lookups. A negative radius scans
        // nothing and returns an empty list.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                long chunkKey = getChunkKey(centerChunkX + dx, centerChunkZ + dz);
                result.addAll(chunkIndex.getOrDefault(chunkKey, Collections.emptyList()));
            }
        }

        return result;
    }

    /**
     * Get the owner of a box at a position.
     * O(1) hash lookup.
     *
     * @param pos Block position
     * @return Owner UUID, or null if not a registered box
     */
    @Nullable
    public UUID getOwner(BlockPos pos) {
        return allBoxes.get(pos);
    }

    /**
     * Check if a position is a registered collection box.
     * O(1) hash lookup.
     *
     * @param pos Block position
     * @return true if registered
     */
    public boolean isRegistered(BlockPos pos) {
        return allBoxes.containsKey(pos);
    }

    /**
     * Get total number of registered boxes.
     * O(1)
     *
     * @return Box count
     */
    public int getTotalBoxes() {
        return allBoxes.size();
    }

    // ===== Helper Methods =====

    /**
     * Calculate chunk key from BlockPos.
     * Combines chunk X and Z into a single long for hash map lookup.
     */
    private static long getChunkKey(BlockPos pos) {
        return getChunkKey(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Calculate chunk key from chunk coordinates.
     * Encodes two 32-bit integers into one 64-bit long.
     */
    private static long getChunkKey(int chunkX, int chunkZ) {
        // Chunk X goes in the high 32 bits and Z in the low 32. Masking Z stops a negative Z from
        // sign-extending over X. For example, (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
