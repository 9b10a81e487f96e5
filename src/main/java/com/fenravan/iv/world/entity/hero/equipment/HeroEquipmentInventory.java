package com.fenravan.iv.world.entity.hero.equipment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Tracks equipped items for a hero.
 */
public class HeroEquipmentInventory {

    /**
     * EnumMap keeps at most one item per slot and iterates in slot declaration order.
     */
    private final Map<EquipmentSlot, HeroEquipment> equippedItems;
    private EquipmentStats cachedTotalStats;
    private boolean statsDirty;

    /**
     * Creates a new empty equipment inventory.
     */
    public HeroEquipmentInventory() {
        this.equippedItems = new EnumMap<>(EquipmentSlot.class);
        this.cachedTotalStats = new EquipmentStats();
        // Starts dirty so the first getTotalStats call computes the total from scratch.
        this.statsDirty = true;
    }

    /**
     * Equips an item in the specified slot.
     * Returns the previously equipped item, or null if slot was empty.
     *
     * @param item The item to equip
     * @return The previously equipped item, or null
     */
    public HeroEquipment equipItem(HeroEquipment item) {
        if (item == null) {
            return null;
        }

        // The slot comes from the item itself; an item already in that slot is replaced and
        // returned.
        HeroEquipment previousItem = equippedItems.put(item.getSlot(), item);
        statsDirty = true;
        return previousItem;
    }

    /**
     * Unequips an item from the specified slot.
     *
     * @param slot The equipment slot to unequip
     * @return The unequipped item, or null if slot was empty
     */
    public HeroEquipment unequipItem(EquipmentSlot slot) {
        HeroEquipment item = equippedItems.remove(slot);
        // Removing from an empty slot leaves the cache valid, so it is not marked dirty.
        if (item != null) {
            statsDirty = true;
        }
        return item;
    }

    /**
     * Gets the equipped item for a slot.
     *
     * @param slot The equipment slot
     * @return The equipped item, or null if slot is empty
     */
    public HeroEquipment getEquippedItem(EquipmentSlot slot) {
        return equippedItems.get(slot);
    }

    /**
     * Checks if a slot is occupied.
     */
    public boolean isSlotEquipped(EquipmentSlot slot) {
        return equippedItems.containsKey(slot);
    }

    /**
     * Gets all equipped items.
     */
    public Collection<HeroEquipment> getAllEquippedItems() {
        // A live view of the map: later equips and unequips show through it, and removing through
        // it does not mark stats dirty.
        return equippedItems.values();
    }

    /**
     * Gets the total stats from all equipped items (including sockets and set bonuses).
     * Result is cached and only recalculated when items change.
     */
    public EquipmentStats getTotalStats() {
        // Gem changes inside an equipped item do not set this flag; callers must use
        // markStatsDirty.
        if (statsDirty) {
            recalculateStats();
        }
        // A copy is returned so callers cannot change the cached total.
        return cachedTotalStats.copy();
    }

    /**
     * Recalculates total stats from all equipped items.
     */
    private void recalculateStats() {
        cachedTotalStats = new EquipmentStats();

        // Add stats from all items (base + sockets)
        for (HeroEquipment item : equippedItems.values()) {
            cachedTotalStats.add(item.getTotalStats());
        }

        // Add set bonuses
        Map<String, Integer> setCounts = getSetItemCounts();
        for (Map.Entry<String, Integer> entry : setCounts.entrySet()) {
            String setId = entry.getKey();
            int piecesEquipped = entry.getValue();

            EquipmentSet set = EquipmentSet.getSet(setId);
            // Ids with no registered set give no bonus.
            if (set != null) {
                // Every counted set is passed here, including one-piece sets; which counts give a
                // bonus is up to EquipmentSet.
                EquipmentStats setBonus = set.getSetBonus(piecesEquipped);
                cachedTotalStats.add(setBonus);
            }
        }

        statsDirty = false;
    }

    /**
     * Gets a map of set IDs to number of equipped pieces from each set.
     */
    public Map<String, Integer> getSetItemCounts() {
        Map<String, Integer> counts = new HashMap<>();

        for (HeroEquipment item : equippedItems.values()) {
            if (item.isSetItem()) {
                String setId = item.getSetId();
                // Counts pieces per set id, e.g. two items of one set give 2.
                counts.put(setId, counts.getOrDefault(setId, 0) + 1);
            }
        }

        return counts;
    }

    /**
     * Gets a list of all active set bonuses with their thresholds.
     * Returns a list of SetBonusInfo objects.
     */
    public List<SetBonusInfo> getActiveSetBonuses() {
        List<SetBonusInfo> activeBonuses = new ArrayList<>();
        Map<String, Integer> setCounts = getSetItemCounts();

        for (Map.Entry<String, Integer> entry : setCounts.entrySet()) {
            String setId = entry.getKey();
            int piecesEquipped = entry.getValue();

            // Only include sets with at least 2 pieces equipped
            if (piecesEquipped >= 2) {
                EquipmentSet set = EquipmentSet.getSet(setId);
                if (set != null) {
                    activeBonuses.add(new SetBonusInfo(set, piecesEquipped));
                }
            }
        }

        return activeBonuses;
    }

    /**
     * Gets the number of equipped items.
     */
    public int getEquippedCount() {
        return equippedItems.size();
    }

    /**
     * Gets the number of empty slots.
     */
    public int getEmptySlotCount() {
        // Assumes every slot value can hold one item, e.g. 8 slots with 3 items gives 5.
        return EquipmentSlot.values().length - equippedItems.size();
    }

    /**
     * Clears all equipped items.
     */
    public void clearAll() {
        equippedItems.clear();
        statsDirty = true;
    }

    /**
     * Marks stats as dirty, forcing recalculation on next getTotalStats() call.
     * Useful when gems are modified without changing items.
     */
    public void markStatsDirty() {
        statsDirty = true;
    }

    /**
     * Saves equipment inventory to NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag itemList = new ListTag();

        for (Map.Entry<EquipmentSlot, HeroEquipment> entry : equippedItems.entrySet()) {
            CompoundTag itemTag = new CompoundTag();
            itemTag.putInt("Slot", entry.getKey().ordinal());
            itemTag.put("Item", entry.getValue().save());
            itemList.add(itemTag);
        }

        tag.put("EquippedItems", itemList);
        return tag;
    }

    /**
     * Loads equipment inventory from NBT.
     */
    public static HeroEquipmentInventory load(CompoundTag tag) {
        HeroEquipmentInventory inventory = new HeroEquipmentInventory();
        ListTag itemList = tag.getList("EquippedItems", 10);

        for (int i = 0; i < itemList.size(); i++) {
            CompoundTag itemTag = itemList.getCompound(i);
            // The map key comes from the saved Slot field, not from the item's own slot, and a
            // later entry for the same slot replaces an earlier one.
            EquipmentSlot slot = EquipmentSlot.values()[itemTag.getInt("Slot")];
            HeroEquipment item = HeroEquipment.load(itemTag.getCompound("Item"));
            inventory.equippedItems.put(slot, item);
        }

        // Items are put straight into the map, bypassing equipItem, so the flag is set by hand.
        inventory.statsDirty = true;
        return inventory;
    }

    /**
     * Information about an active set bonus.
     */
    public static class SetBonusInfo {
        private final EquipmentSet set;
        private final int piecesEquipped;

        public SetBonusInfo(EquipmentSet set, int piecesEquipped) {
            this.set = set;
            this.piecesEquipped = piecesEquipped;
        }

        public EquipmentSet getSet() {
            return set;
        }

        public int getPiecesEquipped() {
            return piecesEquipped;
        }

        /**
         * Gets all active bonus thresholds for this set.
         */
        public List<Integer> getActiveThresholds() {
            List<Integer> active = new ArrayList<>();
            for (int threshold : set.getBonusThresholds()) {
                if (piecesEquipped >= threshold) {
                    active.add(threshold);
                }
            }
            return active;
        }

        /**
         * Gets the next unlockable threshold, or null if all are unlocked.
         */
        public Integer getNextThreshold() {
            for (int threshold : set.getBonusThresholds()) {
                // Returns the first threshold still above the count, in the order the set lists
                // them.
                if (piecesEquipped < threshold) {
                    return threshold;
                }
            }
            return null;
        }

        /**
         * Gets the current total bonus.
         */
        public EquipmentStats getTotalBonus() {
            return set.getSetBonus(piecesEquipped);
        }
    }
}
