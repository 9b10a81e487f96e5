/*
 * Connects city data to the level's saved-data storage. get fetches the level's CityDataManager
 * and registers this wrapper under a fixed name. load fills that manager from the stored tag, and
 * save writes the manager's NBT into the tag the game passes in. The wrapper keeps no city state
 * of its own; no data-fix type is given.
 */
package com.fenravan.iv.city;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class CitySavedData extends SavedData {
    private static final String DATA_NAME = "intelligentvillagers_cities";
    private final CityDataManager manager;

    public CitySavedData(CityDataManager manager) {
        this.manager = manager;
    }

    public static CitySavedData get(ServerLevel level) {
        CityDataManager manager = CityDataManager.getInstance(level);
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(
                () -> new CitySavedData(manager),
                (tag, provider) -> load(tag, manager, provider),
                null
            ),
            DATA_NAME
        );
    }

    public static CitySavedData load(CompoundTag tag, CityDataManager manager, HolderLookup.Provider provider) {
        // Loading fills the shared manager in place, so the returned wrapper only refers to it.
        manager.fromNBT(tag);
        return new CitySavedData(manager);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag data = manager.toNBT();
        tag.merge(data);
        return tag;
    }
}
