/*
 * Builds default market settings for an item or block id: seeded price and stock plus the price
 * bounds, trade limits, buy and sell prices, spread and impact derived from them. The static
 * initializer fills two tables, one keyed by the full namespaced id and one by the path after the
 * colon, before any public method can run. forEntry normalizes the id, checks the blocked list,
 * then resolves price, stock and category by exact id, then path, then substring rules, and
 * buildDefaults derives the remaining fields from price, stock and stack size. adjustedForPrice
 * takes the same route but uses a caller's price that is never below the seeded one.
 */
package com.fenravan.iv.globalmarket;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Release defaults for the global market.
 */
public final class MarketReleaseDefaults {
    public static final String VERSION = "release-2026-06-02-v317-explosives-economy";

    /**
     * Shared by the five base wood shapes (log, wood, both stripped forms, planks) of every
     * species passed to seedWood.
     */
    private static final long COMMON_WOOD_STOCK = 99_000_000L;
    private static final long COMMON_STONE_STOCK = 90_000_000L;

    /**
     * Keyed by the cleaned full id and consulted before BY_PATH, so an exact-id entry overrides a
     * path entry with the same path. Only putId writes here.
     */
    private static final Map<String, Entry> BY_ID = new HashMap<>();
    /**
     * Keyed by the path alone, so a seeded path matches in any namespace: "minecraft:tnt" and
     * "othermod:tnt" both resolve to the "tnt" entry. A later putPath with the same key replaces
     * the earlier one.
     */
    private static final Map<String, Entry> BY_PATH = new HashMap<>();

    private record Entry(long price, long stock, String category) {}
    /**
     * A blocked entry comes back with every number zero and all three enabled flags false, and
     * only the category is filled.
     */
    public record Defaults(long price, long stock, long minPrice, long maxPrice, long marketStockMin, long marketStockMax,
                           long buyLimit, long sellLimit, long buyPrice, long sellPrice, int spreadPercent, double impact,
                           boolean priceEnabled, boolean tradeEnabled, boolean stockEnabled, String category) {}

    static {
        // Each call here only writes table entries, so these calls must finish before any lookup;
        // the class initializer guarantees that.
        seedWood("oak");
        seedWood("spruce");
        seedWood("birch");
        seedWood("jungle");
        seedWood("acacia");
        seedWood("dark_oak");
        seedWood("mangrove");
        seedWood("cherry");

        seedStem("crimson");
        seedStem("warped");

        seedStone();
        seedResources();
        seedFoodAndMobDrops();
        seedCombatAndTools();
        seedModSpecific();
    }

    private MarketReleaseDefaults() {}

    /**
     * The type is only ever compared case-insensitively with "BLOCK". For "minecraft:oak_log" the
     * path is "oak_log", found in BY_PATH with price 10 and stock 99,000,000.
     */
    public static Defaults forEntry(String type, String id, int maxStackSize) {
        String clean = clean(id);
        String path = path(clean);

        boolean blocked = isBlockedFromTrading(clean, path);
        // Computed before the blocked check so that blocked entries still carry a category,
        // "NOT_MARKETABLE" unless a table entry supplies one.
        String category = categoryFor(type, clean, path);

        if (blocked) {
            return new Defaults(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0, 0.0D,
                    false, false, false, category);
        }

        // Price must come first because stockFor falls back to price tiers when no table or
        // keyword rule applies.
        long price = priceFor(type, clean, path, maxStackSize);
        long stock = stockFor(type, clean, path, price, maxStackSize);
        return buildDefaults(type, clean, path, maxStackSize, price, stock, category);
    }

    /**
     * Blocked ids fall through to forEntry, so they keep their zeroed settings whatever price is
     * requested.
     */
    public static Defaults adjustedForPrice(String type, String id, int maxStackSize, long currentPrice) {
        String clean = clean(id);
        String path = path(clean);
        if (isBlockedFromTrading(clean, path)) return forEntry(type, id, maxStackSize);

        // The requested price never drops below the seeded default price.
        long seedPrice = priceFor(type, clean, path, maxStackSize);
        // Example: seeded iron_ingot is 120, so a current price of 90 yields 120 and 300 yields
        // 300. A zero or negative current price is first clamped to 1.
        long effectivePrice = Math.max(1L, Math.max(Math.max(1L, currentPrice), seedPrice));

        String category = categoryFor(type, clean, path);
        // Seeded paths keep their table stock. For unseeded ids the stock tiers use the raised
        // price, so a higher price can move the entry into a smaller stock tier.
        long stock = stockFor(type, clean, path, effectivePrice, maxStackSize);
        return buildDefaults(type, clean, path, maxStackSize, effectivePrice, stock, category);
    }

    /**
     * Worked example, oak_log with price 10, stock 99,000,000 and stack size 64. The floor price
     * is round(3.5) = 4 and the ceiling is 60. The buy limit is max(10,000, 65,536) = 65,536 and
     * the sell limit is 131,072. Stock runs from 9,900,000 to 396,000,000. Impact is 0.006 and
     * spread is 12%, so buy is 10 and sell is round(8.8) = 9.
     */
    private static Defaults buildDefaults(String type, String id, String path, int maxStackSize, long price, long stock, String category) {
        long minPrice = minPriceFor(price, stock);
        long maxPrice = maxPriceFor(price, stock);
        long buyLimit = buyLimitFor(stock, maxStackSize);
        // The sell limit is twice the buy limit, capped at stock but never below the buy limit.
        long sellLimit = Math.max(buyLimit, Math.min(stock, buyLimit * 2L));
        long stockMin = Math.max(1L, stock / 10L);
        // The market may hold up to four times the seeded stock. The cap is 2,000,000,000, but the
        // result is never below the seeded stock.
        long stockMax = Math.max(stock, Math.min(2_000_000_000L, stock * 4L));
        double impact = impactFor(price, stock);
        int spread = spreadPercentFor(price, stock);
        long buy = Math.max(1L, price);
        // The sell price sits spread percent below the buy price and is at least 1.
        long sell = Math.max(1L, Math.round(buy * (100.0D - spread) / 100.0D));

        return new Defaults(price, stock, minPrice, maxPrice, stockMin, stockMax, buyLimit, sellLimit,
                buy, sell, spread, impact, true, true, true, category);
    }

    public static boolean isBlockedFromTrading(String id) {
        String clean = clean(id);
        return isBlockedFromTrading(clean, path(clean));
    }

    private static boolean isBlockedFromTrading(String clean, String path) {
        // The mod's architecture tool returns false here, before the placer, spawn-egg and
        // fixed-id rules.
        if ("intelligentvillagers:architecture_tool".equals(clean)) return false;

        // Placer-only blocks are not listed by default.
        if (path.endsWith("_placer") || path.contains("_placer_")) return true;

        // Keep creative/admin/dev/spawn-item entries out by default.
        if (path.endsWith("_spawn_egg")) return true;
        // Compared against the whole cleaned id, so these entries block only the minecraft
        // namespace.
        return switch (clean) {
            case "minecraft:air", "minecraft:cave_air", "minecraft:void_air",
                 "minecraft:bedrock", "minecraft:barrier", "minecraft:command_block",
                 "minecraft:chain_command_block", "minecraft:repeating_command_block",
                 "minecraft:structure_block", "minecraft:structure_void",
                 "minecraft:jigsaw", "minecraft:debug_stick", "minecraft:knowledge_book",
                 "minecraft:light", "minecraft:spawner", "minecraft:trial_spawner",
                 "minecraft:end_portal_frame" -> true;
            default -> false;
        };
    }


    /**
     * Resolution order: exact id, path table, equipment of a priced material, material units with
     * shape multipliers, keyword prices, equipment of any material, building keywords, and finally
     * a type and stack-size fallback. The first rule that matches wins.
     */
    private static long priceFor(String type, String clean, String path, int maxStackSize) {
        Entry exact = BY_ID.get(clean);
        if (exact != null) return exact.price();
        Entry byPath = BY_PATH.get(path);
        if (byPath != null) return byPath.price();

        // Equipment of a priced material is checked before the bare material unit.
        boolean pricedMaterial = path.contains("netherite") || path.contains("diamond") || path.contains("emerald")
                || path.contains("iron") || path.contains("gold");
        Long gear = pricedMaterial ? gearPrice(path) : null;
        if (gear != null) return gear;

        Long material = resourceUnitPrice(path);
        // Unseeded shapes scale the unit price. "waxed_copper_block" gives 80 × 9 = 720.
        // "nether_copper_ore" gives round(80 × 1.9) = 152, and a deepslate_ variant uses 2.3. A
        // raw_ prefix gives 82% of the unit.
        if (material != null) {
            if (path.endsWith("_block")) return material * 9L;
            if (path.endsWith("_ore")) return Math.round(material * (path.startsWith("deepslate_") ? 2.3D : 1.9D));
            if (path.startsWith("raw_")) return Math.round(material * 0.82D);
            return material;
        }

        if (path.contains("diamond")) return 1_200L;
        if (path.contains("emerald")) return 650L;
        if (path.contains("netherite")) return 18_000L;
        if (path.contains("iron")) return 120L;
        if (path.contains("gold")) return 220L;
        if (path.contains("copper")) return 80L;
        if (path.contains("coal")) return 60L;
        if (path.contains("redstone")) return 180L;
        if (path.contains("gunpowder")) return 420L;
        if (path.equals("tnt") || path.endsWith("_tnt")) return 2_600L;
        if (path.contains("fire_charge")) return 2_500L;
        if (path.contains("firework_rocket")) return 900L;
        if (path.contains("lapis")) return 90L;
        if (path.contains("quartz")) return 100L;
        // Keyword prices for unseeded vehicle and heavy-weapon paths, e.g. "mini_helicopter" gets
        // 8,000,000.
        if (path.contains("broodcarrier") || path.contains("moth_dragon")) return 20_000_000L;
        if (path.contains("wasphunter") || path.contains("helicopter")) return 8_000_000L;
        if (path.contains("ghast") || path.contains("missile")) return 1_000_000L;
        if (path.contains("tank") || path.contains("ender_pearl_cannon")) return 4_000_000L;
        if (path.contains("vehicle") || path.contains("airbus")) return 1_500_000L;
        // This catches equipment of other materials, where equipmentPrice starts its unit at the
        // minimum. "chainmail_chestplate" gives 380 × 6.5 = 2,470. "stone_sword" gives round(14 ×
        // 2.2) = 31, which is raised to the 220 minimum.
        gear = gearPrice(path);
        if (gear != null) return gear;
        if (path.contains("glass")) return 28L;
        if (path.contains("brick")) return 34L;
        if (path.contains("concrete")) return 24L;
        if (path.contains("terracotta")) return 28L;
        if (path.contains("wool")) return 22L;
        if (path.contains("carpet")) return 8L;
        if (path.contains("leaves")) return 6L;
        if (path.contains("flower") || path.contains("sapling") || path.contains("seed")) return 6L;
        if (path.contains("food") || path.contains("bread") || path.contains("meat")) return 30L;
        if (path.contains("book")) return 45L;
        if (path.contains("map")) return 70L;

        // Last resort: 24 for blocks, otherwise 180 for items that stack to 1 or less and 35 for
        // others. The 25 floor is below both values.
        if ("BLOCK".equalsIgnoreCase(type)) return 24L;
        return Math.max(25L, maxStackSize <= 1 ? 180L : 35L);
    }

    /**
     * The table and keyword rules mirror priceFor. Otherwise stock falls as price rises, e.g.
     * iron_sword at 264 lands in the 500,000 tier. Unmatched low-priced entries get 20,000,000 for
     * blocks, 25,000 for unstackable items and 5,000,000 for others.
     */
    private static long stockFor(String type, String clean, String path, long price, int maxStackSize) {
        Entry exact = BY_ID.get(clean);
        if (exact != null) return exact.stock();
        Entry byPath = BY_PATH.get(path);
        if (byPath != null) return byPath.stock();

        if (path.contains("diamond")) return 100_000L;
        if (path.contains("emerald")) return 80_000L;
        if (path.contains("netherite") || path.contains("ancient_debris")) return 1_000L;
        if (path.contains("ender_pearl")) return 10_000L;
        if (path.contains("broodcarrier") || path.contains("moth_dragon")) return 25L;
        if (path.contains("wasphunter") || path.contains("helicopter")) return 80L;
        if (path.contains("ghast") || path.contains("missile")) return 120L;
        if (path.contains("tank") || path.contains("ender_pearl_cannon")) return 120L;
        if (path.contains("vehicle") || path.contains("airbus")) return 300L;
        if (price >= 100_000L) return 500L;
        if (price >= 25_000L) return 2_500L;
        if (price >= 5_000L) return 10_000L;
        if (price >= 1_000L) return 50_000L;
        if (price >= 250L) return 500_000L;
        if (price >= 100L) return 2_000_000L;

        if ("BLOCK".equalsIgnoreCase(type)) return 20_000_000L;
        return maxStackSize <= 1 ? 25_000L : 5_000_000L;
    }


    /**
     * Cheap, plentiful entries (price under 10,000 and stock over 10,000) may fall to 35% of
     * price, others only to 55%. netherite_block at 162,000 floors at 89,100.
     */
    private static long minPriceFor(long price, long stock) {
        if (price <= 0L) return 0L;
        double multiplier = price < 10_000L && stock > 10_000L ? 0.35D : 0.55D;
        return Math.max(1L, Math.round(price * multiplier));
    }

    /**
     * The same split gives a ceiling of 6× or 10×, at least price + 1. netherite_block reaches
     * 1,620,000.
     */
    private static long maxPriceFor(long price, long stock) {
        if (price <= 0L) return 0L;
        double multiplier = price < 10_000L && stock > 10_000L ? 6.0D : 10.0D;
        return Math.max(price + 1L, Math.round(price * multiplier));
    }

    /**
     * Tiers are by stock and scale with stack size, which is treated as 1 when zero or negative.
     * Stock 100,000 at stack 64 gives max(256, 2,048) = 2,048. Below 1,000 stock the limit is 5%,
     * e.g. 111 gives 5 and 12 gives 1.
     */
    private static long buyLimitFor(long stock, int maxStackSize) {
        if (stock <= 0L) return 0L;
        long stackFactor = Math.max(1L, maxStackSize);
        if (stock >= 50_000_000L) return Math.max(10_000L, stackFactor * 1_024L);
        if (stock >= 5_000_000L) return Math.max(2_000L, stackFactor * 256L);
        if (stock >= 1_000_000L) return Math.max(1_000L, stackFactor * 128L);
        if (stock >= 100_000L) return Math.max(256L, stackFactor * 32L);
        if (stock >= 10_000L) return Math.max(64L, stackFactor * 8L);
        if (stock >= 1_000L) return Math.max(16L, stackFactor * 2L);
        return Math.max(1L, stock / 20L);
    }

    /**
     * The first matching tier wins, so expensive or scarce entries move more per trade. Diamond
     * (1,200, stock 100,000) falls through to the stock ≤ 100,000 tier and gets 0.024.
     */
    private static double impactFor(long price, long stock) {
        if (price <= 0L || stock <= 0L) return 0.0D;
        if (price >= 100_000L || stock <= 1_000L) return 0.05D;
        if (price >= 25_000L || stock <= 10_000L) return 0.035D;
        if (price >= 5_000L || stock <= 100_000L) return 0.024D;
        if (stock >= 10_000_000L) return 0.006D;
        return 0.012D;
    }

    /**
     * Diamond (1,200, stock 100,000) misses every tier and gets 12%. netherite_block (162,000)
     * gets 18%.
     */
    private static int spreadPercentFor(long price, long stock) {
        if (price <= 0L || stock <= 0L) return 0;
        if (price >= 1_000_000L || stock <= 500L) return 20;
        if (price >= 100_000L || stock <= 5_000L) return 18;
        if (price >= 10_000L || stock <= 50_000L) return 15;
        return 12;
    }

    /**
     * Materials are tested in order, so a path naming both netherite and diamond uses netherite.
     * When no material matches, the unit equals the minimum, giving minimum × units.
     */
    private static long equipmentPrice(String path, double materialUnits, long minimum) {
        long unit = minimum;
        if (path.contains("netherite")) unit = 18_000L;
        else if (path.contains("diamond")) unit = 1_200L;
        else if (path.contains("emerald")) unit = 650L;
        else if (path.contains("iron")) unit = 120L;
        else if (path.contains("gold")) unit = 220L;
        else if (path.contains("stone")) unit = 14L;
        else if (path.contains("wooden")) unit = 10L;
        return Math.max(minimum, Math.round(unit * materialUnits));
    }

    /**
     * The price of a tool or armor piece, or null when the path names no equipment.
     */
    private static Long gearPrice(String path) {
        if (path.contains("sword")) return equipmentPrice(path, 2.2D, 220L);
        if (path.contains("pickaxe")) return equipmentPrice(path, 2.8D, 260L);
        // Must follow the pickaxe test, since "pickaxe" also contains "axe".
        if (path.contains("axe")) return equipmentPrice(path, 2.4D, 240L);
        if (path.contains("shovel")) return equipmentPrice(path, 1.4D, 160L);
        if (path.contains("hoe")) return equipmentPrice(path, 1.7D, 160L);
        if (path.contains("helmet")) return equipmentPrice(path, 3.5D, 260L);
        if (path.contains("chestplate")) return equipmentPrice(path, 6.5D, 380L);
        if (path.contains("leggings")) return equipmentPrice(path, 5.5D, 340L);
        if (path.contains("boots")) return equipmentPrice(path, 3.0D, 240L);
        return null;
    }

    /**
     * Returns null when no known material appears, which lets priceFor move on to keyword prices.
     * A netherite path counts only when it names the ingot or scrap.
     */
    private static Long resourceUnitPrice(String path) {
        if (path.contains("netherite_ingot")) return 18_000L;
        if (path.contains("netherite_scrap")) return 4_500L;
        if (path.contains("diamond")) return 1_200L;
        if (path.contains("emerald")) return 650L;
        if (path.contains("gold")) return 220L;
        if (path.contains("iron")) return 120L;
        if (path.contains("copper")) return 80L;
        if (path.contains("lapis")) return 90L;
        if (path.contains("redstone")) return 180L;
        if (path.contains("gunpowder")) return 420L;
        if (path.equals("tnt") || path.endsWith("_tnt")) return 2_600L;
        if (path.contains("fire_charge")) return 2_500L;
        if (path.contains("firework_rocket")) return 900L;
        if (path.contains("coal")) return 60L;
        return null;
    }

    /**
     * Table categories win, then blocked ids, then keyword groups in order. An unseeded
     * "diamond_sword" therefore lands in RESOURCES rather than WEAPONS, and
     * "firework_rocket_large" in EXPLOSIVES rather than HEAVY_WEAPONS.
     */
    private static String categoryFor(String type, String clean, String path) {
        Entry exact = BY_ID.get(clean);
        if (exact != null) return exact.category();
        Entry byPath = BY_PATH.get(path);
        if (byPath != null) return byPath.category();
        if (isBlockedFromTrading(clean, path)) return "NOT_MARKETABLE";

        if (path.contains("ore") || path.contains("ingot") || path.contains("gem") || path.contains("diamond") || path.contains("emerald")) return "RESOURCES";
        if (path.contains("broodcarrier") || path.contains("moth_dragon") || path.contains("wasphunter") || path.contains("helicopter") || path.contains("airbus") || path.contains("vehicle")) return "VEHICLES";
        if (path.contains("gunpowder") || path.equals("tnt") || path.endsWith("_tnt") || path.contains("fire_charge") || path.contains("firework_rocket")) return "EXPLOSIVES";
        if (path.contains("tank") || path.contains("ender_pearl_cannon") || path.contains("mortar") || path.contains("missile") || path.contains("bomb") || path.contains("rocket")) return "HEAVY_WEAPONS";
        if (path.contains("sword") || path.contains("gun") || path.contains("rifle") || path.contains("ammo") || path.contains("shell") || path.contains("magazine") || path.contains("round")) return "WEAPONS";
        if (path.contains("helmet") || path.contains("chestplate") || path.contains("leggings") || path.contains("boots")) return "ARMOR";
        if (path.contains("food") || path.contains("bread") || path.contains("meat") || path.contains("apple")) return "FOOD";
        if ("BLOCK".equalsIgnoreCase(type)) return "BUILDING_BLOCKS";
        return "GENERAL_ITEMS";
    }

    /**
     * Adds nineteen paths per species. Sapling and leaves go under NATURE, everything else under
     * WOOD.
     */
    private static void seedWood(String wood) {
        putPath(wood + "_log", 10L, COMMON_WOOD_STOCK, "WOOD");
        putPath(wood + "_wood", 10L, COMMON_WOOD_STOCK, "WOOD");
        putPath("stripped_" + wood + "_log", 10L, COMMON_WOOD_STOCK, "WOOD");
        putPath("stripped_" + wood + "_wood", 10L, COMMON_WOOD_STOCK, "WOOD");
        putPath(wood + "_planks", 10L, COMMON_WOOD_STOCK, "WOOD");
        putPath(wood + "_slab", 5L, 120_000_000L, "WOOD");
        putPath(wood + "_stairs", 15L, 80_000_000L, "WOOD");
        putPath(wood + "_fence", 18L, 35_000_000L, "WOOD");
        putPath(wood + "_fence_gate", 36L, 20_000_000L, "WOOD");
        putPath(wood + "_door", 35L, 20_000_000L, "WOOD");
        putPath(wood + "_trapdoor", 28L, 25_000_000L, "WOOD");
        putPath(wood + "_button", 4L, 100_000_000L, "WOOD");
        putPath(wood + "_pressure_plate", 12L, 50_000_000L, "WOOD");
        putPath(wood + "_sign", 20L, 20_000_000L, "WOOD");
        putPath(wood + "_hanging_sign", 45L, 12_000_000L, "WOOD");
        putPath(wood + "_boat", 55L, 10_000_000L, "WOOD");
        putPath(wood + "_chest_boat", 95L, 5_000_000L, "WOOD");
        putPath(wood + "_sapling", 8L, 50_000_000L, "NATURE");
        putPath(wood + "_leaves", 6L, 70_000_000L, "NATURE");
    }

    /**
     * Nether species get ten paths. Their planks key differs from every overworld key, so nothing
     * is overwritten.
     */
    private static void seedStem(String wood) {
        putPath(wood + "_stem", 16L, 35_000_000L, "NETHER_WOOD");
        putPath(wood + "_hyphae", 16L, 35_000_000L, "NETHER_WOOD");
        putPath("stripped_" + wood + "_stem", 16L, 35_000_000L, "NETHER_WOOD");
        putPath("stripped_" + wood + "_hyphae", 16L, 35_000_000L, "NETHER_WOOD");
        putPath(wood + "_planks", 16L, 35_000_000L, "NETHER_WOOD");
        putPath(wood + "_slab", 8L, 45_000_000L, "NETHER_WOOD");
        putPath(wood + "_stairs", 24L, 25_000_000L, "NETHER_WOOD");
        putPath(wood + "_fence", 28L, 14_000_000L, "NETHER_WOOD");
        putPath(wood + "_door", 55L, 8_000_000L, "NETHER_WOOD");
        putPath(wood + "_trapdoor", 44L, 8_000_000L, "NETHER_WOOD");
    }

    private static void seedStone() {
        putPath("stone", 14L, COMMON_STONE_STOCK, "STONE");
        putPath("cobblestone", 10L, 120_000_000L, "STONE");
        putPath("smooth_stone", 18L, 80_000_000L, "STONE");
        putPath("stone_bricks", 22L, 70_000_000L, "STONE");
        putPath("mossy_stone_bricks", 26L, 30_000_000L, "STONE");
        putPath("cracked_stone_bricks", 24L, 30_000_000L, "STONE");
        putPath("chiseled_stone_bricks", 28L, 25_000_000L, "STONE");
        putPath("deepslate", 18L, 70_000_000L, "STONE");
        putPath("cobbled_deepslate", 16L, 80_000_000L, "STONE");
        putPath("polished_deepslate", 22L, 45_000_000L, "STONE");
        putPath("deepslate_bricks", 28L, 30_000_000L, "STONE");
        putPath("deepslate_tiles", 30L, 25_000_000L, "STONE");
        putPath("granite", 12L, 70_000_000L, "STONE");
        putPath("polished_granite", 16L, 45_000_000L, "STONE");
        putPath("diorite", 12L, 70_000_000L, "STONE");
        putPath("polished_diorite", 16L, 45_000_000L, "STONE");
        putPath("andesite", 12L, 70_000_000L, "STONE");
        putPath("polished_andesite", 16L, 45_000_000L, "STONE");
        putPath("tuff", 14L, 50_000_000L, "STONE");
        putPath("calcite", 18L, 25_000_000L, "STONE");
        putPath("dripstone_block", 18L, 25_000_000L, "STONE");
        putPath("sandstone", 16L, 50_000_000L, "STONE");
        putPath("red_sandstone", 18L, 40_000_000L, "STONE");
        putPath("netherrack", 12L, 70_000_000L, "NETHER");
        putPath("basalt", 18L, 40_000_000L, "NETHER");
        putPath("blackstone", 22L, 30_000_000L, "NETHER");
        putPath("end_stone", 35L, 12_000_000L, "END");
        putPath("obsidian", 350L, 2_000_000L, "RARE_BLOCKS");
        putPath("crying_obsidian", 650L, 500_000L, "RARE_BLOCKS");
        putPath("dirt", 5L, 150_000_000L, "EARTH");
        putPath("coarse_dirt", 6L, 100_000_000L, "EARTH");
        putPath("rooted_dirt", 8L, 60_000_000L, "EARTH");
        putPath("grass_block", 8L, 80_000_000L, "EARTH");
        putPath("sand", 8L, 90_000_000L, "EARTH");
        putPath("red_sand", 10L, 45_000_000L, "EARTH");
        putPath("gravel", 7L, 90_000_000L, "EARTH");
        putPath("clay", 18L, 35_000_000L, "EARTH");
        putPath("mud", 9L, 55_000_000L, "EARTH");
        putPath("glass", 28L, 50_000_000L, "BUILDING_BLOCKS");
    }

    /**
     * Storage blocks are priced at nine times their unit, e.g. coal_block 540 = 60 × 9 and
     * netherite_block 162,000 = 18,000 × 9. This matches the ×9 rule priceFor uses for unseeded
     * blocks.
     */
    private static void seedResources() {
        putPath("coal", 60L, 8_000_000L, "RESOURCES");
        putPath("coal_block", 540L, 850_000L, "RESOURCES");
        putPath("coal_ore", 120L, 3_000_000L, "ORES");
        putPath("deepslate_coal_ore", 140L, 2_000_000L, "ORES");

        putPath("copper_ingot", 80L, 3_000_000L, "RESOURCES");
        putPath("copper_block", 720L, 330_000L, "RESOURCES");
        putPath("raw_copper", 65L, 3_000_000L, "RESOURCES");
        putPath("raw_copper_block", 585L, 330_000L, "RESOURCES");
        putPath("copper_ore", 135L, 1_800_000L, "ORES");
        putPath("deepslate_copper_ore", 165L, 1_200_000L, "ORES");

        putPath("iron_ingot", 120L, 2_000_000L, "RESOURCES");
        putPath("iron_nugget", 14L, 18_000_000L, "RESOURCES");
        putPath("iron_block", 1_080L, 220_000L, "RESOURCES");
        putPath("raw_iron", 100L, 1_600_000L, "RESOURCES");
        putPath("raw_iron_block", 900L, 175_000L, "RESOURCES");
        putPath("iron_ore", 220L, 900_000L, "ORES");
        putPath("deepslate_iron_ore", 260L, 650_000L, "ORES");

        putPath("gold_ingot", 220L, 900_000L, "RESOURCES");
        putPath("gold_nugget", 25L, 8_000_000L, "RESOURCES");
        putPath("gold_block", 1_980L, 100_000L, "RESOURCES");
        putPath("raw_gold", 180L, 750_000L, "RESOURCES");
        putPath("raw_gold_block", 1_620L, 82_000L, "RESOURCES");
        putPath("gold_ore", 400L, 360_000L, "ORES");
        putPath("deepslate_gold_ore", 460L, 240_000L, "ORES");
        putPath("nether_gold_ore", 260L, 600_000L, "ORES");

        putPath("redstone", 180L, 2_500_000L, "RESOURCES");
        putPath("redstone_block", 1_620L, 275_000L, "RESOURCES");
        putPath("redstone_ore", 350L, 1_000_000L, "ORES");
        putPath("deepslate_redstone_ore", 440L, 650_000L, "ORES");

        putPath("lapis_lazuli", 90L, 1_200_000L, "RESOURCES");
        putPath("lapis_block", 810L, 130_000L, "RESOURCES");
        putPath("lapis_ore", 180L, 550_000L, "ORES");
        putPath("deepslate_lapis_ore", 220L, 350_000L, "ORES");

        putPath("emerald", 650L, 80_000L, "GEMS");
        putPath("emerald_block", 5_850L, 8_888L, "GEMS");
        putPath("emerald_ore", 1_250L, 35_000L, "ORES");
        putPath("deepslate_emerald_ore", 1_500L, 20_000L, "ORES");

        putPath("diamond", 1_200L, 100_000L, "GEMS");
        putPath("diamond_block", 10_800L, 11_111L, "GEMS");
        putPath("diamond_ore", 2_400L, 40_000L, "ORES");
        putPath("deepslate_diamond_ore", 3_000L, 28_000L, "ORES");

        putPath("quartz", 100L, 1_200_000L, "NETHER");
        putPath("quartz_block", 400L, 300_000L, "NETHER");
        putPath("nether_quartz_ore", 190L, 500_000L, "ORES");
        putPath("amethyst_shard", 140L, 250_000L, "GEMS");
        putPath("amethyst_block", 560L, 62_000L, "GEMS");
        putPath("gunpowder", 420L, 750_000L, "EXPLOSIVES");
        putPath("tnt", 2_600L, 100_000L, "EXPLOSIVES");
        putPath("fire_charge", 2_500L, 80_000L, "EXPLOSIVES");
        putPath("firework_rocket", 900L, 350_000L, "EXPLOSIVES");
        putPath("blaze_powder", 900L, 120_000L, "NETHER");

        putPath("ancient_debris", 12_000L, 2_000L, "NETHERITE");
        putPath("netherite_scrap", 4_500L, 4_000L, "NETHERITE");
        putPath("netherite_ingot", 18_000L, 1_000L, "NETHERITE");
        putPath("netherite_block", 162_000L, 111L, "NETHERITE");
    }

    private static void seedFoodAndMobDrops() {
        putPath("wheat", 10L, 25_000_000L, "FOOD");
        putPath("bread", 35L, 8_000_000L, "FOOD");
        putPath("carrot", 12L, 18_000_000L, "FOOD");
        putPath("potato", 12L, 18_000_000L, "FOOD");
        putPath("apple", 35L, 5_000_000L, "FOOD");
        putPath("golden_apple", 3_500L, 15_000L, "RARE_FOOD");
        putPath("enchanted_golden_apple", 90_000L, 350L, "RARE_FOOD");

        putPath("ender_pearl", 2_500L, 10_000L, "END");
        putPath("blaze_rod", 1_800L, 25_000L, "NETHER");
        putPath("ghast_tear", 3_500L, 8_000L, "NETHER");
        putPath("shulker_shell", 6_000L, 5_000L, "END");
        putPath("phantom_membrane", 1_800L, 12_000L, "RARE_DROPS");
        putPath("totem_of_undying", 75_000L, 600L, "RARE_DROPS");
        putPath("nether_star", 250_000L, 250L, "RARE_DROPS");
        putPath("elytra", 200_000L, 250L, "END");
    }

    private static void seedCombatAndTools() {
        putPath("bow", 300L, 250_000L, "WEAPONS");
        putPath("crossbow", 520L, 120_000L, "WEAPONS");
        putPath("arrow", 12L, 20_000_000L, "AMMO");
        putPath("shield", 420L, 250_000L, "ARMOR");
        putPath("trident", 35_000L, 2_500L, "WEAPONS");
        putPath("mace", 65_000L, 1_200L, "WEAPONS");
    }

    private static void seedModSpecific() {
        // The only exact-id entry, so only the intelligentvillagers namespace gets these values
        // for this path.
        putId("intelligentvillagers:architecture_tool", 25_000L, 20_000L, "TOOLS_ARCHITECTURE");

        putPath("baton", 800L, 500_000L, "WEAPONS");
        putPath("taser", 8_000L, 50_000L, "WEAPONS");
        putPath("pistol", 45_000L, 5_000L, "WEAPONS");
        putPath("rifle", 120_000L, 2_500L, "WEAPONS");
        putPath("blaze_crossbow", 250_000L, 1_200L, "WEAPONS");
        putPath("shotgun", 75_000L, 3_000L, "WEAPONS");
        putPath("sniper_rifle", 180_000L, 700L, "WEAPONS");
        putPath("c4_explosive", 60_000L, 2_000L, "EXPLOSIVES");
        putPath("detonator", 8_000L, 12_000L, "EXPLOSIVES");

        putPath("pistol_magazine", 1_500L, 120_000L, "AMMO");
        putPath("rifle_magazine", 2_800L, 80_000L, "AMMO");
        putPath("blaze_coil", 3_200L, 70_000L, "AMMO");
        putPath("shotgun_shells", 1_800L, 90_000L, "AMMO");
        putPath("emplacement_bolt", 9_000L, 25_000L, "HEAVY_AMMO");
        putPath("storm_charge", 18_000L, 8_000L, "HEAVY_AMMO");
        putPath("ender_pearl_charge", 45_000L, 4_000L, "HEAVY_AMMO");
        putPath("mortar_shell", 25_000L, 5_000L, "HEAVY_AMMO");
        putPath("breeze_quiver", 60_000L, 3_000L, "HEAVY_AMMO");
        putPath("star_dome_stars", 800_000L, 250L, "MISSILES");
        putPath("rocket", 50_000L, 6_000L, "MISSILES");
        putPath("wasp_sting", 60_000L, 4_000L, "MISSILES");
        putPath("gust_dart", 450_000L, 500L, "MISSILES");
        putPath("gale_dart", 650_000L, 350L, "MISSILES");
        putPath("sculk_lance", 2_200_000L, 120L, "MISSILES");
        putPath("ghast_fireball", 3_200_000L, 80L, "MISSILES");
        putPath("brood_pod", 150_000L, 1_000L, "BOMBS");
        putPath("cluster_bomb", 350_000L, 550L, "BOMBS");
        putPath("ember_bloom", 280_000L, 650L, "BOMBS");
        putPath("phantom_talon", 500_000L, 350L, "BOMBS");
        putPath("land_vehicle", 650_000L, 900L, "VEHICLES");
        putPath("water_vehicle", 1_200_000L, 500L, "VEHICLES");
        putPath("submarine_vehicle", 5_500_000L, 80L, "VEHICLES");
        putPath("plane_engine", 450_000L, 1_000L, "AIRCRAFT_PARTS");
        putPath("plane_extension", 150_000L, 2_000L, "AIRCRAFT_PARTS");
        putPath("air_vehicle", 2_400_000L, 450L, "AIRCRAFT");
        putPath("taxi_airbus", 3_200_000L, 250L, "AIRCRAFT");
        putPath("wasp_hunter", 10_500_000L, 70L, "AIRCRAFT_MILITARY");
        putPath("phantom_broodcarrier", 28_000_000L, 25L, "AIRCRAFT_MILITARY");
        putPath("moth_dragon", 38_000_000L, 12L, "AIRCRAFT_MILITARY");
        putPath("ballista", 35_000L, 8_000L, "SIEGE_WEAPONS");
        putPath("ballista_bolt", 1_500L, 80_000L, "SIEGE_AMMO");
        putPath("mortar", 850_000L, 220L, "SIEGE_WEAPONS");
        putPath("blaze_cannon", 1_200_000L, 180L, "SIEGE_WEAPONS");
        putPath("ender_pearl_cannon", 5_000_000L, 80L, "SIEGE_WEAPONS");
        putPath("tank", 6_500_000L, 90L, "VEHICLES_MILITARY");
        putPath("ghast_launcher", 18_000_000L, 35L, "VEHICLES_MILITARY");
        putPath("medical_kit", 2_500L, 80_000L, "MEDICAL");
        putPath("bandage", 180L, 2_000_000L, "MEDICAL");
        putPath("antibiotic", 800L, 400_000L, "MEDICAL");
        putPath("vitamin_supplement", 350L, 800_000L, "MEDICAL");
    }

    /**
     * Keys are cleaned the same way as lookup ids, so case and surrounding whitespace don't affect
     * matching.
     */
    private static void putId(String id, long price, long stock, String category) {
        BY_ID.put(clean(id), new Entry(price, stock, category));
    }

    private static void putPath(String path, long price, long stock, String category) {
        BY_PATH.put(cleanPath(path), new Entry(price, stock, category));
    }

    /**
     * A null id becomes the empty string. Lowercasing with Locale.ROOT keeps keys the same
     * whatever the default locale.
     */
    private static String clean(String value) {
        return String.valueOf(value == null ? "" : value).trim().toLowerCase(Locale.ROOT);
    }

    private static String cleanPath(String value) {
        return clean(value);
    }

    /**
     * Drops everything up to the first colon: "minecraft:oak_log" gives "oak_log" and "a:b:c"
     * gives "b:c". An id without a colon, or ending in its only colon such as "minecraft:", is
     * returned unchanged.
     */
    private static String path(String clean) {
        int colon = clean.indexOf(':');
        return colon >= 0 && colon + 1 < clean.length() ? clean.substring(colon + 1) : clean;
    }
}
