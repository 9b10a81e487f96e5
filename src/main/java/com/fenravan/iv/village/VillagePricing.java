package com.fenravan.iv.village;

import com.fenravan.iv.globalmarket.MarketReleaseDefaults;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Prices items for the village economy off the global market's reference
 * values ({@code MarketReleaseDefaults}).
 *
 * <ul>
 *   <li>{@link #buyPrice} starts at {@link #BASE_DISCOUNT} of the reference
 *       price, scaled by the item's {@link Urgency} factor.</li>
 *   <li>The result never exceeds the {@link #MAX_OF_REFERENCE} ceiling and is
 *       at least 1 for tradable items.</li>
 * </ul>
 */
public final class VillagePricing {

    /** Buy price before urgency, as a fraction of the reference price. */
    public static final double BASE_DISCOUNT = 0.55;

    /** Villages may pay at most this share of the reference price. */
    public static final double MAX_OF_REFERENCE = 0.95;

    private VillagePricing() {
    }

    /** How badly a village wants more of an item. */
    public enum Urgency {
        /** Below a quarter of target storage. */
        URGENT(1.0, 0xFFE5534B),
        /** Below three quarters of target storage. */
        NEEDED(0.8, 0xFFE0A030),
        /** Stocked, but still being consumed. */
        SATURATED(0.5, 0xFF6A8F4F),
        /** Not part of this village's demand at all. */
        UNWANTED(0.25, 0xFF6E6E6E);

        private final double factor;
        private final int color;

        Urgency(double factor, int color) {
            this.factor = factor;
            this.color = color;
        }

        /** Multiplier applied on top of {@link #BASE_DISCOUNT}. */
        public double factor() {
            return factor;
        }

        /** ARGB display color for the UI. */
        public int color() {
            return color;
        }
    }

    /**
     * Reference price from the global market, or 0 when the item is not a
     * tradable market entry.
     */
    public static long referencePrice(String itemId) {
        Item item = resolveItem(itemId);
        if (item == null) {
            return 0L;
        }
        MarketReleaseDefaults.Defaults defaults =
                MarketReleaseDefaults.forEntry("ITEM", itemId, item.getDefaultMaxStackSize());
        if (!defaults.tradeEnabled()) {
            return 0L;
        }
        // A negative reference becomes 0, which buyPrice treats as not tradable.
        return Math.max(0L, defaults.price());
    }

    public static long referencePrice(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0L;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return referencePrice(id.toString());
    }

    /** Urgency of one item from its current fill level. */
    public static Urgency urgency(VillageProfile village, String itemId) {
        if (village == null) {
            return Urgency.UNWANTED;
        }
        if (VillageDemand.find(village.demand(), itemId) == null) {
            return Urgency.UNWANTED;
        }
        // Below 0.25 is urgent and below 0.75 is needed. Anything higher, including overfull (1.0
        // and up), is saturated, so a demanded item never drops to the UNWANTED factor.
        float fill = village.fillRatio(itemId);
        if (fill < 0.25f) {
            return Urgency.URGENT;
        }
        if (fill < 0.75f) {
            return Urgency.NEEDED;
        }
        if (fill < 1.0f) {
            return Urgency.SATURATED;
        }
        return Urgency.SATURATED;
    }

    /**
     * Price the village pays per unit when the player sells to it. Returns 0
     * when there is no reference price - such items cannot be traded.
     */
    public static long buyPrice(VillageProfile village, String itemId) {
        long reference = referencePrice(itemId);
        if (reference <= 0L) {
            return 0L;
        }
        double factor = urgency(village, itemId).factor();
        // For a reference price of 100: urgent 55, needed 44, saturated 28 (from 27.5), unwanted
        // 14 (from 13.75).
        long price = Math.round(reference * BASE_DISCOUNT * factor);
        // With factors of at most 1.0 and a discount of 0.55, the price stays under this 0.95
        // ceiling; the ceiling only bites if those constants change.
        long ceiling = Math.max(1L, Math.round(reference * MAX_OF_REFERENCE));
        price = Math.min(price, ceiling);
        // A tradable item pays at least 1. A reference of 1 gives 0.14 when unwanted, which rounds
        // to 0 and is raised to 1.
        return Math.max(1L, price);
    }

    /** Total for a batch, using the same per-unit price for every unit. */
    public static long buyPrice(VillageProfile village, String itemId, int amount) {
        if (amount <= 0) {
            return 0L;
        }
        // A flat per-unit price times the amount, with no discount for larger batches.
        return buyPrice(village, itemId) * amount;
    }

    /** Sum of buy price times daily need over the village's whole demand. */
    public static long dailyDemandValue(VillageProfile village) {
        if (village == null) {
            return 0L;
        }
        long total = 0L;
        for (VillageDemand.Entry entry : village.demand()) {
            // Every demanded item counts at its current urgency price; untradable items add 0.
            total += buyPrice(village, entry.itemId()) * entry.perDay();
        }
        return total;
    }

    private static Item resolveItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        try {
            ResourceLocation id = ResourceLocation.tryParse(itemId);
            if (id == null) {
                return null;
            }
            Item item = BuiltInRegistries.ITEM.get(id);
            // Unknown ids come back as air, which is treated as no item.
            return item == Items.AIR ? null : item;
        } catch (Exception e) {
            return null;
        }
    }
}
