package com.fenravan.iv.world.entity.hero.equipment;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Gem inventory holding counts of gems by type and tier
 */
public class GemInventory {
    // Map of gem type to per-tier counts
    private final Map<GemType, int[]> gems = new EnumMap<>(GemType.class);
    
    // Highest gem tier
    private static final int MAX_TIER = 5;
    
    public GemInventory() {
        // Initialize all gem types with zero counts
        for (GemType type : GemType.values()) {
            // Array indexed by tier (0 = unused, 1-5 = tiers)
            gems.put(type, new int[MAX_TIER + 1]);
        }
    }
    
    /**
     * Adds gems to the inventory
     */
    public void addGem(GemType type, int tier, int count) {
        // Out-of-range tiers are ignored silently. Count is not checked, so a negative count
        // lowers the stored total.
        if (tier < 1 || tier > MAX_TIER) {
            return;
        }
        
        int[] tiers = gems.get(type);
        tiers[tier] += count;
    }
    
    /**
     * Removes gems from the inventory
     */
    public boolean removeGem(GemType type, int tier, int count) {
        if (tier < 1 || tier > MAX_TIER) {
            return false;
        }
        
        int[] tiers = gems.get(type);
        // The check fails only if the stock is lower than count; a zero count always succeeds, and
        // a negative count raises the stock.
        if (tiers[tier] < count) {
            return false;
        }
        
        tiers[tier] -= count;
        return true;
    }
    
    /**
     * Checks if a gem exists in the inventory
     */
    public boolean hasGem(GemType type, int tier) {
        return getGemCount(type, tier) > 0;
    }
    
    /**
     * Gets the count of a specific gem
     */
    public int getGemCount(GemType type, int tier) {
        if (tier < 1 || tier > MAX_TIER) {
            return 0;
        }
        return gems.get(type)[tier];
    }
    
    /**
     * Gets the total count of a gem type across all tiers
     */
    public int getTotalGemCount(GemType type) {
        int total = 0;
        int[] tiers = gems.get(type);
        for (int i = 1; i <= MAX_TIER; i++) {
            total += tiers[i];
        }
        return total;
    }
    
    /**
     * Gets the total count of all gems in inventory
     */
    public int getTotalGemCount() {
        int total = 0;
        for (GemType type : GemType.values()) {
            total += getTotalGemCount(type);
        }
        return total;
    }
    
    /**
     * Clears all gems from inventory
     */
    public void clear() {
        for (GemType type : GemType.values()) {
            int[] tiers = gems.get(type);
            for (int i = 0; i <= MAX_TIER; i++) {
                tiers[i] = 0;
            }
        }
    }
    
    /**
     * Gets all gems in inventory
     */
    public Map<GemType, int[]> getAllGems() {
        // Returns the internal map and its arrays themselves, so callers can change counts
        // directly and skip the tier checks.
        return gems;
    }
    
    /**
     * Save inventory to NBT
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        
        for (GemType type : GemType.values()) {
            int[] tiers = gems.get(type);
            boolean hasGems = false;
            
            // Check if this gem type has any gems
            for (int i = 1; i <= MAX_TIER; i++) {
                // Only positive counts are saved, so a type whose counts are all zero or negative
                // leaves no entry in the tag.
                if (tiers[i] > 0) {
                    hasGems = true;
                    break;
                }
            }
            
            if (hasGems) {
                CompoundTag gemTag = new CompoundTag();
                for (int tier = 1; tier <= MAX_TIER; tier++) {
                    if (tiers[tier] > 0) {
                        gemTag.putInt("Tier" + tier, tiers[tier]);
                    }
                }
                // The enum name is the key, so renaming a GemType constant loses that gem's saved
                // counts on load.
                tag.put(type.name(), gemTag);
            }
        }
        
        return tag;
    }
    
    /**
     * Load inventory from NBT
     */
    public static GemInventory load(CompoundTag tag) {
        GemInventory inventory = new GemInventory();
        
        for (GemType type : GemType.values()) {
            // Types and tiers absent from the tag stay at zero from the constructor; unknown keys
            // in the tag are ignored.
            if (tag.contains(type.name())) {
                CompoundTag gemTag = tag.getCompound(type.name());
                int[] tiers = inventory.gems.get(type);
                
                for (int tier = 1; tier <= MAX_TIER; tier++) {
                    String key = "Tier" + tier;
                    if (gemTag.contains(key)) {
                        tiers[tier] = gemTag.getInt(key);
                    }
                }
            }
        }
        
        return inventory;
    }
}
