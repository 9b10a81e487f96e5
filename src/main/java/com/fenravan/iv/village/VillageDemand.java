package com.fenravan.iv.village;

import java.util.ArrayList;
import java.util.List;

/**
 * Derives what a village consumes from its intrinsic state - population and
 * growth tier - rather than from the items physically sitting in its chests.
 */
public final class VillageDemand {

    /** Days of consumption a village keeps in store. */
    public static final int STORAGE_DAYS = 5;

    /** A resident eats four units of food per day. */
    public static final int FOOD_PER_RESIDENT = 4;

    private VillageDemand() {
    }

    /** Where an item sits in the village economy. */
    public enum Category {
        /** Consumed every day - food. */
        FOOD,
        /** Needed for buildings or growth. */
        BUILD,
        /** Field material. */
        FIELD
    }

    /**
     * One demanded item.
     *
     * @param itemId  registry id
     * @param perDay  how many a village of the configured population needs daily
     * @param category rough economic role
     */
    public record Entry(String itemId, int perDay, Category category) {

        /** Target stock level: {@link #STORAGE_DAYS} days of consumption, at least one day. */
        public int storageCap() {
            // Five days of need: 10 per day gives a cap of 50.
            return Math.max(perDay, perDay * STORAGE_DAYS);
        }
    }

    /** Base resident count for a tier. */
    public static int basePopulation(int tier) {
        // Out-of-range tiers are clamped first. Each tier's base equals the previous tier's
        // populationCap.
        return switch (clampTier(tier)) {
            case 1 -> 4;
            case 2 -> 8;
            case 3 -> 16;
            case 4 -> 28;
            default -> 44;
        };
    }

    /** Resident count this tier grows toward before its next expansion. */
    public static int populationCap(int tier) {
        return switch (clampTier(tier)) {
            case 1 -> 8;
            case 2 -> 16;
            case 3 -> 28;
            case 4 -> 44;
            default -> 64;
        };
    }

    /** German name of a tier, used in logs. */
    public static String tierName(int tier) {
        return switch (clampTier(tier)) {
            case 1 -> "Weiler";
            case 2 -> "Dorf";
            case 3 -> "Grossdorf";
            case 4 -> "Marktflecken";
            default -> "Kleinstadt";
        };
    }

    public static int clampTier(int tier) {
        // Keeps tiers in 1..5, so 0 becomes 1 and 9 becomes 5.
        return Math.max(1, Math.min(5, tier));
    }

    /**
     * Builds the demand list for a village.
     *
     * <p>Food scales with population. Building materials and dirt scale with
     * tier. Carrots and iron appear from tier 3, glass from tier 4 and bricks
     * at tier 5.</p>
     */
    public static List<Entry> forVillage(int tier, int population) {
        int t = clampTier(tier);
        List<Entry> out = new ArrayList<>();

        // A population of zero or less counts as one resident, and the floor is 8. Three residents
        // give 12; one resident gives 8.
        int food = Math.max(FOOD_PER_RESIDENT * Math.max(1, population), 8);
        // Wheat and bread split 60/40 and each rounds up. Food 12 gives wheat 8 (from 7.2) and
        // bread 5 (from 4.8), so the sum can exceed food.
        out.add(new Entry("minecraft:wheat", (int) Math.ceil(food * 0.6), Category.FOOD));
        out.add(new Entry("minecraft:bread", (int) Math.ceil(food * 0.4), Category.FOOD));
        if (t >= 3) {
            // Carrots come on top of the 60/40 split, for example food 64 adds 16.
            out.add(new Entry("minecraft:carrot", (int) Math.ceil(food * 0.25), Category.FOOD));
        }

        int wood = switch (t) {
            case 1 -> 32;
            case 2 -> 64;
            case 3 -> 96;
            case 4 -> 128;
            default -> 192;
        };
        out.add(new Entry("minecraft:oak_log", wood, Category.BUILD));

        int stone = switch (t) {
            case 1 -> 16;
            case 2 -> 48;
            case 3 -> 96;
            case 4 -> 160;
            default -> 256;
        };
        out.add(new Entry("minecraft:cobblestone", stone, Category.BUILD));

        if (t >= 3) {
            // The default branch here means tier 5, since t is already within 3..5.
            int iron = switch (t) {
                case 3 -> 8;
                case 4 -> 24;
                default -> 48;
            };
            out.add(new Entry("minecraft:iron_ingot", iron, Category.BUILD));
        }
        if (t >= 4) {
            out.add(new Entry("minecraft:glass", t == 4 ? 32 : 64, Category.BUILD));
        }
        if (t >= 5) {
            out.add(new Entry("minecraft:bricks", 32, Category.BUILD));
        }

        int dirt = switch (t) {
            case 1 -> 16;
            case 2 -> 32;
            case 3 -> 48;
            case 4 -> 64;
            default -> 96;
        };
        out.add(new Entry("minecraft:dirt", dirt, Category.FIELD));

        return out;
    }

    /** Entry for one item, or null when the village does not want it. */
    public static Entry find(List<Entry> demand, String itemId) {
        // Linear scan; the first entry with a matching id wins. Returns null when none matches.
        for (Entry e : demand) {
            if (e.itemId().equals(itemId)) {
                return e;
            }
        }
        return null;
    }
}
