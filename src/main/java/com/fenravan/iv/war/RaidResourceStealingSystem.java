package com.fenravan.iv.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource stealing system for raids.
 * Tracks items soldiers steal from enemy chests during raids.
 */
public class RaidResourceStealingSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaidResourceStealingSystem.class);
    /**
     * Static, so loot is shared across all levels and lives until completeRaidLooting removes the
     * entry.
     */
    private static final Map<UUID, RaidLootData> raidLoot = new HashMap<>();
    /**
     * Keys use the namespaced item id form.
     */
    private static final Map<String, Integer> itemValues = new HashMap<>();

    static {
        // Item value system (higher = more valuable)
        itemValues.put("minecraft:diamond", 100);
        itemValues.put("minecraft:emerald", 50);
        itemValues.put("minecraft:gold_ingot", 30);
        itemValues.put("minecraft:iron_ingot", 15);
        itemValues.put("minecraft:copper_ingot", 10);
        itemValues.put("minecraft:lapis_lazuli", 25);
        itemValues.put("minecraft:redstone", 8);
        itemValues.put("minecraft:coal", 5);
        itemValues.put("minecraft:stick", 1);
        itemValues.put("minecraft:dirt", 1);
    }

    /**
     * Record for a raid's loot tracking.
     */
    public static class RaidLootData {
        public final UUID raidId;
        public final List<ItemStack> stolenItems = new ArrayList<>();
        public final Map<UUID, Integer> soldierLoot = new HashMap<>();  // Soldier ID -> items stolen
        public int totalValue = 0;
        public long timestamp = System.currentTimeMillis();

        public RaidLootData(UUID raidId) {
            this.raidId = raidId;
        }

        /**
         * Get total items stolen.
         */
        public int getTotalItemCount() {
            return stolenItems.stream().mapToInt(ItemStack::getCount).sum();
        }

        /**
         * Get number of soldiers that stole loot.
         */
        public int getUniqueSoldiers() {
            return soldierLoot.size();
        }
    }

    /**
     * Initialize loot tracking for a new raid.
     */
    public static void initializeRaidLoot(UUID raidId) {
        raidLoot.put(raidId, new RaidLootData(raidId));
        LOGGER.info("Initialized loot tracking for raid {}", raidId);
    }

    /**
     * Record items stolen by a soldier during raid.
     */
    public static void recordStolenItems(UUID raidId, UUID soldierUUID, ItemStack... items) {
        RaidLootData loot = raidLoot.get(raidId);
        if (loot == null) {
            LOGGER.warn("Raid {} not found for loot tracking", raidId);
            return;
        }

        for (ItemStack item : items) {
            if (!item.isEmpty()) {
                int value = itemValues.getOrDefault(
                    BuiltInRegistries.ITEM.getKey(item.getItem()).toString(), 5);
                // Stores a copy so later changes to the caller's stack do not change the recorded
                // loot.
                loot.stolenItems.add(item.copy());
                // Each unit adds its table value, or 5 for unlisted items; 12 coal add 60.
                loot.totalValue += value * item.getCount();
                // Ensures the soldier has an entry so the following get never returns null.
                loot.soldierLoot.computeIfAbsent(soldierUUID, k -> 0);
                loot.soldierLoot.put(soldierUUID, loot.soldierLoot.get(soldierUUID) + item.getCount());

                LOGGER.debug("Recorded loot: {} x{} (value: {})",
                    item.getItem().getName(item).getString(), item.getCount(), value);
            }
        }
    }

    /**
     * Get total value of stolen items in a raid.
     */
    public static int getRaidValue(UUID raidId) {
        RaidLootData loot = raidLoot.get(raidId);
        return loot != null ? loot.totalValue : 0;
    }

    /**
     * Get list of all stolen items from a raid.
     */
    public static List<ItemStack> getStolenItems(UUID raidId) {
        RaidLootData loot = raidLoot.get(raidId);
        // Returns the live list for tracked raids, so callers' changes affect the stored loot;
        // unknown raids get a fresh empty list.
        return loot != null ? loot.stolenItems : new ArrayList<>();
    }

    /**
     * Get the raid's loot value as a percentage of maxValue.
     */
    public static int getLootPercentage(UUID raidId, int maxValue) {
        int value = getRaidValue(raidId);
        // Max with 1 avoids division by zero; a value of 250 with maxValue 1000 gives 25.
        // value*100 can overflow int for very large totals.
        return (value * 100) / Math.max(maxValue, 1);
    }

    /**
     * Get number of items stolen by a specific soldier.
     */
    public static int getSoldierLoot(UUID raidId, UUID soldierUUID) {
        RaidLootData loot = raidLoot.get(raidId);
        return loot != null ? loot.soldierLoot.getOrDefault(soldierUUID, 0) : 0;
    }

    /**
     * Get loot data for a tracked raid.
     */
    public static RaidLootData getLootData(UUID raidId) {
        return raidLoot.get(raidId);
    }

    /**
     * Complete loot tracking for a raid.
     */
    public static void completeRaidLooting(UUID raidId) {
        RaidLootData loot = raidLoot.remove(raidId);
        if (loot != null) {
            LOGGER.info("Raid {} completed: {} total value, {} items stolen",
                raidId, loot.totalValue, loot.stolenItems.size());
        }
    }

    /**
     * Get a formatted summary of raid loot.
     */
    public static String getLootSummary(UUID raidId) {
        RaidLootData loot = raidLoot.get(raidId);
        if (loot == null) {
            return "Kein Raub erfasst";
        }

        return String.format(
            "§6Beute: %d Items | Wert: §a%d Punkte | Soldaten: %d",
            loot.stolenItems.size(), loot.totalValue, loot.soldierLoot.size()
        );
    }
}
