/*
 * Keeps, per level, a persisted map from packed block positions to building types, mirrored by a
 * per-chunk index so that nearby buildings can be listed without scanning every entry. Every
 * mutation goes through put and remove, which update both maps together. The public mutators call
 * markChanged only when one of those reports a real change, so the revision counter and the dirty
 * flag move only on effective edits. get loads or creates the instance through the level's data
 * storage, save writes the position map, and load rebuilds both maps by replaying put.
 */
package com.fenravan.iv.performance;

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent known-building family registry plus a chunk spatial index.
 *
 * Lookups are O(1) by registered block position and O(radius²) by chunk neighborhood.
 * Entries of a chunk can be reconciled against its loaded block entities.
 */
public final class KnownBuildingRegistryData extends SavedData {

    private static final String DATA_NAME = "iv_known_building_registry";
    private static final int DATA_VERSION = 1;

    /**
     * Each key here has exactly one BuildingEntry, with the same type, in the chunkIndex set for
     * its chunk; put and remove keep the two maps in step.
     */
    private final Map<Long, BuildingRegistry.BuildingType> buildingsByPosition = new HashMap<>();
    /**
     * Sets that become empty are removed, so a missing key means the chunk has no known buildings.
     */
    private final Map<Long, Set<BuildingEntry>> chunkIndex = new HashMap<>();
    /**
     * Rises by one on each effective change, wraps from Long.MAX_VALUE to 1, and is restored from
     * the save, so callers can compare values to detect edits.
     */
    private long revision;

    /**
     * computeIfAbsent either loads the saved copy through load or builds an empty registry, and
     * the storage keeps that instance for later calls.
     */
    public static KnownBuildingRegistryData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(KnownBuildingRegistryData::new, KnownBuildingRegistryData::load),
            DATA_NAME);
    }

    public long getRevision() {
        return revision;
    }

    public void register(BuildingRegistry.BuildingType type, BlockPos pos) {
        if (type == null || pos == null) return;

        if (put(type, pos.asLong())) {
            markChanged();
        }
    }

    /**
     * Block entities with no building type are skipped, and the whole batch bumps the revision at
     * most once.
     */
    public void registerAll(Iterable<? extends BlockEntity> blockEntities) {
        if (blockEntities == null) return;

        boolean changed = false;
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity == null) continue;

            BuildingRegistry.BuildingType type = BuildingRegistry.getTypeFor(blockEntity);
            if (type == null) continue;

            changed |= put(type, blockEntity.getBlockPos().asLong());
        }

        if (changed) {
            markChanged();
        }
    }

    public void unregister(BlockPos pos) {
        if (pos == null) return;

        if (remove(pos.asLong())) {
            markChanged();
        }
    }

    /**
     * Makes the chunk's index match the given block entities: an entry is dropped when its
     * position is absent or now has another type, because actual.get then returns null or a
     * different type. Then every actual building is put. For example, known {A: FARM, B: MILL} and
     * actual {A: FARM, C: MILL} removes B and adds C, while A's put returns false.
     */
    public void reconcileLoadedChunk(ChunkPos chunkPos, Iterable<? extends BlockEntity> blockEntities) {
        if (chunkPos == null || blockEntities == null) return;

        Map<Long, BuildingRegistry.BuildingType> actual = new HashMap<>();
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity == null) continue;

            BuildingRegistry.BuildingType type = BuildingRegistry.getTypeFor(blockEntity);
            if (type != null) {
                actual.put(blockEntity.getBlockPos().asLong(), type);
            }
        }

        long chunkKey = chunkPos.toLong();
        Set<BuildingEntry> knownEntries = chunkIndex.get(chunkKey);
        // Removals are collected first because remove mutates knownEntries and may drop it from
        // chunkIndex, which would break the iteration.
        List<Long> obsoletePositions = new ArrayList<>();
        if (knownEntries != null) {
            for (BuildingEntry entry : knownEntries) {
                if (actual.get(entry.position) != entry.type) {
                    obsoletePositions.add(entry.position);
                }
            }
        }

        boolean changed = false;
        for (long packedPos : obsoletePositions) {
            changed |= remove(packedPos);
        }
        for (Map.Entry<Long, BuildingRegistry.BuildingType> entry : actual.entrySet()) {
            changed |= put(entry.getValue(), entry.getKey());
        }

        if (changed) {
            markChanged();
        }
    }

    /**
     * A negative radius is treated as 0, giving only the center chunk; radius 1 scans 3 × 3 = 9
     * chunks. Types with no hits are absent from the returned map, and the position sets are newly
     * built.
     */
    public Map<BuildingRegistry.BuildingType, Set<BlockPos>> getAllBuildingsInRadius(
            ChunkPos center, int chunkRadius) {
        Map<BuildingRegistry.BuildingType, Set<BlockPos>> result =
            new EnumMap<>(BuildingRegistry.BuildingType.class);

        if (center == null) return result;

        int safeRadius = Math.max(0, chunkRadius);
        for (int dx = -safeRadius; dx <= safeRadius; dx++) {
            for (int dz = -safeRadius; dz <= safeRadius; dz++) {
                Set<BuildingEntry> entries = chunkIndex.get(
                    ChunkPos.asLong(center.x + dx, center.z + dz));
                if (entries == null) continue;

                for (BuildingEntry entry : entries) {
                    result.computeIfAbsent(entry.type, ignored -> new HashSet<>())
                        .add(BlockPos.of(entry.position));
                }
            }
        }

        return result;
    }

    public int size() {
        return buildingsByPosition.size();
    }

    /**
     * Returns false when the position already holds this type. A different previous type is
     * removed from the chunk index first, because BuildingEntry equality includes the type and the
     * old entry would otherwise stay.
     */
    private boolean put(BuildingRegistry.BuildingType type, long packedPos) {
        BuildingRegistry.BuildingType previous = buildingsByPosition.get(packedPos);
        if (previous == type) {
            return false;
        }

        if (previous != null) {
            removeFromChunkIndex(previous, packedPos);
        }

        buildingsByPosition.put(packedPos, type);
        long chunkKey = chunkKey(BlockPos.of(packedPos));
        chunkIndex.computeIfAbsent(chunkKey, ignored -> new HashSet<>())
            .add(new BuildingEntry(type, packedPos));
        return true;
    }

    private boolean remove(long packedPos) {
        BuildingRegistry.BuildingType previous = buildingsByPosition.remove(packedPos);
        if (previous == null) {
            return false;
        }

        removeFromChunkIndex(previous, packedPos);
        return true;
    }

    /**
     * Drops the chunk's set once its last entry is removed, keeping the missing-key-means-empty
     * rule.
     */
    private void removeFromChunkIndex(BuildingRegistry.BuildingType type, long packedPos) {
        long chunkKey = chunkKey(BlockPos.of(packedPos));
        Set<BuildingEntry> entries = chunkIndex.get(chunkKey);
        if (entries == null) return;

        entries.remove(new BuildingEntry(type, packedPos));
        if (entries.isEmpty()) {
            chunkIndex.remove(chunkKey);
        }
    }

    private void markChanged() {
        // Wrapping to 1 rather than 0 keeps the counter positive after overflow.
        revision = revision == Long.MAX_VALUE ? 1L : revision + 1L;
        setDirty();
    }

    private static long chunkKey(BlockPos pos) {
        // The arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1 and x =
        // 16 to chunk 1.
        return ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("DataVersion", DATA_VERSION);
        tag.putLong("Revision", revision);

        List<Map.Entry<Long, BuildingRegistry.BuildingType>> ordered =
            new ArrayList<>(buildingsByPosition.entrySet());
        // Sorting by packed position gives the same list order for the same contents on every
        // save.
        ordered.sort(Comparator.comparingLong(Map.Entry::getKey));

        ListTag buildings = new ListTag();
        for (Map.Entry<Long, BuildingRegistry.BuildingType> entry : ordered) {
            CompoundTag building = new CompoundTag();
            building.putLong("Pos", entry.getKey());
            building.putString("Type", entry.getValue().name());
            buildings.add(building);
        }
        tag.put("Buildings", buildings);
        return tag;
    }

    public static KnownBuildingRegistryData load(CompoundTag tag, HolderLookup.Provider registries) {
        KnownBuildingRegistryData data = new KnownBuildingRegistryData();
        // Negative stored revisions become 0. Entries are added through put without markChanged,
        // so loading neither bumps the revision nor marks the data dirty.
        data.revision = Math.max(0L, tag.getLong("Revision"));

        if (!tag.contains("Buildings", Tag.TAG_LIST)) {
            return data;
        }

        ListTag buildings = tag.getList("Buildings", Tag.TAG_COMPOUND);
        for (int i = 0; i < buildings.size(); i++) {
            CompoundTag building = buildings.getCompound(i);
            // Entries lacking a string Type or a long Pos are skipped rather than failing the
            // whole load.
            if (!building.contains("Type", Tag.TAG_STRING)
                    || !building.contains("Pos", Tag.TAG_LONG)) {
                continue;
            }

            BuildingRegistry.BuildingType type = parseType(building.getString("Type"));
            if (type != null) {
                data.put(type, building.getLong("Pos"));
            }
        }

        return data;
    }

    /**
     * Names that match no enum constant, or a null name, give null, so load drops those entries.
     */
    private static BuildingRegistry.BuildingType parseType(String serializedName) {
        try {
            return BuildingRegistry.BuildingType.valueOf(serializedName);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
    }

    /**
     * Record equality covers both type and position, which is why index removal must pass the type
     * that was stored.
     */
    private record BuildingEntry(BuildingRegistry.BuildingType type, long position) {
    }
}
