package com.fenravan.iv.util;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** Access to the item storage of blocks and counting of building materials. */
public final class InventoryUtils {
    private InventoryUtils() {}

    /** The item handler of the block at {@code pos} (chest, barrel, ...), or null when it has none. */
    public static IItemHandler getItemHandlerAt(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        // The capability is asked for without a side.
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
    }

    /** True when some slot is empty or holds a stack that is not full. */
    public static boolean hasSpace(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            // A slot is full at the smaller of the item's stack size and the slot limit. For
            // example, 16 ender pearls fill a 64-limit slot.
            if (stack.isEmpty() || stack.getCount() < Math.min(stack.getMaxStackSize(), handler.getSlotLimit(slot))) return true;
        }
        return false;
    }

    /** Items in the storages within {@code radius} blocks of {@code center}, by item id. */
    public static Map<String, Integer> countAvailableMaterials(Level level, BlockPos center, int radius) {
        Map<String, Integer> counts = new java.util.HashMap<>();
        // Scans (2r+1)^3 positions, so radius 8 means 4913. The positions yielded are reused and
        // must not be kept.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            // Unloaded positions are skipped, so the scan never loads chunks. Only blocks that
            // StorageChecks accepts are counted.
            if (!level.isLoaded(pos) || !StorageChecks.isStorage(level.getBlockEntity(pos))) continue;
            IItemHandler handler = getItemHandlerAt(level, pos);
            if (handler == null) continue;
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                add(counts, handler.getStackInSlot(slot));
            }
        }
        return counts;
    }

    /** Adds the items of {@code container} to {@code counts}, by item id. */
    public static void countBlockItemsInContainer(Container container, Map<String, Integer> counts) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            add(counts, container.getItem(slot));
        }
    }

    private static void add(Map<String, Integer> counts, ItemStack stack) {
        if (stack.isEmpty()) return;
        // Keyed by the item's registry id; stacks of the same item are summed.
        counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), Integer::sum);
    }
}
