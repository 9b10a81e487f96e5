// Stand-in for Minecraft's SynchedEntityData: only what this mod calls; the game itself is not served here.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Values are kept in an array by id, but nothing packs or clears dirty values, so the dirty flags
 * stay set once set. assignValues takes the other side's data object directly, where the game's
 * takes a list of data values.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] items;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    /**
     * The game throws once an id would pass 254; no upper limit is checked here.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(clazz)) {
            id = ID_POOL.get(clazz) + 1;
        } else {
            id = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_POOL.containsKey(c)) {
                    id = ID_POOL.get(c) + 1;
                    break;
                }
            }
        }
        ID_POOL.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id " + accessor.id() + " is not defined for " + entity.getClass());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return getItem(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return isDirty; }

    /** Takes the values of the same entity's data on the other side, as the entity data packet carries them. */
    @SuppressWarnings("unchecked")
    public void assignValues(SynchedEntityData from) {
        for (int i = 0; i < Math.min(items.length, from.items.length); i++) {
            DataItem<Object> mine = (DataItem<Object>) items[i];
            if (mine != null && from.items[i] != null && !Objects.equals(mine.value, from.items[i].value)) {
                mine.value = from.items[i].value;
                entity.onSyncedDataUpdated(mine.accessor);
            }
        }
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;
        private boolean dirty;

        private DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] items;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            Integer max = ID_POOL.get(entity.getClass());
            this.items = new DataItem<?>[max == null ? 256 : max + 1];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= items.length) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + items.length + ")");
            if (items[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            items[id] = new DataItem<>(accessor, value);
            return this;
        }

        /**
         * The game's build throws when an id below the array's length was never defined; this stub
         * accepts the gaps.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
