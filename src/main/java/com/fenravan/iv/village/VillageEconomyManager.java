/*
 * Persists the known villages as world saved data, keyed by each center's packed block position,
 * and hands out profiles and rotating daily batches. Villages enter through syncWithRegistry,
 * which adds a profile with a generated name for each registry center not yet tracked. nextBatch
 * walks the villages in center-key order, starting from a stored rotation index, so successive
 * calls cycle through all of them. Save and load store the profile list and that index.
 */
package com.fenravan.iv.village;

import com.fenravan.iv.event.VillageStructureHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * Server-wide, persisted store of every known village and its economy state.
 * Villages are discovered from {@link VillageStructureHandler.VillageSellersData}.
 */
public class VillageEconomyManager extends SavedData {

    private static final String DATA_NAME = "iv_village_economy";

    private final Map<Long, VillageProfile> villages = new HashMap<>();
    private int rotationIndex = 0;

    public static VillageEconomyManager get(ServerLevel level) {
        // Always resolves through the server's overworld storage, so a call from any dimension
        // returns the same instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(VillageEconomyManager::new, VillageEconomyManager::load),
                DATA_NAME);
    }

    /**
     * Creates a profile for every village center the structure system has found
     * that is not tracked yet. Returns the number of newly registered villages.
     */
    public int syncWithRegistry(ServerLevel level) {
        VillageStructureHandler.VillageSellersData registry = VillageStructureHandler.VillageSellersData.get(level);
        int created = 0;
        for (BlockPos center : registry.getVillageCenters()) {
            // BlockPos.asLong packs x, y and z into one long, which serves as both the map key and
            // the profile's center key.
            long key = center.asLong();
            if (villages.containsKey(key)) {
                continue;
            }
            villages.put(key, new VillageProfile(key, generateName(center)));
            created++;
        }
        // Marked dirty only when something was added, so an unchanged registry causes no save.
        if (created > 0) {
            setDirty();
        }
        return created;
    }

    public VillageProfile getProfile(long centerKey) {
        return villages.get(centerKey);
    }

    public VillageProfile getProfile(BlockPos center) {
        return center == null ? null : villages.get(center.asLong());
    }

    public Collection<VillageProfile> all() {
        return villages.values();
    }

    public int size() {
        return villages.size();
    }

    /**
     * Returns the next daily batch of villages, rotating through all known
     * centers so every village is visited but no tick processes all of them.
     */
    public List<VillageProfile> nextBatch(int max) {
        // HashMap iteration order is not fixed, so the values are sorted by center key to give the
        // rotation a stable order.
        List<VillageProfile> ordered = new ArrayList<>(villages.values());
        if (ordered.isEmpty()) {
            return ordered;
        }
        ordered.sort((a, b) -> Long.compare(a.getCenterKey(), b.getCenterKey()));

        int count = Math.min(max, ordered.size());
        List<VillageProfile> batch = new ArrayList<>(count);
        // If the index is past the end of the list, rotation restarts at the first village.
        if (rotationIndex >= ordered.size()) {
            rotationIndex = 0;
        }
        // Example: with 10 villages, index 6 and max 8, the batch takes positions 6, 7, 8, 9, 0,
        // 1, 2, 3, and the index becomes (6+8)%10 = 4. With 3 villages and max 8, count is 3, each
        // village appears once and the index stays the same.
        for (int i = 0; i < count; i++) {
            batch.add(ordered.get((rotationIndex + i) % ordered.size()));
        }
        rotationIndex = (rotationIndex + count) % ordered.size();
        // The rotation index changed and is part of the saved data, so the data is marked dirty.
        setDirty();
        return batch;
    }

    /** Deterministic name derived from the village center. */
    private static String generateName(BlockPos center) {
        String[] prefix = {"Ahorn", "Stein", "Eichen", "Bach", "Hügel", "Feld", "Furt", "Berg"};
        String[] suffix = {"furt", "bach", "heim", "dorf", "au", "rode", "hausen", "stett"};
        // The prefix index is h mod 8 and the suffix index is (h/8) mod 8, giving 64 combinations;
        // for example h = 21 gives prefix 5 and suffix 2, which is "Feldheim".
        int h = Math.abs(center.hashCode());
        return prefix[h % prefix.length] + suffix[(h / prefix.length) % suffix.length];
    }

    @NotNull
    @Override
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        ListTag list = new ListTag();
        for (VillageProfile profile : villages.values()) {
            list.add(profile.save());
        }
        tag.put("Villages", list);
        tag.putInt("RotationIndex", rotationIndex);
        return tag;
    }

    public static VillageEconomyManager load(CompoundTag tag, HolderLookup.Provider registries) {
        VillageEconomyManager manager = new VillageEconomyManager();
        if (tag == null) {
            return manager;
        }
        if (tag.contains("Villages")) {
            ListTag list = tag.getList("Villages", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // Profiles are keyed by their own stored center key, so a later entry with the
                // same key replaces an earlier one.
                VillageProfile profile = VillageProfile.load(list.getCompound(i));
                manager.villages.put(profile.getCenterKey(), profile);
            }
        }
        // getInt yields 0 when the key is absent, so the rotation then starts at the first
        // village.
        manager.rotationIndex = tag.getInt("RotationIndex");
        return manager;
    }
}
