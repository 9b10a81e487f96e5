package com.fenravan.iv.world.level.block.entity.warehouse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Manages storage bins/chests and their item assignments for the Warehouse Controller.
 * Handles bin organization, organized storage placement, and auto-sorting routines.
 */
public class BinManager {

    // Map of item IDs to bin positions (using Long for efficient storage)
    private final Map<String, Set<Long>> bins = new HashMap<>();

    /**
     * Assigns a storage bin for a specific item.
     * @param chestPos The chest block position
     * @param key The item ID or tag to store in the bin
     */
    public void assignBin(BlockPos chestPos, String key) {
        if (chestPos == null || key == null) return;
        // Positions are stored packed with asLong, so assigning the same chest twice to one key is
        // a no-op in the set.
        bins.computeIfAbsent(key, k -> new HashSet<>()).add(chestPos.asLong());
    }

    /**
     * Gets all bins assigned to a specific item.
     * @param itemId The item ID
     * @return Set of bin positions (as packed longs)
     */
    public Set<Long> getBins(String itemId) {
        // Unassigned items get a fresh empty set on every call, so adding to the returned set
        // never registers a bin.
        return bins.getOrDefault(itemId, new HashSet<>());
    }

    /**
     * Gets all bin assignments as a map.
     * @return Map of item ID to bin positions
     */
    public Map<String, Set<Long>> getAllBins() {
        // The view is read-only only at the map level; the inner position sets are still the live
        // ones.
        return Collections.unmodifiableMap(bins);
    }

    /**
     * Checks if an item has a bin assigned.
     * @param itemId The item ID
     * @return true if the item has at least one bin assigned
     */
    public boolean hasBin(String itemId) {
        Set<Long> bin = bins.get(itemId);
        return bin != null && !bin.isEmpty();
    }

    /**
     * Finds the best chest for storing a specific item based on bin assignments.
     * @param itemId The item ID to store
     * @param chests List of all available chests
     * @param level The world level for block entity access
     * @return The best chest position, or null if no suitable chest found
     */
    public BlockPos findOptimalStorageChest(String itemId, List<BlockPos> chests, Level level) {
        if (itemId == null || itemId.isEmpty() || level == null) return null;

        // Get assigned bins for this item
        Set<Long> binPositions = bins.get(itemId);

        if (binPositions != null && !binPositions.isEmpty()) {
            // Find a bin with available space
            for (Long posLong : binPositions) {
                BlockPos pos = BlockPos.of(posLong);
                // A bin counts only if its position is still in the current chest list, so stale
                // bins from removed chests are skipped.
                if (chests.contains(pos) && hasSpaceForItem(pos, level)) {
                    return pos;
                }
            }
        }

        // If no bin assigned or all bins full, find a chest with the same item or an empty chest
        return findChestWithSpaceForItem(itemId, chests, level);
    }

    /**
     * Checks if a chest has space for an item.
     * @param pos The chest position
     * @param level The world level
     * @return true if the chest has available slots
     */
    private boolean hasSpaceForItem(BlockPos pos, Level level) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof Container container)) return false;

        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            // Any empty slot or any non-full stack counts as space, whatever item it holds, so a
            // bin full of other partial stacks still qualifies.
            if (stack.isEmpty()) return true;
            if (stack.getCount() < stack.getMaxStackSize()) return true;
        }
        return false;
    }

    /**
     * Finds a chest that either contains the same item or has empty slots.
     * @param itemId The item ID to find space for
     * @param chests List of chests to search
     * @param level The world level
     * @return Chest position with space, or null if none found
     */
    private BlockPos findChestWithSpaceForItem(String itemId, List<BlockPos> chests, Level level) {
        BlockPos chestWithSameItem = null;
        BlockPos emptyChest = null;

        for (BlockPos chestPos : chests) {
            BlockEntity be = level.getBlockEntity(chestPos);
            if (!(be instanceof Container container)) continue;

            boolean hasSpace = false;
            boolean hasSameItem = false;
            boolean isEmpty = true;

            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.isEmpty()) {
                    hasSpace = true;
                } else {
                    isEmpty = false;
                    String stackItemId = WarehouseManagerUtils.getItemId(stack);
                    // Matching is by item ID only, so stacks of the same item with different
                    // components still count as the same item here.
                    if (stackItemId.equals(itemId)) {
                        hasSameItem = true;
                        if (stack.getCount() < stack.getMaxStackSize()) {
                            hasSpace = true;
                        }
                    }
                }
            }

            // The first chest holding the item with room ends the scan at once; fallbacks keep
            // only the first hit of each kind.
            if (hasSameItem && hasSpace) {
                return chestPos; // Best option: same item with space
            } else if (hasSameItem && chestWithSameItem == null) {
                chestWithSameItem = chestPos;
            } else if (isEmpty && emptyChest == null) {
                emptyChest = chestPos;
            }
        }

        // Prefer an empty chest over a full chest that holds the same item
        return emptyChest != null ? emptyChest : chestWithSameItem;
    }

    /**
     * Scans all chests to find items that should be in different bins.
     * @param chests List of all chest positions
     * @param level The world level
     * @return Map of item IDs to list of chest positions that need sorting
     */
    public Map<String, List<BlockPos>> getItemsNeedingSorting(List<BlockPos> chests, Level level) {
        Map<String, List<BlockPos>> result = new HashMap<>();
        if (level == null) return result;

        for (BlockPos chestPos : chests) {
            BlockEntity be = level.getBlockEntity(chestPos);
            if (!(be instanceof Container container)) continue;

            long chestPosLong = chestPos.asLong();

            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.isEmpty()) continue;

                String itemId = WarehouseManagerUtils.getItemId(stack);

                // Check if this chest is in the correct bin for this item
                Set<Long> correctBins = bins.get(itemId);
                // Items with no assigned bins are never reported; a chest is listed once per
                // mismatching slot, so the list may hold duplicates.
                if (correctBins != null && !correctBins.isEmpty() && !correctBins.contains(chestPosLong)) {
                    // This item is in the wrong chest
                    result.computeIfAbsent(itemId, k -> new ArrayList<>()).add(chestPos);
                }
            }
        }

        return result;
    }

    /**
     * Generates routes to sort items into their assigned bins.
     * @param routeManager The route manager to add sorting routes to
     * @param chests List of all chest positions
     * @param level The world level
     */
    public void generateAutoSortingRoutes(RouteManager routeManager, List<BlockPos> chests, Level level) {
        if (bins.isEmpty() || level == null) return;

        Map<String, List<BlockPos>> itemsToSort = getItemsNeedingSorting(chests, level);

        for (Map.Entry<String, List<BlockPos>> entry : itemsToSort.entrySet()) {
            String itemId = entry.getKey();
            List<BlockPos> wrongChests = entry.getValue();

            // Find optimal destination
            BlockPos correctChest = findOptimalStorageChest(itemId, chests, level);
            if (correctChest == null) continue;

            // Create routes from wrong chests to correct chest
            for (BlockPos wrongChest : wrongChests) {
                int srcIdx = chests.indexOf(wrongChest);
                int dstIdx = chests.indexOf(correctChest);

                // Routes refer to chests by list index, so the same chest order must be used when
                // the routes are later processed.
                if (srcIdx < 0 || dstIdx < 0 || srcIdx == dstIdx) continue;

                // Check if route already exists
                boolean routeExists = routeManager.getRoutes().stream()
                    .anyMatch(r -> r.srcIndex == srcIdx && r.dstIndex == dstIdx &&
                                 itemId.equals(r.itemOrTag));

                if (!routeExists) {
                    routeManager.addRoute(srcIdx, dstIdx, itemId);
                }
            }
        }
    }

    // --- NBT Serialization ---

    /**
     * Saves bin data to NBT.
     * @param tag The NBT tag to save to
     */
    public void save(CompoundTag tag) {
        ListTag bl = new ListTag();
        for (Map.Entry<String, Set<Long>> e : bins.entrySet()) {
            CompoundTag be = new CompoundTag();
            be.putString("k", e.getKey());
            Set<Long> set = e.getValue();
            // An empty set writes only the key; load then drops that entry because its set is
            // empty.
            if (set != null && !set.isEmpty()) {
                be.put("ps", WarehouseManagerUtils.serializeLongSet(set));
            }
            bl.add(be);
        }
        tag.put("bins", bl);
    }

    /**
     * Loads bin data from NBT.
     * @param tag The NBT tag to load from
     */
    public void load(CompoundTag tag) {
        bins.clear();
        // 9 is the NBT list type and 10 the compound type; the wrong type yields an empty list.
        if (tag.contains("bins", 9)) {
            ListTag bl = tag.getList("bins", 10);
            for (int i = 0; i < bl.size(); i++) {
                CompoundTag be = bl.getCompound(i);
                String key = be.getString("k");

                Set<Long> set = new HashSet<>();
                if (be.contains("ps", 9)) {
                    set = WarehouseManagerUtils.deserializeLongSet(be.getList("ps", 4));
                } else if (be.contains("p")) {
                    set.add(be.getLong("p"));
                }

                // Keys whose positions are all missing are not restored, keeping hasBin consistent
                // with getBins.
                if (!set.isEmpty()) {
                    bins.put(key, set);
                }
            }
        }
    }
}
