package com.fenravan.iv.world.entity.hero.equipment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Unequipped storage system for hero items, kept separate from equipped slots
 */
public class EquipmentStorage {
    // Map of item ID to equipment for easy lookup
    private final Map<UUID, HeroEquipment> unequippedItems = new HashMap<>();
    
    // Storage limits
    private static final int MAX_STORAGE_SIZE = 100;
    
    /**
     * Adds an item to storage
     */
    public boolean addItem(HeroEquipment item) {
        // The limit is checked before the put, so replacing an existing ID in a full storage is
        // refused even though the count would not grow.
        if (unequippedItems.size() >= MAX_STORAGE_SIZE) {
            return false;
        }
        unequippedItems.put(item.getItemId(), item);
        return true;
    }
    
    /**
     * Removes an item from storage
     */
    public HeroEquipment removeItem(UUID itemId) {
        return unequippedItems.remove(itemId);
    }
    
    /**
     * Gets an item from storage by ID
     */
    public HeroEquipment getItem(UUID itemId) {
        return unequippedItems.get(itemId);
    }
    
    /**
     * Checks if an item exists in storage
     */
    public boolean hasItem(UUID itemId) {
        return unequippedItems.containsKey(itemId);
    }
    
    /**
     * Gets all unequipped items
     */
    public Collection<HeroEquipment> getAllItems() {
        // This is a live view of the map, not a copy; changes to storage show through it, and
        // removing from it removes stored items.
        return unequippedItems.values();
    }
    
    /**
     * Gets items of a specific slot type
     */
    public List<HeroEquipment> getItemsBySlot(EquipmentSlot slot) {
        List<HeroEquipment> items = new ArrayList<>();
        for (HeroEquipment item : unequippedItems.values()) {
            if (item.getSlot() == slot) {
                items.add(item);
            }
        }
        return items;
    }
    
    /**
     * Gets items of a specific rarity
     */
    public List<HeroEquipment> getItemsByRarity(EquipmentRarity rarity) {
        List<HeroEquipment> items = new ArrayList<>();
        for (HeroEquipment item : unequippedItems.values()) {
            if (item.getRarity() == rarity) {
                items.add(item);
            }
        }
        return items;
    }
    
    /**
     * Gets the total number of items in storage
     */
    public int getItemCount() {
        return unequippedItems.size();
    }
    
    /**
     * Checks if storage is full
     */
    public boolean isFull() {
        return unequippedItems.size() >= MAX_STORAGE_SIZE;
    }
    
    /**
     * Clears all items from storage
     */
    public void clear() {
        unequippedItems.clear();
    }
    
    /**
     * Save storage to NBT
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag itemList = new ListTag();
        
        for (HeroEquipment item : unequippedItems.values()) {
            itemList.add(item.save());
        }
        
        tag.put("Items", itemList);
        return tag;
    }
    
    /**
     * Load storage from NBT
     */
    public static EquipmentStorage load(CompoundTag tag) {
        EquipmentStorage storage = new EquipmentStorage();
        // Type 10 is the compound tag id, so list entries of any other type are skipped.
        ListTag itemList = tag.getList("Items", 10);
        
        for (int i = 0; i < itemList.size(); i++) {
            HeroEquipment item = HeroEquipment.load(itemList.getCompound(i));
            // Loading bypasses addItem, so the 100-item limit is not applied and a saved list
            // larger than it loads in full; duplicate IDs keep only the last entry.
            storage.unequippedItems.put(item.getItemId(), item);
        }
        
        return storage;
    }
}
