/*
 * Defines the mod's settings as one NeoForge config spec. Each public field is a handle made by
 * chaining a define call on the shared BUILDER, and COMMON, built last, is the finished spec those
 * handles belong to. Static fields initialise in textual order, so entries join the builder in the
 * order written, and only those declared before the build call are in the spec. The settings cover
 * log detection, currency and prices, per-level building limits held as five-element arrays,
 * minimap display, economy limits and fees, and weapon and defence tuning. Dotted keys group
 * entries into nested sections of the config file.
 */
package com.fenravan.iv.config;

import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static members; no instance of this class is needed to reach any setting.
 */
public class IVConfig {

    /**
     * Shared builder that every define and comment call changes in turn. A comment call labels the
     * next entry defined, so moving a comment away from its define attaches the text to a
     * different key.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // --- Lumberjack: Log-Tags ---
    public static final ModConfigSpec.ConfigValue<List<? extends String>> LUMBERJACK_LOG_TAGS = BUILDER
            .comment("List of block tag ids (with or without leading '#') that count as logs for the Lumberjack.")
            .defineList("lumberjack.logTags",
                    Arrays.asList("#minecraft:logs", "#minecraft:logs_that_burn"),
                    o -> o instanceof String);

    /**
     * Empty by default, so until ids are added only the tag list above decides what counts as a
     * log. The validator checks only that each entry is a String: an entry of another type fails
     * validation, while a string naming no real block still passes.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXTRA_LOG_BLOCKS = BUILDER
            .comment("Additional block ids treated as logs by the Lumberjack.")
            .defineList("lumberjack.extraLogBlocks",
                    Arrays.asList(),
                    o -> o instanceof String);

    // --- Grundwährung ---
    public static final ModConfigSpec.ConfigValue<String> ACTIVE_CURRENCY = BUILDER
            .comment("Active currency system: 'V' (VRealism) or 'emerald' (Minecraft). Default: V")
            .define("currency.activeCurrency", "V");

    /**
     * Free text with no validator, like currency.activeCurrency just above. Both use define with a
     * plain default, so the spec accepts any string, not only 'V' or 'emerald'.
     */
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_DISPLAY_NAME = BUILDER
            .comment("Display name for the active currency")
            .define("currency.displayName", "V");

    // --- Rekrutierungskosten (Basis; Level-Aufschläge unten) ---
    public static final ModConfigSpec.LongValue SOLDIER_MELEE_COST = BUILDER
            .comment("Cost to hire a Melee Soldier (uses active currency)")
            .defineInRange("costs.soldier.melee", 500L, 1L, 999999L);

    /**
     * Each recruitment cost is a LongValue bounded to 1..999999, so a configured price can never
     * be zero or negative. The soldier defaults rise by 250 per type: 500, 750, 1000.
     */
    public static final ModConfigSpec.LongValue SOLDIER_ARCHER_COST = BUILDER
            .comment("Cost to hire an Archer (uses active currency)")
            .defineInRange("costs.soldier.archer", 750L, 1L, 999999L);

    /**
     * Also reachable as CROSSBOW_BASE_COST below, which is this same object rather than a second
     * entry.
     */
    public static final ModConfigSpec.LongValue SOLDIER_CROSSBOW_COST = BUILDER
            .comment("Cost to hire a Crossbowman (uses active currency)")
            .defineInRange("costs.soldier.crossbow", 1000L, 1L, 999999L);

    /**
     * TRANSPORTER_COST_EMERALDS below is this same handle on costs.transporter. Both names
     * therefore read one value, whichever currency is active.
     */
    public static final ModConfigSpec.LongValue TRANSPORTER_COST = BUILDER
            .comment("Cost to train a Transporter from a Citizen (uses active currency)")
            .defineInRange("costs.transporter", 250L, 1L, 999999L);

    /**
     * Likewise shared with AUTOSORTER_COST_EMERALDS, so the single key costs.autosorter serves
     * both names.
     */
    public static final ModConfigSpec.LongValue AUTOSORTER_COST = BUILDER
            .comment("Cost to train an AutoSorter from a Citizen (uses active currency)")
            .defineInRange("costs.autosorter", 400L, 1L, 999999L);

    // --- Upgrade-Kosten je Gebaeudetyp (V- und Emerald-Preis) ---
    public static final ModConfigSpec.LongValue BARRACKS_UPGRADE_COST = BUILDER
            .comment("Barracks Upgrade \u2014 V-Preis (aktiv wenn currency.activeCurrency='V')")
            .defineInRange("costs.barracks.v", 5000L, 1L, 999999L);
    /**
     * Every building has a V price and an emerald price as two independent keys. The defaults keep
     * 31.25 V per emerald: 5000 / 160 = 31.25, and the same holds for 10000 / 320, 7500 / 240,
     * 3000 / 96, 4000 / 128, 4500 / 144 and 2000 / 64. Nothing ties a pair together, so editing
     * one price leaves its partner unchanged.
     */
    public static final ModConfigSpec.LongValue BARRACKS_UPGRADE_COST_EMERALD = BUILDER
            .comment("Barracks Upgrade \u2014 Emerald-Preis (aktiv wenn currency.activeCurrency='emerald')")
            .defineInRange("costs.barracks.emerald", 160L, 1L, 999999L);

    /**
     * The TownHall has the highest default upgrade price, double the Barracks: 10000 V or 320
     * emeralds.
     */
    public static final ModConfigSpec.LongValue TOWNHALL_UPGRADE_COST = BUILDER
            .comment("TownHall Upgrade \u2014 V-Preis")
            .defineInRange("costs.townhall.v", 10000L, 1L, 999999L);
    /**
     * Shares the 1..999999 bound of the V prices, so an emerald price of 0 cannot be configured.
     */
    public static final ModConfigSpec.LongValue TOWNHALL_UPGRADE_COST_EMERALD = BUILDER
            .comment("TownHall Upgrade \u2014 Emerald-Preis")
            .defineInRange("costs.townhall.emerald", 320L, 1L, 999999L);

    /**
     * At 7500 V, its default sits halfway between the Barracks and TownHall prices.
     */
    public static final ModConfigSpec.LongValue WAREHOUSE_UPGRADE_COST = BUILDER
            .comment("Warehouse Upgrade \u2014 V-Preis")
            .defineInRange("costs.warehouse.v", 7500L, 1L, 999999L);
    public static final ModConfigSpec.LongValue WAREHOUSE_UPGRADE_COST_EMERALD = BUILDER
            .comment("Warehouse Upgrade \u2014 Emerald-Preis")
            .defineInRange("costs.warehouse.emerald", 240L, 1L, 999999L);

    // --- TownHall: Villager-Zukauf ---
    public static final ModConfigSpec.LongValue VILLAGER_BUY_COST = BUILDER
            .comment("Kosten um einen Villager im TownHall zu kaufen (aktive W\u00e4hrung)")
            .defineInRange("costs.villager.buy", 300L, 1L, 999999L);

    /**
     * The Villagers Home and the Farm have the same defaults, 3000 V or 96 emeralds, but as
     * separate keys that can diverge.
     */
    public static final ModConfigSpec.LongValue VILLAGERS_HOME_UPGRADE_COST = BUILDER
            .comment("Villagers Home Upgrade \u2014 V-Preis")
            .defineInRange("costs.villagersHome.v", 3000L, 1L, 999999L);
    public static final ModConfigSpec.LongValue VILLAGERS_HOME_UPGRADE_COST_EMERALD = BUILDER
            .comment("Villagers Home Upgrade \u2014 Emerald-Preis")
            .defineInRange("costs.villagersHome.emerald", 96L, 1L, 999999L);

    public static final ModConfigSpec.LongValue FARM_UPGRADE_COST = BUILDER
            .comment("Farm Upgrade \u2014 V-Preis")
            .defineInRange("costs.farm.v", 3000L, 1L, 999999L);
    public static final ModConfigSpec.LongValue FARM_UPGRADE_COST_EMERALD = BUILDER
            .comment("Farm Upgrade \u2014 Emerald-Preis")
            .defineInRange("costs.farm.emerald", 96L, 1L, 999999L);

    public static final ModConfigSpec.LongValue LUMBERJACK_HUT_UPGRADE_COST = BUILDER
            .comment("Lumberjack Hut Upgrade \u2014 V-Preis")
            .defineInRange("costs.lumberjackHut.v", 4000L, 1L, 999999L);
    public static final ModConfigSpec.LongValue LUMBERJACK_HUT_UPGRADE_COST_EMERALD = BUILDER
            .comment("Lumberjack Hut Upgrade \u2014 Emerald-Preis")
            .defineInRange("costs.lumberjackHut.emerald", 128L, 1L, 999999L);

    public static final ModConfigSpec.LongValue MINE_UPGRADE_COST = BUILDER
            .comment("Mine Upgrade \u2014 V-Preis")
            .defineInRange("costs.mine.v", 4500L, 1L, 999999L);
    public static final ModConfigSpec.LongValue MINE_UPGRADE_COST_EMERALD = BUILDER
            .comment("Mine Upgrade \u2014 Emerald-Preis")
            .defineInRange("costs.mine.emerald", 144L, 1L, 999999L);

    /**
     * The Sawmill has the lowest upgrade defaults of all buildings: 2000 V or 64 emeralds.
     */
    public static final ModConfigSpec.LongValue SAWMILL_UPGRADE_COST = BUILDER
            .comment("Sawmill Upgrade \u2014 V-Preis")
            .defineInRange("costs.sawmill.v", 2000L, 1L, 999999L);
    public static final ModConfigSpec.LongValue SAWMILL_UPGRADE_COST_EMERALD = BUILDER
            .comment("Sawmill Upgrade \u2014 Emerald-Preis")
            .defineInRange("costs.sawmill.emerald", 64L, 1L, 999999L);

    // --- Aufschlag je Level (Multiplikator) ---
    public static final ModConfigSpec.DoubleValue[] COST_MULT_BY_LEVEL = {
        BUILDER.defineInRange("recruit.mult.l1", 1.0D, 0.1D, 10.0D),
        BUILDER.defineInRange("recruit.mult.l2", 1.15D, 0.1D, 10.0D),
        BUILDER.defineInRange("recruit.mult.l3", 1.30D, 0.1D, 10.0D),
        BUILDER.defineInRange("recruit.mult.l4", 1.50D, 0.1D, 10.0D),
        BUILDER.defineInRange("recruit.mult.l5", 1.75D, 0.1D, 10.0D)
    };

    // --- TownHall: Chunk-Radius je Level ---
    public static final ModConfigSpec.IntValue[] CHUNK_RADIUS_BY_LEVEL = {
        BUILDER.comment("Chunk radius for TownHall Level 1").defineInRange("townhall.chunkRadius.l1", 4, 1, 32),
        BUILDER.comment("Chunk radius for TownHall Level 2").defineInRange("townhall.chunkRadius.l2", 6, 1, 32),
        BUILDER.comment("Chunk radius for TownHall Level 3").defineInRange("townhall.chunkRadius.l3", 8, 1, 32),
        BUILDER.comment("Chunk radius for TownHall Level 4").defineInRange("townhall.chunkRadius.l4", 10, 1, 32),
        BUILDER.comment("Chunk radius for TownHall Level 5").defineInRange("townhall.chunkRadius.l5", 16, 1, 32)
    };

    // --- TownHall: Bev\u00f6lkerungslimit je Level ---
    public static final ModConfigSpec.IntValue[] CITIZEN_LIMIT_BY_LEVEL = {
        BUILDER.comment("Max citizens for TownHall Level 1").defineInRange("townhall.citizenLimit.l1", 20, 1, 1000),
        BUILDER.comment("Max citizens for TownHall Level 2").defineInRange("townhall.citizenLimit.l2", 40, 1, 1000),
        BUILDER.comment("Max citizens for TownHall Level 3").defineInRange("townhall.citizenLimit.l3", 60, 1, 1000),
        BUILDER.comment("Max citizens for TownHall Level 4").defineInRange("townhall.citizenLimit.l4", 80, 1, 1000),
        BUILDER.comment("Max citizens for TownHall Level 5").defineInRange("townhall.citizenLimit.l5", 100, 1, 1000)
    };

    // --- TownHall: Soldaten-Limit je Level ---
    public static final ModConfigSpec.IntValue[] SOLDIER_LIMIT_BY_LEVEL = {
        BUILDER.comment("Max soldiers for TownHall Level 1").defineInRange("townhall.soldierLimit.l1", 10, 1, 1000),
        BUILDER.comment("Max soldiers for TownHall Level 2").defineInRange("townhall.soldierLimit.l2", 20, 1, 1000),
        BUILDER.comment("Max soldiers for TownHall Level 3").defineInRange("townhall.soldierLimit.l3", 30, 1, 1000),
        BUILDER.comment("Max soldiers for TownHall Level 4").defineInRange("townhall.soldierLimit.l4", 40, 1, 1000),
        BUILDER.comment("Max soldiers for TownHall Level 5").defineInRange("townhall.soldierLimit.l5", 50, 1, 1000)
    };

    // --- Lagerhaus: Arbeiter-Kapazitaet je Level (AutoSorter + Transporter zusammen) ---
    public static final ModConfigSpec.IntValue[] WAREHOUSE_WORKER_CAPACITY_BY_LEVEL = {
        BUILDER.comment("Max workers (AutoSorter + Transporter) for Warehouse Level 1").defineInRange("warehouse.workerCapacity.l1", 2, 1, 100),
        BUILDER.comment("Max workers (AutoSorter + Transporter) for Warehouse Level 2").defineInRange("warehouse.workerCapacity.l2", 4, 1, 100),
        BUILDER.comment("Max workers (AutoSorter + Transporter) for Warehouse Level 3").defineInRange("warehouse.workerCapacity.l3", 6, 1, 100),
        BUILDER.comment("Max workers (AutoSorter + Transporter) for Warehouse Level 4").defineInRange("warehouse.workerCapacity.l4", 8, 1, 100),
        BUILDER.comment("Max workers (AutoSorter + Transporter) for Warehouse Level 5").defineInRange("warehouse.workerCapacity.l5", 10, 1, 100)
    };

    // --- Minimap: Skalierung und Y-Offset ---
    public static final ModConfigSpec.IntValue MINIMAP_SCALE_PERCENT = BUILDER
            .comment("Minimap scale in percent (60-100). Lower values make the minimap smaller.")
            .defineInRange("client.minimap.scalePercent", 60, 60, 100);

    /**
     * Bounded to 0..200 pixels. The scalePercent entry above defaults to 60, which is also its
     * minimum, so the minimap can only be enlarged from its default size.
     */
    public static final ModConfigSpec.IntValue MINIMAP_Y_OFFSET = BUILDER
            .comment("Minimap Y offset from 'V' currency display (pixels). Higher values move minimap down.")
            .defineInRange("client.minimap.yOffset", 10, 0, 200);

    /**
     * Defaults to false. In that mode each 16 by 16 block chunk becomes one pixel; in
     * high-resolution mode the same chunk takes 256 pixels.
     */
    public static final ModConfigSpec.BooleanValue MINIMAP_HUD_HIGH_RESOLUTION = BUILDER
            .comment("HUD Minimap high resolution mode: true = 1 pixel per block (high detail), false = 1 pixel per chunk (performance)")
            .define("client.minimap.hudHighResolution", false);

    /**
     * Bounded to 4..16 chunks. The default 8 chunks spans 128 blocks, which means 128 pixels along
     * that distance in high-resolution mode against 8 pixels in chunk mode.
     */
    public static final ModConfigSpec.IntValue MINIMAP_HUD_VIEW_DISTANCE = BUILDER
            .comment("HUD Minimap view distance in chunks (higher = more area shown, but lower performance in high-res mode)")
            .defineInRange("client.minimap.hudViewDistance", 8, 4, 16);

    // --- Intro: Albert's Check ---
    public static final ModConfigSpec.LongValue INTRO_CHECK_AMOUNT = BUILDER
            .comment("Amount of V given to new players via Albert's intro check (1000000 = 1 Million V)")
            .defineInRange("intro.checkAmount", 1000000L, 0L, Long.MAX_VALUE);

    // --- Country Seller ---
    public static final ModConfigSpec.LongValue COUNTRY_SELLER_CHUNK_PRICE = BUILDER
            .comment("Price in V for one chunk from Country Seller (normal price, after first-time bonus)")
            .defineInRange("country_seller.chunkPrice", 100000L, 1L, Long.MAX_VALUE);

    /**
     * If the first purchase covers the 25 chunks its comment states, it costs 750000 / 25 = 30000
     * V per chunk. At the normal 100000 V price, 25 chunks would cost 2500000 V. Both prices are
     * bounded below by 1 and above by Long.MAX_VALUE.
     */
    public static final ModConfigSpec.LongValue COUNTRY_SELLER_FIRST_TIME_TOTAL_PRICE = BUILDER
            .comment("Total price in V for first chunk purchase (25 chunks for empire founding)")
            .defineInRange("country_seller.firstTimeTotalPrice", 750000L, 1L, Long.MAX_VALUE);

    // --- Economy: Geldbetrag-Limit ---
    public static final ModConfigSpec.LongValue PLAYER_MAX_CARRY_MONEY = BUILDER
            .comment("Maximum V currency a player can carry. Excess must be deposited at bank. (0 = unlimited)")
            .defineInRange("economy.playerMaxCarryMoney", 100000L, 0L, Long.MAX_VALUE);

    // --- Bank: Gebuehr-System ---
    public static final ModConfigSpec.IntValue BANK_DEPOSIT_FEE_PERCENT = BUILDER
            .comment("Bank deposit fee percentage (0-100). Default: 0")
            .defineInRange("economy.bankDepositFeePercent", 0, 0, 100);

    /**
     * Whole percents only, 0..100, so the smallest nonzero fee is 1 percent. The deposit fee above
     * defaults to 0 and this one to 1.
     */
    public static final ModConfigSpec.IntValue BANK_WITHDRAW_FEE_PERCENT = BUILDER
            .comment("Bank withdrawal fee percentage (0-100). Default: 1")
            .defineInRange("economy.bankWithdrawFeePercent", 1, 0, 100);

    // --- GHAST Missile ---
    public static final ModConfigSpec.IntValue GHAST_MAX_RANGE = BUILDER
            .comment("Maximum GHAST missile range in blocks (default: 1800)")
            .defineInRange("ghast.maxRange", 1800, 100, 10000);

    /**
     * Bounded to 5..50 blocks; the default 20 is the range's midpoint minus 7.5, so it can grow
     * more than it can shrink.
     */
    public static final ModConfigSpec.IntValue GHAST_EXPLOSION_RADIUS = BUILDER
            .comment("GHAST missile explosion radius in blocks (default: 20)")
            .defineInRange("ghast.explosionRadius", 20, 5, 50);

    public static final ModConfigSpec.IntValue GHAST_FIREBALL_DAMAGE = BUILDER
            .comment("GHAST missile direct hit damage (default: 200)")
            .defineInRange("ghast.damage", 200, 50, 1000);

    /**
     * Measured in game ticks at 20 per second: the default 180 is 9 seconds, and the range 40..600
     * spans 2 to 30 seconds.
     */
    public static final ModConfigSpec.IntValue GHAST_ERECTION_TICKS = BUILDER
            .comment("Ticks for missile erection animation (default: 180 = 9 seconds)")
            .defineInRange("ghast.erectionTicks", 180, 40, 600);

    // --- Ember Bloom ---
    public static final ModConfigSpec.IntValue EMBER_BLOOM_FIRE_RADIUS = BUILDER
            .comment("Ember Bloom fire spread radius in blocks (default: 48, ~3 chunks)")
            .defineInRange("emberBloom.fireRadius", 48, 16, 96);

    /**
     * The default explosion radius of 12 blocks is a quarter of the default fire radius of 48,
     * which is exactly three 16-block chunks.
     */
    public static final ModConfigSpec.IntValue EMBER_BLOOM_EXPLOSION_RADIUS = BUILDER
            .comment("Ember Bloom explosion radius in blocks (default: 12)")
            .defineInRange("emberBloom.explosionRadius", 12, 4, 30);

    /**
     * An integer bounded to 30..500; the default 120 is lower than the GHAST direct-hit default of
     * 200.
     */
    public static final ModConfigSpec.IntValue EMBER_BLOOM_DAMAGE = BUILDER
            .comment("Ember Bloom direct hit damage (default: 120)")
            .defineInRange("emberBloom.damage", 120, 30, 500);

    // --- Spore Cluster ---
    public static final ModConfigSpec.IntValue CLUSTER_SUBMUNITION_COUNT = BUILDER
            .comment("Number of submunitions released by spore cluster (default: 100)")
            .defineInRange("cluster.submunitionCount", 100, 20, 200);

    /**
     * Measured in blocks above ground and bounded to 10..100.
     */
    public static final ModConfigSpec.IntValue CLUSTER_SPLIT_ALTITUDE = BUILDER
            .comment("Altitude above ground at which spore cluster splits (default: 40 blocks)")
            .defineInRange("cluster.splitAltitude", 40, 10, 100);

    /**
     * With the defaults, 100 submunitions at 40 damage each carry 4000 damage in total, against
     * 200 for one GHAST direct hit.
     */
    public static final ModConfigSpec.IntValue CLUSTER_SUBMUNITION_DAMAGE = BUILDER
            .comment("Damage per cluster submunition (default: 40)")
            .defineInRange("cluster.submunitionDamage", 40, 10, 200);

    // --- Star Dome ---
    public static final ModConfigSpec.IntValue STAR_DOME_RADIUS = BUILDER
            .comment("Star Dome intercept radius in blocks (default: 100)")
            .defineInRange("starDome.radius", 100, 20, 500);

    /**
     * 40 ticks at 20 per second is 2 seconds; the range 10..200 spans half a second to 10 seconds.
     */
    public static final ModConfigSpec.IntValue STAR_DOME_COOLDOWN = BUILDER
            .comment("Ticks between Star Dome intercepts (default: 40 = 2 seconds)")
            .defineInRange("starDome.cooldown", 40, 10, 200);

    public static final ModConfigSpec.IntValue STAR_DOME_MAX_AMMO = BUILDER
            .comment("Maximum interceptors per Star Dome (default: 20)")
            .defineInRange("starDome.maxAmmo", 20, 5, 100);

    /**
     * A double in blocks per tick: the default 2.0 is 40 blocks per second, so covering the
     * default 100-block radius takes 50 ticks.
     */
    public static final ModConfigSpec.DoubleValue STAR_DOME_INTERCEPT_SPEED = BUILDER
            .comment("Interceptor projectile speed in blocks/tick (default: 2.0, visible flight)")
            .defineInRange("starDome.interceptSpeed", 2.0D, 0.5D, 20.0D);

    // --- Sculk Battery ---
    public static final ModConfigSpec.IntValue SCULK_RADIUS = BUILDER
            .comment("Sculk Battery engagement radius in blocks (default: 332 = enderPearlCannon max + 2 chunks)")
            .defineInRange("sculk_battery.radius", 332, 64, 512);

    /**
     * 80 ticks is 4 seconds, and the range 20..400 spans 1 to 20 seconds. The radius above
     * defaults to 332, which is 300 plus two 16-block chunks, as its comment describes.
     */
    public static final ModConfigSpec.IntValue SCULK_COOLDOWN = BUILDER
            .comment("Ticks between Sculk Battery shots (default: 80 = 4 seconds)")
            .defineInRange("sculk_battery.cooldown", 80, 20, 400);

    /**
     * Range 1..16; the default 4 means one missile per tube, as its comment describes.
     */
    public static final ModConfigSpec.IntValue SCULK_MAX_AMMO = BUILDER
            .comment("Max missiles loaded in Sculk Battery tubes (default: 4 = one per tube)")
            .defineInRange("sculk_battery.maxAmmo", 4, 1, 16);

    /**
     * 6.0 blocks per tick is 120 blocks per second, so crossing the default 332-block radius takes
     * about 55 ticks (332 / 6 ≈ 55.3).
     */
    public static final ModConfigSpec.DoubleValue SCULK_MISSILE_SPEED = BUILDER
            .comment("Sculk Lance speed in blocks/tick (default: 6.0)")
            .defineInRange("sculk_battery.missileSpeed", 6.0D, 1.0D, 20.0D);

    // --- Sculk Battery: Load time ---
    public static final ModConfigSpec.IntValue SCULK_LOAD_TICKS = BUILDER
            .comment("Ticks soldier needs to load one tube (default: 60 = 3 seconds)")
            .defineInRange("sculk_battery.loadTicks", 60, 20, 400);

    // --- Aliase auf bestehende Kosten-Eintraege ---
    public static final ModConfigSpec.LongValue MELEE_BASE_COST = SOLDIER_MELEE_COST;
    /**
     * These alias fields copy the reference, not the setting. Like MELEE_BASE_COST above, each is
     * the same handle as an entry defined earlier, so it adds no key to the file and reads exactly
     * the same value.
     */
    public static final ModConfigSpec.LongValue ARCHER_BASE_COST = SOLDIER_ARCHER_COST;
    public static final ModConfigSpec.LongValue CROSSBOW_BASE_COST = SOLDIER_CROSSBOW_COST;
    /**
     * The two _EMERALDS names return whatever is stored under costs.autosorter and
     * costs.transporter, whichever currency is active.
     */
    public static final ModConfigSpec.LongValue AUTOSORTER_COST_EMERALDS = AUTOSORTER_COST;
    public static final ModConfigSpec.LongValue TRANSPORTER_COST_EMERALDS = TRANSPORTER_COST;

    /**
     * Declared after the aliases but still before the build call, so it is part of the spec. The
     * range 0..100 blocks includes 0.
     */
    public static final ModConfigSpec.IntValue BUILDING_EXPANSION_RADIUS = BUILDER
            .comment("Max blocks beyond building bounds for entry point detection (0-100). Default: 10")
            .defineInRange("navigation.buildingExpansionRadius", 10, 0, 100);

    /**
     * Must stay the last initialiser. build takes only the entries added to BUILDER so far, so a
     * define placed after this line would not belong to COMMON.
     */
    public static final ModConfigSpec COMMON = BUILDER.build();
}
