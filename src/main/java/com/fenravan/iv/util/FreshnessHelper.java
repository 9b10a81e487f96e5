package com.fenravan.iv.util;

import com.fenravan.iv.world.item.FrozenFoodItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Utility class for managing food freshness in storage.
 * Handles perishable items that expire over time.
 */
public final class FreshnessHelper {

    private FreshnessHelper() {
        // Utility class
    }

    /**
     * Default freshness duration for food items (24000 ticks = 1 Minecraft day).
     */
    public static final int DEFAULT_FOOD_FRESHNESS = 24000;

    /**
     * Food item freshness values (in ticks). Higher = lasts longer.
     * Items not in this map use DEFAULT_FOOD_FRESHNESS.
     */
    private static final Map<Item, Long> FOOD_FRESHNESS_VALUES = new HashMap<>();

    static {
        // Cooked/processed foods last longer
        FOOD_FRESHNESS_VALUES.put(Items.BREAD, 48000L);           // 2 days
        FOOD_FRESHNESS_VALUES.put(Items.COOKED_BEEF, 72000L);     // 3 days
        FOOD_FRESHNESS_VALUES.put(Items.COOKED_PORKCHOP, 72000L);
        FOOD_FRESHNESS_VALUES.put(Items.COOKED_CHICKEN, 72000L);
        FOOD_FRESHNESS_VALUES.put(Items.COOKED_MUTTON, 72000L);
        FOOD_FRESHNESS_VALUES.put(Items.COOKED_RABBIT, 72000L);
        FOOD_FRESHNESS_VALUES.put(Items.COOKED_COD, 48000L);      // 2 days
        FOOD_FRESHNESS_VALUES.put(Items.COOKED_SALMON, 48000L);
        FOOD_FRESHNESS_VALUES.put(Items.BAKED_POTATO, 48000L);
        
        // Fruits last a while
        FOOD_FRESHNESS_VALUES.put(Items.APPLE, 96000L);           // 4 days
        FOOD_FRESHNESS_VALUES.put(Items.MELON_SLICE, 24000L);     // 1 day
        FOOD_FRESHNESS_VALUES.put(Items.SWEET_BERRIES, 48000L);   // 2 days
        FOOD_FRESHNESS_VALUES.put(Items.GLOW_BERRIES, 48000L);
        
        // Vegetables last longer
        FOOD_FRESHNESS_VALUES.put(Items.CARROT, 96000L);          // 4 days
        FOOD_FRESHNESS_VALUES.put(Items.GOLDEN_CARROT, 192000L);  // 8 days!
        
        // Golden apples last longest; enchanted ones never spoil
        FOOD_FRESHNESS_VALUES.put(Items.GOLDEN_APPLE, 384000L);   // 16 days
        // Long.MAX_VALUE means the item never spoils: getFreshness returns it and
        // decrementFreshness leaves it untouched.
        FOOD_FRESHNESS_VALUES.put(Items.ENCHANTED_GOLDEN_APPLE, Long.MAX_VALUE);
        
        // Raw meats spoil faster
        FOOD_FRESHNESS_VALUES.put(Items.BEEF, 24000L);
        FOOD_FRESHNESS_VALUES.put(Items.PORKCHOP, 24000L);
        FOOD_FRESHNESS_VALUES.put(Items.CHICKEN, 24000L);
        FOOD_FRESHNESS_VALUES.put(Items.MUTTON, 24000L);
        FOOD_FRESHNESS_VALUES.put(Items.RABBIT, 24000L);
        FOOD_FRESHNESS_VALUES.put(Items.COD, 12000L);             // 12 hours
        FOOD_FRESHNESS_VALUES.put(Items.SALMON, 12000L);
        FOOD_FRESHNESS_VALUES.put(Items.TROPICAL_FISH, 12000L);
        FOOD_FRESHNESS_VALUES.put(Items.PUFFERFISH, 12000L);
        FOOD_FRESHNESS_VALUES.put(Items.POTATO, 72000L);
        
        // Baked goods
        FOOD_FRESHNESS_VALUES.put(Items.COOKIE, 48000L);          // 2 days
        FOOD_FRESHNESS_VALUES.put(Items.PUMPKIN_PIE, 48000L);
        FOOD_FRESHNESS_VALUES.put(Items.CAKE, 24000L);            // 1 day (perishable)
        
        // Soups and stews
        FOOD_FRESHNESS_VALUES.put(Items.BEETROOT, 72000L);        // 3 days
        FOOD_FRESHNESS_VALUES.put(Items.BEETROOT_SOUP, 12000L);   // 12 hours
        FOOD_FRESHNESS_VALUES.put(Items.MUSHROOM_STEW, 12000L);
        FOOD_FRESHNESS_VALUES.put(Items.RABBIT_STEW, 12000L);
        FOOD_FRESHNESS_VALUES.put(Items.SUSPICIOUS_STEW, 6000L);  // 6 hours
        
        // Other foods
        FOOD_FRESHNESS_VALUES.put(Items.MILK_BUCKET, 48000L);
        FOOD_FRESHNESS_VALUES.put(Items.HONEY_BOTTLE, 192000L);   // 8 days
        FOOD_FRESHNESS_VALUES.put(Items.DRIED_KELP, 192000L);     // 8 days (preserved)
        
        // Spoiled/bad foods expire fast
        FOOD_FRESHNESS_VALUES.put(Items.ROTTEN_FLESH, 1L);        // Already rotten
        FOOD_FRESHNESS_VALUES.put(Items.SPIDER_EYE, 24000L);      // 1 day
        FOOD_FRESHNESS_VALUES.put(Items.POISONOUS_POTATO, 24000L);
        
        // Water bucket
        FOOD_FRESHNESS_VALUES.put(Items.WATER_BUCKET, 240000L);   // 10 days
    }

    /**
     * NBT keys for freshness data
     */
    private static final String FRESHNESS_KEY = "iv_freshness";      // Current freshness (ticks remaining)
    private static final String MAX_FRESHNESS_KEY = "iv_max_freshness"; // Max freshness for this item type

    /**
     * Check if an item is perishable (food or water).
     */
    public static boolean isPerishable(ItemStack stack) {
        // Order of checks: map entries are perishable first, so a frozen item listed there would
        // still spoil.
        if (stack.isEmpty()) return false;
        
        Item item = stack.getItem();
        
        // Explicitly in our freshness map
        if (FOOD_FRESHNESS_VALUES.containsKey(item)) {
            return true;
        }
        
        // Frozen items don't spoil (they're already preserved)
        if (item instanceof com.fenravan.iv.world.item.FrozenFoodItem) {
            return false;
        }
        
        // Check vanilla food properties - if it gives hunger, it can spoil
        if (item.getFoodProperties(stack, null) != null) {
            return true;
        }
        
        // Water can also spoil
        if (item == Items.WATER_BUCKET) {
            return true;
        }
        
        return false;
    }

    /**
     * Get the default freshness duration for an item type.
     */
    public static long getBaseFreshness(ItemStack stack) {
        Item item = stack.getItem();
        // Items outside the map fall back to one day, e.g. a food with hunger but no entry gets
        // 24000 ticks.
        return FOOD_FRESHNESS_VALUES.getOrDefault(item, (long) DEFAULT_FOOD_FRESHNESS);
    }

    /**
     * Get the current freshness of an item stack.
     * Returns Long.MAX_VALUE for non-perishable items.
     */
    public static long getFreshness(ItemStack stack) {
        if (stack.isEmpty() || !isPerishable(stack)) {
            return Long.MAX_VALUE;
        }
        
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            // No freshness data yet, treat as base value
            return getBaseFreshness(stack);
        }
        
        // Reads work on a copy; only setFreshness writes the stack's custom data back.
        CompoundTag tag = customData.copyTag();
        if (!tag.contains(FRESHNESS_KEY)) {
            return getBaseFreshness(stack);
        }
        
        return tag.getLong(FRESHNESS_KEY);
    }

    /**
     * Get the maximum freshness for this item type.
     */
    public static long getMaxFreshness(ItemStack stack) {
        if (stack.isEmpty() || !isPerishable(stack)) {
            return Long.MAX_VALUE;
        }
        
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return getBaseFreshness(stack);
        }
        
        CompoundTag tag = customData.copyTag();
        if (!tag.contains(MAX_FRESHNESS_KEY)) {
            return getBaseFreshness(stack);
        }
        
        return tag.getLong(MAX_FRESHNESS_KEY);
    }

    /**
     * Set the freshness for an item stack.
     */
    public static void setFreshness(ItemStack stack, long freshness, long maxFreshness) {
        if (stack.isEmpty() || !isPerishable(stack)) {
            return;
        }
        
        // Other custom data on the stack is kept; only the two freshness keys are replaced.
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        
        tag.putLong(FRESHNESS_KEY, freshness);
        tag.putLong(MAX_FRESHNESS_KEY, maxFreshness);
        
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Initialize freshness for a newly created food item.
     * Call this when adding food to storage for the first time.
     */
    public static void initializeFreshness(ItemStack stack) {
        if (stack.isEmpty() || !isPerishable(stack)) {
            return;
        }
        
        // Check if already initialized
        if (hasFreshnessData(stack)) {
            return;
        }
        
        long maxFreshness = getBaseFreshness(stack);
        setFreshness(stack, maxFreshness, maxFreshness);
    }

    /**
     * Check if an item stack has freshness data initialized.
     */
    public static boolean hasFreshnessData(ItemStack stack) {
        if (stack.isEmpty()) return false;
        
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return false;
        
        CompoundTag tag = customData.copyTag();
        return tag.contains(FRESHNESS_KEY);
    }

    /**
     * Get the freshness as a percentage (0.0 to 1.0).
     * Returns 1.0 for non-perishable items.
     */
    public static float getFreshnessPercent(ItemStack stack) {
        if (stack.isEmpty() || !isPerishable(stack)) {
            return 1.0f;
        }
        
        long freshness = getFreshness(stack);
        long maxFreshness = getMaxFreshness(stack);
        
        // Guards against dividing by zero and against never-spoil items. Example: 12000 left of
        // 48000 gives 0.25.
        if (freshness == Long.MAX_VALUE || maxFreshness <= 0) {
            return 1.0f;
        }
        
        return (float) freshness / (float) maxFreshness;
    }

    /**
     * Decrement freshness by one tick for an item.
     * Call this from the storage tick method.
     */
    public static void decrementFreshness(ItemStack stack) {
        if (stack.isEmpty() || !isPerishable(stack)) {
            return;
        }
        
        // Each call rewrites the stack's custom data, so calling this every tick for many stacks
        // creates a new component each tick.
        long freshness = getFreshness(stack);
        if (freshness == Long.MAX_VALUE) {
            return; // Never spoils, don't modify
        }
        
        long maxFreshness = getMaxFreshness(stack);
        // Clamped at zero, so an expired item stays at 0 instead of going negative.
        freshness = Math.max(0, freshness - 1);
        
        setFreshness(stack, freshness, maxFreshness);
    }

    /**
     * Check if an item has expired (freshness = 0).
     */
    public static boolean isExpired(ItemStack stack) {
        if (stack.isEmpty() || !isPerishable(stack)) {
            return false;
        }
        
        // Stacks never initialized report their base value, so they count as fresh until
        // decremented.
        return getFreshness(stack) <= 0;
    }

    /**
     * Check if an item is a frozen variant (doesn't expire).
     */
    public static boolean isFrozenItem(ItemStack stack) {
        return stack.getItem() instanceof com.fenravan.iv.world.item.FrozenFoodItem;
    }

    /**
     * Get the freshness color for UI display.
     * Green when fresh (>60%), Yellow when medium (30-60%), Red when low (<30%).
     * 
     * @param freshnessPercent the freshness as a 0.0-1.0 percentage
     * @return ARGB color value
     */
    public static int getFreshnessColor(float freshnessPercent) {
        // Boundaries are exclusive: exactly 0.6 is yellow and exactly 0.3 is red.
        if (freshnessPercent > 0.6f) {
            // Fresh - Green
            return 0xFF00FF00;
        } else if (freshnessPercent > 0.3f) {
            // Medium - Yellow
            return 0xFFFFFF00;
        } else {
            // Low/about to spoil - Red
            return 0xFFFF0000;
        }
    }

    /**
     * Get the freshness value map.
     * @return the backing map of freshness values
     */
    public static Map<Item, Long> getFreshnessValues() {
        // Returns the live map, so changes made by callers affect every later lookup.
        return FOOD_FRESHNESS_VALUES;
    }
}
