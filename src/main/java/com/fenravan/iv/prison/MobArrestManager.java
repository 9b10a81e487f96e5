/*
 * Tracks arrested entities per level as a map from entity UUID to the game time at which each
 * arrest ends, persisted through the level's saved data. Expiry is handled lazily: isArrested
 * drops an expired entry when it finds one, and cleanupExpired sweeps through all entries. Every
 * arrest and every removal calls setDirty so the change is saved.
 */
package com.fenravan.iv.prison;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists mob arrest UUIDs.
 * map: entityUUID -> expiry game time.
 */
public class MobArrestManager extends SavedData {
    private static final String DATA_NAME = "iv_mob_arrests";
    private final Map<UUID, Long> arrests = new HashMap<>();

    public static MobArrestManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(MobArrestManager::new, MobArrestManager::load), DATA_NAME);
    }

    /**
     * Re-arresting an entity overwrites its expiry, which can shorten the arrest as well as extend
     * it.
     */
    public void arrest(UUID entityUUID, long expiryGameTime) {
        arrests.put(entityUUID, expiryGameTime);
        setDirty();
    }

    public boolean isArrested(ServerLevel level, UUID entityUUID) {
        Long expiry = arrests.get(entityUUID);
        if (expiry == null) return false;
        // An arrest ends at its expiry tick. For arrest(id, 1000), the check returns true at time
        // 999, and at time 1000 it returns false and removes the entry; cleanupExpired uses the
        // same boundary.
        if (level.getGameTime() >= expiry) {
            arrests.remove(entityUUID);
            setDirty();
            return false;
        }
        return true;
    }

    public void release(UUID entityUUID) {
        if (arrests.remove(entityUUID) != null) setDirty();
    }

    public void cleanupExpired(ServerLevel level) {
        long now = level.getGameTime();
        boolean changed = false;
        // Removing through the iterator avoids a ConcurrentModificationException while the map is
        // being walked.
        Iterator<Map.Entry<UUID, Long>> it = arrests.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() <= now) {
                it.remove();
                changed = true;
            }
        }
        if (changed) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> e : arrests.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", e.getKey());
            t.putLong("Expiry", e.getValue());
            list.add(t);
        }
        tag.put("Arrests", list);
        return tag;
    }

    public static MobArrestManager load(CompoundTag tag, HolderLookup.Provider registries) {
        MobArrestManager m = new MobArrestManager();
        // A tag with no Arrests list yields an empty manager.
        if (tag.contains("Arrests", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Arrests", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                m.arrests.put(t.getUUID("Id"), t.getLong("Expiry"));
            }
        }
        return m;
    }
}
