package com.fenravan.iv.registry;

import com.fenravan.iv.world.level.block.FridgeBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent registry for all Fridge block positions in the world.
 * Uses chunk-based indexing for efficient spatial queries.
 */
public class FridgeRegistry extends SavedData {

    /**
     * Key under which the registry is stored in the world's saved data; changing it orphans data
     * already on disk.
     */
    private static final String DATA_NAME = "iv_fridge_registry";

    // Primary storage: all fridge positions
    private final Set<BlockPos> allFridges = new HashSet<>();

    // Chunk-based index for spatial queries
    // Key = chunk coordinate (x, z), Value = list of fridge positions in that chunk
    private final Map<Long, List<BlockPos>> chunkIndex = new HashMap<>();

    /**
     * Get or create the FridgeRegistry (stored in the overworld's data storage)
     */
    public static FridgeRegistry get(ServerLevel level) {
        // Always stored in the overworld's data storage, so every dimension shares one registry
        // and positions carry no dimension.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(new Factory<>(
                FridgeRegistry::new,
                FridgeRegistry::load
        ), DATA_NAME);
    }

    /**
     * Load from NBT
     */
    public static FridgeRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        FridgeRegistry registry = new FridgeRegistry();
        // A missing or non-list "fridges" entry yields an empty registry instead of failing.
        if (tag.contains("fridges", Tag.TAG_LIST)) {
            ListTag list = tag.getList("fridges", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // Each entry is one packed block position, the inverse of asLong() in save.
                BlockPos pos = BlockPos.of(entry.getLong("pos"));
                registry.allFridges.add(pos);

                // Rebuild chunk index
                long chunkKey = chunkKey(pos);
                // The chunk index is not saved, so it is rebuilt here from the positions; it must
                // hold exactly the positions in allFridges.
                registry.chunkIndex.computeIfAbsent(chunkKey, k -> new ArrayList<>()).add(pos);
            }
        }
        return registry;
    }

    /**
     * Save to NBT
     */
    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        // Entries come out in HashSet order, so the saved list order is not stable between saves.
        ListTag list = new ListTag();
        for (BlockPos pos : allFridges) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos.asLong());
            list.add(entry);
        }
        tag.put("fridges", list);
        return tag;
    }

    /**
     * Register a fridge position
     */
    public void register(BlockPos pos) {
        // Set.add returns false for a duplicate, so a position is never indexed twice and a repeat
        // call does not mark the data dirty.
        if (allFridges.add(pos)) {
            // Add to chunk index
            long key = chunkKey(pos);
            chunkIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(pos);
            setDirty();
        }
    }

    /**
     * Unregister a fridge position
     */
    public void unregister(BlockPos pos) {
        // Only a position that was registered touches the index or marks the data dirty.
        if (allFridges.remove(pos)) {
            // Remove from chunk index
            long key = chunkKey(pos);
            List<BlockPos> chunk = chunkIndex.get(key);
            if (chunk != null) {
                chunk.remove(pos);
                // Empty chunk lists are dropped so the index holds only chunks that still contain
                // fridges.
                if (chunk.isEmpty()) {
                    chunkIndex.remove(key);
                }
            }
            setDirty();
        }
    }

    /**
     * Find nearest fridge within the same or nearby chunks.
     * @param center Search center position
     * @param chunkRadius How many chunks to search (0 = same chunk, 1 = adjacent, 2 = wider)
     * @return Nearest fridge position, or null if none found
     */
    @Nullable
    public BlockPos getNearestFridge(BlockPos center, int chunkRadius) {
        // Arithmetic shift gives floor division by 16, so negative coordinates map correctly, e.g.
        // x = -1 gives chunk -1, not 0.
        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;

        BlockPos nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        // Scans a (2r+1) by (2r+1) square of chunks, e.g. radius 1 covers 9 chunks; a negative
        // radius scans nothing and returns null.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                long chunkKey = chunkKey(cx + dx, cz + dz);
                List<BlockPos> fridges = chunkIndex.get(chunkKey);
                if (fridges != null) {
                    for (BlockPos pos : fridges) {
                        // The distance is true 3D block distance, so a fridge in a nearer chunk is
                        // not preferred if its block is farther.
                        double distSq = center.distSqr(pos);
                        if (distSq < nearestDistSq) {
                            nearestDistSq = distSq;
                            nearest = pos;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Find nearest fridge whose chunk is loaded and which is still a FridgeBlock.
     */
    @Nullable
    public BlockPos getNearestLoadedFridge(ServerLevel level, BlockPos center, int chunkRadius) {
        // Unlike getNearestFridge, bad arguments return null here instead of throwing.
        if (level == null || center == null || chunkRadius < 0) {
            return null;
        }

        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;

        BlockPos nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                List<BlockPos> fridges = this.chunkIndex.get(chunkKey(cx + dx, cz + dz));
                if (fridges == null) {
                    continue;
                }
                for (BlockPos pos : fridges) {
                    // Unloaded chunks are skipped first so that getBlockState does not load or
                    // generate them.
                    if (!level.hasChunkAt(pos)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    // Positions whose block is no longer a fridge are ignored here but stay in the
                    // registry.
                    if (!(state.getBlock() instanceof FridgeBlock)) {
                        continue;
                    }
                    double distSq = center.distSqr(pos);
                    if (distSq < nearestDistSq) {
                        nearestDistSq = distSq;
                        nearest = pos;
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Get all fridges within chunk radius whose chunk is loaded and which are still FridgeBlocks.
     */
    public List<BlockPos> getAllLoadedInRadius(ServerLevel level, BlockPos center, int chunkRadius) {
        // Returns an immutable empty list on bad arguments; the normal result is a new mutable
        // list.
        if (level == null || center == null || chunkRadius < 0) {
            return List.of();
        }

        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;
        List<BlockPos> result = new ArrayList<>();

        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                List<BlockPos> fridges = this.chunkIndex.get(chunkKey(cx + dx, cz + dz));
                if (fridges == null) {
                    continue;
                }
                for (BlockPos pos : fridges) {
                    if (!level.hasChunkAt(pos)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (state.getBlock() instanceof FridgeBlock) {
                        result.add(pos);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get all fridges within chunk radius
     */
    public List<BlockPos> getAllInRadius(BlockPos center, int chunkRadius) {
        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;
        List<BlockPos> result = new ArrayList<>();

        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                long key = chunkKey(cx + dx, cz + dz);
                List<BlockPos> fridges = chunkIndex.get(key);
                if (fridges != null) {
                    // Registered positions are returned without checking the world, so they may no
                    // longer hold a fridge.
                    result.addAll(fridges);
                }
            }
        }

        return result;
    }

    /**
     * Check if position is a registered fridge
     */
    public boolean isRegistered(BlockPos pos) {
        return allFridges.contains(pos);
    }

    /**
     * Get total fridge count
     */
    public int size() {
        return allFridges.size();
    }

    /**
     * Compute chunk key from block position
     */
    private static long chunkKey(BlockPos pos) {
        return chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Compute chunk key from chunk coordinates
     */
    private static long chunkKey(int chunkX, int chunkZ) {
        // Packs chunk X into the high 32 bits and chunk Z into the low 32; the mask stops a
        // negative Z from sign-extending over X, e.g. (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
