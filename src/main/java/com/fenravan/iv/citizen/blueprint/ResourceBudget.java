/*
 * Compares the materials a blueprint needs with what a citizen carries and what has been counted
 * from chests, keeping four maps keyed by item display name: required, in inventory, in chests,
 * and still needed. Each scan method refreshes one source and then rebuilds the still-needed map
 * from the other three. Chest contents come in through addChestContents, which adds to the chest
 * map but leaves the still-needed map untouched until the next scan call. ResourceReport takes a
 * copied snapshot of all four maps and works out a completeness ratio for display.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes available resources vs. required materials for a blueprint.
 * 
 * Scans citizen inventory and nearby chests to:
 * - Count available materials (delta detection for performance)
 * - Generate "gather list" for missing items
 */
public class ResourceBudget {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceBudget.class);

    private final BuildBlueprint blueprint;
    private final Map<String, Integer> required;        // block name -> count needed
    private final Map<String, Integer> available;       // from citizen inventory
    private final Map<String, Integer> inChests;        // from nearby chests
    private final Map<String, Integer> needed;          // required - available - inChests

    // Cached citizen inventory for delta detection
    private Map<Integer, ItemStack> cachedInventory = new HashMap<>();

    public ResourceBudget(BuildBlueprint blueprint) {
        this.blueprint = blueprint;
        // The requirement map is copied, so later changes to the blueprint's own map do not reach
        // this budget.
        this.required = new HashMap<>(blueprint.getResourceRequirements());
        this.available = new HashMap<>();
        this.inChests = new HashMap<>();
        // Before any scan the still-needed map equals the full requirement list, so getGatherList
        // returns every material and hasAllResources is false unless nothing is required.
        this.needed = new HashMap<>(required);
    }

    /**
     * Scan citizen's inventory for available materials.
     *
     * PERFORMANCE OPTIMIZED: Uses delta detection - only counts changed items.
     *
     * @param citizenInventory The citizen's current inventory
     */
    public void scanCitizenInventory(SimpleContainer citizenInventory) {
        // After one full scan the cache holds an entry for every slot, empty ones included as
        // null, so later calls take the delta path. A zero-size container leaves the cache empty
        // and forces a full scan each time.
        boolean shouldFullScan = cachedInventory.isEmpty();

        if (shouldFullScan) {
            // First scan - do full inventory count
            available.clear();
            for (int i = 0; i < citizenInventory.getContainerSize(); i++) {
                ItemStack stack = citizenInventory.getItem(i);
                // A copy is cached because ItemStack is mutable, and the live stack in the slot
                // could change later and alter the snapshot.
                ItemStack cached = stack.isEmpty() ? null : stack.copy();
                cachedInventory.put(i, cached);

                if (!stack.isEmpty()) {
                    String blockName = getBlockName(stack);
                    available.merge(blockName, stack.getCount(), Integer::sum);
                }
            }
            LOGGER.debug("Citizen inventory FULL SCAN: {} unique items", available.size());
        } else {
            // Delta detection - only recount slots that changed
            int changesDetected = 0;
            for (int i = 0; i < citizenInventory.getContainerSize(); i++) {
                ItemStack currentStack = citizenInventory.getItem(i);
                ItemStack cachedStack = cachedInventory.get(i);

                // A slot counts as changed when its item differs or its count differs. A null
                // cache entry is treated as an empty stack with count 0.
                boolean itemsChanged = !areItemsEqual(currentStack, cachedStack) ||
                           currentStack.getCount() != (cachedStack == null ? 0 : cachedStack.getCount());

                if (itemsChanged) {
                    changesDetected++;

                    // Remove cached items from count
                    if (cachedStack != null && !cachedStack.isEmpty()) {
                        String oldName = getBlockName(cachedStack);
                        // The old stack's amount is taken away before the new one is added.
                        // Example: slot 3 held 10 Stone and now holds 4, with 25 Stone in total.
                        // 25 - 10 = 15, then 15 + 4 = 19. Keys that drop to zero or below are
                        // removed so that no empty entries stay behind.
                        int newCount = available.getOrDefault(oldName, 0) - cachedStack.getCount();
                        if (newCount > 0) {
                            available.put(oldName, newCount);
                        } else {
                            available.remove(oldName);
                        }
                    }

                    // Add current items to count
                    if (!currentStack.isEmpty()) {
                        String newName = getBlockName(currentStack);
                        available.merge(newName, currentStack.getCount(), Integer::sum);
                    }

                    // Update cache
                    ItemStack cached = currentStack.isEmpty() ? null : currentStack.copy();
                    // Only changed slots are re-cached. An unchanged slot keeps its earlier copy,
                    // which still matches.
                    cachedInventory.put(i, cached);
                }
            }

            if (changesDetected > 0) {
                LOGGER.debug("Citizen inventory DELTA SCAN: {} items changed", changesDetected);
            }
        }

        // Rebuilding the still-needed map here keeps it in step with the new inventory counts.
        updateNeeded();
    }

    /**
     * Scan nearby chests for available materials.
     * 
     * @param level Server level
     * @param centerPos Center of search area
     * @param radius Search radius in chunks
     */
    public void scanNearbyChests(ServerLevel level, BlockPos centerPos, int radius) {
        // Chest counts from earlier addChestContents calls are dropped here. Any chest contents
        // must therefore be added after this call and then picked up by a later scan.
        inChests.clear();

        // Calculate chunk bounds
        int minChunkX = (centerPos.getX() - radius * 16) >> 4;
        // The radius in chunks is turned into blocks (×16), and the arithmetic shift turns block
        // coordinates into chunk indices, rounding down for negatives. Example: x=100 and radius 2
        // give (68>>4)=4 to (132>>4)=8, and -5>>4 gives -1.
        int maxChunkX = (centerPos.getX() + radius * 16) >> 4;
        int minChunkZ = (centerPos.getZ() - radius * 16) >> 4;
        int maxChunkZ = (centerPos.getZ() + radius * 16) >> 4;

        // Chunks are only logged here; containers are not read yet
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                LOGGER.debug("Scanning chunk at ({}, {})", chunkX, chunkZ);
            }
        }

        LOGGER.debug("Chest scan complete: {} unique items", inChests.size());
        // The chest map is empty at this point, so the still-needed map is rebuilt from inventory
        // counts alone.
        updateNeeded();
    }

    /**
     * Add items from a chest container to the chest counts.
     */
    public void addChestContents(Container chest, BlockPos chestPos) {
        // Counts add onto any already recorded. Adding the same chest twice counts its items
        // twice.
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            if (!stack.isEmpty()) {
                String blockName = getBlockName(stack);
                inChests.merge(blockName, stack.getCount(), Integer::sum);
            }
        }
    }

    /**
     * Update needed list based on required, available, and inChests.
     */
    private void updateNeeded() {
        needed.clear();

        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            String material = entry.getKey();
            int requiredCount = entry.getValue();
            int availableCount = available.getOrDefault(material, 0);
            int chestCount = inChests.getOrDefault(material, 0);
            int totalAvailable = availableCount + chestCount;

            // Inventory and chest counts are pooled. Example: 64 required, 20 carried and 30 in
            // chests leaves 14. If 70 are on hand, the result is 0 and the material is left out,
            // so the map holds only positive shortfalls.
            int stillNeeded = Math.max(0, requiredCount - totalAvailable);
            if (stillNeeded > 0) {
                needed.put(material, stillNeeded);
            }
        }
    }

    /**
     * Get complete resource report.
     */
    public ResourceReport getReport() {
        // The report copies the current maps, so it does not follow later scans.
        return new ResourceReport(this);
    }

    /**
     * Check if citizen has all required resources.
     */
    public boolean hasAllResources() {
        // True when every required material is covered, and also when the blueprint requires
        // nothing.
        return needed.isEmpty();
    }

    /**
     * Get list of resources that need to be gathered.
     */
    public Map<String, Integer> getGatherList() {
        return new HashMap<>(needed);
    }

    /**
     * Get what the citizen currently has available.
     */
    public Map<String, Integer> getAvailableResources() {
        Map<String, Integer> total = new HashMap<>(available);
        // Inventory and chest counts are summed per material, including materials the blueprint
        // does not require.
        inChests.forEach((material, count) -> total.merge(material, count, Integer::sum));
        return total;
    }

    private String getBlockName(ItemStack stack) {
        // The display name is the map key, so it must match the keys in the blueprint's
        // requirement map. Different items that share a name are counted together.
        return stack.getItem().getName(stack).getString();
    }

    /**
     * Check if two ItemStacks represent the same item.
     */
    private boolean areItemsEqual(ItemStack stack1, ItemStack stack2) {
        // A null cached slot counts as empty, so null and empty match each other, and null never
        // matches a filled stack.
        if (stack1.isEmpty() && (stack2 == null || stack2.isEmpty())) return true;
        if (stack1.isEmpty() || stack2 == null || stack2.isEmpty()) return false;
        return stack1.getItem() == stack2.getItem();
    }

    public BuildBlueprint getBlueprint() {
        return blueprint;
    }

    public Map<String, Integer> getRequired() {
        return new HashMap<>(required);
    }

    public Map<String, Integer> getAvailable() {
        return new HashMap<>(available);
    }

    public Map<String, Integer> getInChests() {
        return new HashMap<>(inChests);
    }

    public Map<String, Integer> getNeeded() {
        return new HashMap<>(needed);
    }

    /**
     * Resource budget report for a blueprint.
     */
    public static class ResourceReport {
        public final BuildBlueprint blueprint;
        public final Map<String, Integer> required;
        public final Map<String, Integer> available;
        public final Map<String, Integer> inChests;
        public final Map<String, Integer> needed;
        public final float completeness;  // fraction of required resources available

        ResourceReport(ResourceBudget budget) {
            this.blueprint = budget.blueprint;
            this.required = budget.getRequired();
            this.available = budget.getAvailable();
            this.inChests = budget.getInChests();
            this.needed = budget.getNeeded();

            // Calculate completeness
            int totalRequired = required.values().stream().mapToInt(i -> i).sum();
            int totalAvailable = available.values().stream().mapToInt(i -> i).sum() + 
                               inChests.values().stream().mapToInt(i -> i).sum();
            // Every counted item is included, even materials the blueprint does not need, so the
            // ratio can go above 1.0. Example: 100 required and 130 on hand gives 1.3. An empty
            // requirement list yields 1.0 instead of dividing by zero.
            this.completeness = totalRequired == 0 ? 1.0f : (float) totalAvailable / totalRequired;
        }

        public boolean isComplete() {
            return needed.isEmpty();
        }

        public String getSummary() {
            if (isComplete()) {
                // %.0f rounds the percentage to a whole number.
                return String.format("✓ All resources ready (%.0f%% complete)", completeness * 100);
            } else {
                int totalNeeded = needed.values().stream().mapToInt(i -> i).sum();
                // The shortfall total is the sum of all still-needed counts, with no split by
                // material.
                return String.format("✗ Still need %d items (%.0f%% complete)", 
                    totalNeeded, completeness * 100);
            }
        }

        public String getDetailedSummary() {
            StringBuilder sb = new StringBuilder();
            sb.append("=== RESOURCE BUDGET ===\n");
            sb.append("Blueprint: ").append(blueprint.getName()).append("\n");
            sb.append(getSummary()).append("\n\n");

            // Sections with no entries are left out. Entries within a section follow HashMap
            // order, which is not sorted.
            if (!needed.isEmpty()) {
                sb.append("NEEDED:\n");
                needed.forEach((material, count) -> 
                    sb.append("  - ").append(material).append(": ").append(count).append("\n"));
            }

            if (!available.isEmpty()) {
                sb.append("IN INVENTORY:\n");
                available.forEach((material, count) -> 
                    sb.append("  - ").append(material).append(": ").append(count).append("\n"));
            }

            if (!inChests.isEmpty()) {
                sb.append("IN CHESTS:\n");
                inChests.forEach((material, count) -> 
                    sb.append("  - ").append(material).append(": ").append(count).append("\n"));
            }

            return sb.toString();
        }
    }
}
