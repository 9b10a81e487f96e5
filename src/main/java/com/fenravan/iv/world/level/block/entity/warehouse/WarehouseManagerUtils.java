package com.fenravan.iv.world.level.block.entity.warehouse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.world.item.ItemStack;

/**
 * Helpers shared by the warehouse managers: item ids for bin and route keys, and NBT lists for
 * their saved sets.
 */
final class WarehouseManagerUtils {

    private WarehouseManagerUtils() {}

    /** Registry id of the stack's item, e.g. "minecraft:stone". */
    static String getItemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** A blank route filter, like "*", matches every item. */
    static boolean isWildcard(String filter) {
        // null counts as a wildcard as well, so a route with no filter takes every item.
        return filter == null || filter.isBlank() || filter.equals("*");
    }

    /** Each UUID as a compound with the key "id", so the list reads back with type 10. */
    static ListTag serializeUUIDs(Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            list.add(tag);
        }
        return list;
    }

    /**
     * Entries without "id" are skipped and duplicates collapse; saved order is not kept.
     */
    static Set<UUID> deserializeUUIDs(ListTag list) {
        Set<UUID> ids = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            if (tag.hasUUID("id")) ids.add(tag.getUUID("id"));
        }
        return ids;
    }

    /**
     * A HashSet gives no fixed order, so the saved order can differ between saves.
     */
    static ListTag serializeLongSet(Set<Long> values) {
        ListTag list = new ListTag();
        for (long v : values) list.add(LongTag.valueOf(v));
        return list;
    }

    static Set<Long> deserializeLongSet(ListTag list) {
        Set<Long> values = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            // Entries that are not longs are skipped.
            if (list.get(i) instanceof LongTag l) values.add(l.getAsLong());
        }
        return values;
    }

    static ListTag serializeIntList(List<Integer> values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.valueOf(v));
        return list;
    }

    /**
     * Order and duplicates are kept. An entry that is not an int reads as 0 rather than being
     * skipped.
     */
    static List<Integer> deserializeIntList(ListTag list) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) values.add(list.getInt(i));
        return values;
    }
}
