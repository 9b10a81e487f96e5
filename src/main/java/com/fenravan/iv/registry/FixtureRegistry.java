package com.fenravan.iv.registry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Overworld SavedData registry of all village fixture blocks by type.
 * Enables cheap nearest / in-range lookups per fixture type.
 *
 * Storage: per-type Set<BlockPos> for all registered positions,
 * plus a per-type chunk index (Map<chunkKey, List<BlockPos>>) for
 * fast nearest-neighbor queries.
 */
public class FixtureRegistry extends SavedData {

    private static final String DATA_NAME = "iv_fixture_registry";

    private final EnumMap<FixtureType, Set<BlockPos>> allFixtures = new EnumMap<>(FixtureType.class);
    private final EnumMap<FixtureType, Map<Long, List<BlockPos>>> chunkIndex = new EnumMap<>(FixtureType.class);

    public FixtureRegistry() {
        for (FixtureType t : FixtureType.values()) {
            allFixtures.put(t, new HashSet<>());
            chunkIndex.put(t, new HashMap<>());
        }
    }

    public static FixtureRegistry get(ServerLevel level) {
        // Always stored on the overworld whatever level is passed, so one registry holds fixtures
        // from every dimension, and positions in different dimensions collide.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new Factory<>(FixtureRegistry::new, FixtureRegistry::load),
            DATA_NAME
        );
    }

    public static FixtureRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        FixtureRegistry reg = new FixtureRegistry();
        for (FixtureType t : FixtureType.values()) {
            String key = t.name().toLowerCase();
            // Missing types are skipped, so data saved before a FixtureType existed loads with
            // that type empty.
            if (!tag.contains(key, 9)) continue; // TAG_LIST = 9
            ListTag list = tag.getList(key, 10); // TAG_COMPOUND = 10
            Set<BlockPos> set = reg.allFixtures.get(t);
            Map<Long, List<BlockPos>> idx = reg.chunkIndex.get(t);
            for (int i = 0; i < list.size(); i++) {
                long packed = list.getCompound(i).getLong("p");
                BlockPos pos = BlockPos.of(packed);
                set.add(pos);
                // The chunk index is not saved; it is rebuilt from positions on load.
                idx.computeIfAbsent(chunkKey(pos), k -> new ArrayList<>()).add(pos);
            }
        }
        return reg;
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        for (FixtureType t : FixtureType.values()) {
            ListTag list = new ListTag();
            for (BlockPos pos : allFixtures.get(t)) {
                CompoundTag entry = new CompoundTag();
                entry.putLong("p", pos.asLong());
                list.add(entry);
            }
            // Keys are lowercase enum names, so renaming a FixtureType constant drops its saved
            // fixtures on the next load.
            tag.put(t.name().toLowerCase(), list);
        }
        return tag;
    }

    // ---------- Mutation ----------

    /**
     * Register a fixture block position under the given type. Idempotent.
     * Does not validate the block at the position.
     */
    public void register(FixtureType type, BlockPos pos) {
        Set<BlockPos> set = allFixtures.get(type);
        // The set guards the chunk lists, so each position appears in at most one list once,
        // keeping lists free of duplicates.
        if (set.add(pos)) {
            chunkIndex.get(type).computeIfAbsent(chunkKey(pos), k -> new ArrayList<>()).add(pos);
            setDirty();
        }
    }

    /**
     * Remove a fixture block position. Idempotent.
     */
    public void unregister(FixtureType type, BlockPos pos) {
        Set<BlockPos> set = allFixtures.get(type);
        if (set.remove(pos)) {
            Map<Long, List<BlockPos>> idx = chunkIndex.get(type);
            long key = chunkKey(pos);
            List<BlockPos> chunk = idx.get(key);
            if (chunk != null) {
                chunk.remove(pos);
                // Empty chunk lists are dropped so the index only holds chunks that have fixtures.
                if (chunk.isEmpty()) idx.remove(key);
            }
            setDirty();
        }
    }

    // ---------- Queries ----------

    /**
     * Find the nearest registered fixture of the given type from `center`,
     * searching only chunks within `chunkRadius` (in chunk units, Chebyshev distance).
     * Returns null if none found.
     */
    @Nullable
    public BlockPos getNearest(FixtureType type, BlockPos center, int chunkRadius) {
        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;
        Map<Long, List<BlockPos>> idx = chunkIndex.get(type);
        BlockPos nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        // Only chunks in the square are searched; a closer fixture just outside it can be missed,
        // and a farther in-square one returned. Ties keep the first found.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                List<BlockPos> fixtures = idx.get(chunkKey(cx + dx, cz + dz));
                if (fixtures == null) continue;
                for (BlockPos pos : fixtures) {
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
     * Return all registered fixtures of the given type within `chunkRadius` chunks of `center`.
     */
    public List<BlockPos> getAll(FixtureType type, BlockPos center, int chunkRadius) {
        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;
        Map<Long, List<BlockPos>> idx = chunkIndex.get(type);
        List<BlockPos> result = new ArrayList<>();

        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                List<BlockPos> fixtures = idx.get(chunkKey(cx + dx, cz + dz));
                if (fixtures != null) result.addAll(fixtures);
            }
        }
        return result;
    }

    /**
     * Check if a fixture position is registered. Cheap — exact position lookup.
     */
    public boolean isRegistered(FixtureType type, BlockPos pos) {
        return allFixtures.get(type).contains(pos);
    }

    /**
     * Count registered fixtures of the given type (all positions, not just a region).
     */
    public int size(FixtureType type) {
        return allFixtures.get(type).size();
    }

    // ---------- Helpers ----------

    private static long chunkKey(BlockPos pos) {
        return chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // Chunk X fills the high 32 bits and Z the low 32, masked so a negative Z does not
        // sign-extend over X; e.g. (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | ((long) chunkZ & 0xFFFFFFFFL);
    }
}
