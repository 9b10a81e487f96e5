/*
 * Keeps a world-saved mapping between block positions and alliance ids in two maps that every
 * mutator updates together: alliance to its set of positions, and position to its alliance.
 * register moves a position between alliances and unregister drops it; both mark the data dirty so
 * the level's data storage writes it out. save writes only the position-to-alliance entries, and
 * load rebuilds both maps from them.
 */
package com.fenravan.iv.court;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists which block positions are tagged to which alliance.
 * Each individual block belongs to exactly one alliance.
 */
public class HackblockRegistry extends SavedData {

    /**
     * Key under which the level's data storage files this registry; changing it would leave
     * previously saved tags unread.
     */
    private static final String DATA_NAME = "iv_hackblock_registry";

    /**
     * Forward index; a set is removed as soon as it becomes empty, so a present key always has at
     * least one position.
     */
    private final Map<UUID, Set<BlockPos>> byAlliance = new HashMap<>();

    /** Reverse index so we can answer "is this position tagged, and to whom". */
    private final Map<BlockPos, UUID> positionToAlliance = new HashMap<>();

    /**
     * Returns the level's stored instance, loading it through load on first access or creating an
     * empty one if nothing was saved.
     */
    public static HackblockRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(HackblockRegistry::new, HackblockRegistry::load),
            DATA_NAME
        );
    }

    /** Tag a position as belonging to an alliance. No-op if already registered to the same alliance. */
    public void register(UUID allianceId, BlockPos pos) {
        if (allianceId == null || pos == null) return;
        // Positions are stored as immutable copies so a mutable position passed in cannot later
        // change a key already in the maps.
        BlockPos im = pos.immutable();
        UUID prev = positionToAlliance.get(im);
        if (allianceId.equals(prev)) return;

        // Move from old alliance if shifting
        if (prev != null && !prev.equals(allianceId)) {
            // Removing from the old alliance's set first keeps each position in one set only,
            // matching the reverse index.
            Set<BlockPos> prevSet = byAlliance.get(prev);
            if (prevSet != null) {
                prevSet.remove(im);
                if (prevSet.isEmpty()) byAlliance.remove(prev);
            }
        }

        byAlliance.computeIfAbsent(allianceId, k -> new HashSet<>()).add(im);
        positionToAlliance.put(im, allianceId);
        setDirty();
    }

    /** Untag a position. */
    public void unregister(BlockPos pos) {
        if (pos == null) return;
        BlockPos im = pos.immutable();
        // The reverse index tells which forward set to clean; an untagged position returns here
        // without marking the data dirty.
        UUID allianceId = positionToAlliance.remove(im);
        if (allianceId == null) return;
        Set<BlockPos> set = byAlliance.get(allianceId);
        if (set != null) {
            set.remove(im);
            if (set.isEmpty()) byAlliance.remove(allianceId);
        }
        setDirty();
    }

    public Set<BlockPos> getPositionsForAlliance(UUID allianceId) {
        if (allianceId == null) return Collections.emptySet();
        Set<BlockPos> set = byAlliance.get(allianceId);
        // Read-only view of the live set, so it reflects later register and unregister calls;
        // unknown alliances get an empty set.
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    public boolean isRegistered(UUID allianceId, BlockPos pos) {
        if (allianceId == null || pos == null) return false;
        // True only when the position is tagged to this exact alliance, not merely tagged to some
        // alliance.
        return allianceId.equals(positionToAlliance.get(pos.immutable()));
    }

    // ---- NBT ----

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Map.Entry<BlockPos, UUID> e : positionToAlliance.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("AllianceId", e.getValue());
            // The position is packed into one long by asLong and unpacked by BlockPos.of in load.
            entry.putLong("Pos", e.getKey().asLong());
            list.add(entry);
        }
        tag.put("Hackblocks", list);
        return tag;
    }

    public static HackblockRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        HackblockRegistry reg = new HackblockRegistry();
        if (tag.contains("Hackblocks", 9)) {
            net.minecraft.nbt.ListTag list = tag.getList("Hackblocks", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                UUID allianceId = entry.getUUID("AllianceId");
                BlockPos pos = BlockPos.of(entry.getLong("Pos"));
                reg.byAlliance.computeIfAbsent(allianceId, k -> new HashSet<>()).add(pos);
                reg.positionToAlliance.put(pos, allianceId);
            }
        }
        return reg;
    }
}
