/*
 * Works out upgrade and training prices for village buildings and workers in whichever currency
 * IVConfig selects, V or emerald. Config-backed getters read a V price from IVConfig and derive
 * the emerald price through getEmeraldFallback. The other getters use only the built-in default
 * pairs. pick then returns one price of the pair based on useEmeralds, and getUpgradeCost maps a
 * building name onto one of these getters.
 */
package com.fenravan.iv.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BuildingCostConfig {

    // ── Default costs (V and emerald) ─────────────────────────────────────────
    private static final long DEFAULT_TOWNHALL_V        = 10_000L;
    /**
     * Each emerald default equals its V default times 0.032, the rate getEmeraldFallback applies
     * (10,000 × 0.032 = 320, 2,500 × 0.032 = 80), so default prices agree with what the derived
     * path would give for the same V price.
     */
    private static final long DEFAULT_TOWNHALL_EM       = 320L;
    private static final long DEFAULT_BARRACKS_V        = 5_000L;
    private static final long DEFAULT_BARRACKS_EM       = 160L;
    private static final long DEFAULT_WAREHOUSE_V       = 7_500L;
    private static final long DEFAULT_WAREHOUSE_EM      = 240L;
    private static final long DEFAULT_VILLAGERS_HOME_V  = 3_000L;
    private static final long DEFAULT_VILLAGERS_HOME_EM = 96L;
    private static final long DEFAULT_FARM_V            = 3_000L;
    private static final long DEFAULT_FARM_EM           = 96L;
    private static final long DEFAULT_LUMBERJACK_HUT_V  = 4_000L;
    private static final long DEFAULT_LUMBERJACK_HUT_EM = 128L;
    private static final long DEFAULT_MINE_V            = 4_500L;
    private static final long DEFAULT_MINE_EM           = 144L;
    private static final long DEFAULT_SAWMILL_V         = 2_000L;
    private static final long DEFAULT_SAWMILL_EM        = 64L;
    private static final long DEFAULT_WINDMILL_V        = 2_000L;
    private static final long DEFAULT_WINDMILL_EM       = 64L;
    private static final long DEFAULT_WATER_PURIFIER_V  = 2_500L;
    private static final long DEFAULT_WATER_PURIFIER_EM = 80L;
    private static final long DEFAULT_BUILDERS_HUT_V    = 5_000L;
    private static final long DEFAULT_BUILDERS_HUT_EM   = 160L;
    private static final long DEFAULT_RANCHER_FARM_V    = 3_500L;
    private static final long DEFAULT_RANCHER_FARM_EM   = 112L;
    private static final long DEFAULT_SOLAR_ARRAY_V     = 5_000L;
    private static final long DEFAULT_SOLAR_ARRAY_EM    = 160L;

    private BuildingCostConfig() {}

    // ── Currency helpers ──────────────────────────────────────────────────────

    public static String activeCurrency() {
        // A null value or any exception while reading the setting yields "v". The result is
        // lowercased, so "Emerald" or "EMERALD" both select emeralds.
        try {
            String c = IVConfig.ACTIVE_CURRENCY.get();
            return c != null ? c.toLowerCase() : "v";
        } catch (Exception e) {
            return "v";
        }
    }

    public static boolean useEmeralds() {
        // Only "emerald" switches to emerald prices; any other string, including an unrecognised
        // currency, prices in V.
        return "emerald".equals(activeCurrency());
    }

    /**
     * The currency selector is read again on every call, and nothing is cached in this class.
     */
    private static long pick(long vCost, long emeraldCost) {
        return useEmeralds() ? emeraldCost : vCost;
    }

    // ── Generic lookup ────────────────────────────────────────────────────────

    public static long getUpgradeCost(String building) {
        // Names are lowercased first, and several spellings with or without underscores reach the
        // same getter. An unrecognised name returns 0 rather than throwing, so a result of 0
        // cannot tell an unknown building from a free one. A null name throws NullPointerException
        // from toLowerCase.
        return switch (building.toLowerCase()) {
            case "townhall",    "town_hall"        -> getTownHallCost();
            case "barracks"                        -> getBarracksCost();
            case "warehouse"                       -> getWarehouseCost();
            case "home", "villagershome",
                 "villagers_home"                  -> getVillagersHomeCost();
            case "farm"                            -> getFarmCost();
            case "rancher", "rancherfarm",
                 "rancher_farm"                    -> getRancherFarmCost();
            case "lumberjack", "lumberjackhut",
                 "lumberjack_hut"                  -> getLumberjackHutCost();
            case "mine"                            -> getMineCost();
            case "sawmill"                         -> getSawmillCost();
            case "windmill"                        -> getWindmillCost();
            case "waterpurifier",   "water_purifier",
                 "waterpurification",
                 "water_purification"              -> getWaterPurifierCost();
            case "builders_hut", "buildershut"     -> getBuildersHutCost();
            case "solar", "solar_array",
                 "solararray"                      -> getSolarArrayCost();
            default -> 0L;
        };
    }

    // ── Individual getters ────────────────────────────────────────────────────

    public static long getBuildersHutCost()   { return pick(DEFAULT_BUILDERS_HUT_V,   DEFAULT_BUILDERS_HUT_EM);   }
    /**
     * The builders hut, rancher farm, solar array, windmill and water purifier prices come only
     * from the DEFAULT constants, so changing them means editing this class rather than the
     * config.
     */
    public static long getRancherFarmCost()   { return pick(DEFAULT_RANCHER_FARM_V,   DEFAULT_RANCHER_FARM_EM);   }
    public static long getSolarArrayCost()    { return pick(DEFAULT_SOLAR_ARRAY_V,    DEFAULT_SOLAR_ARRAY_EM);    }

    public static long getTownHallCost() {
        try {
            // The V price is read first. If that read throws, the emerald setting is never
            // consulted and both prices come from the defaults. With v = 10,000 and no positive
            // emerald override, getEmeraldFallback gives 320, and pick chooses between 10,000 and
            // 320.
            long v  = IVConfig.TOWNHALL_UPGRADE_COST.get();
            long em = getEmeraldFallback(IVConfig.TOWNHALL_UPGRADE_COST_EMERALD, v);
            return pick(v, em);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(DEFAULT_TOWNHALL_V, DEFAULT_TOWNHALL_EM);
        }
    }

    public static long getBarracksCost() {
        try {
            long v  = IVConfig.BARRACKS_UPGRADE_COST.get();
            long em = getEmeraldFallback(IVConfig.BARRACKS_UPGRADE_COST_EMERALD, v);
            return pick(v, em);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(DEFAULT_BARRACKS_V, DEFAULT_BARRACKS_EM);
        }
    }

    public static long getWarehouseCost() {
        try {
            long v  = IVConfig.WAREHOUSE_UPGRADE_COST.get();
            long em = getEmeraldFallback(IVConfig.WAREHOUSE_UPGRADE_COST_EMERALD, v);
            return pick(v, em);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(DEFAULT_WAREHOUSE_V, DEFAULT_WAREHOUSE_EM);
        }
    }

    /** Transporter training cost; the emerald price is fixed. */
    public static long getTransporterTrainingCost() {
        try {
            long v = IVConfig.TRANSPORTER_COST.get();
            // The emerald price does not follow the configured V price: raising TRANSPORTER_COST
            // to 1,000 V still charges 5 emeralds.
            return pick(v, 5L);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(250L, 5L);
        }
    }

    /** AutoSorter training cost; the emerald price is fixed. */
    public static long getAutoSorterTrainingCost() {
        try {
            long v = IVConfig.AUTOSORTER_COST.get();
            // The 400 V default below matches GameConfig.UnitCosts.AUTOSORTER, and the emerald
            // price stays at 7 whatever AUTOSORTER_COST holds.
            return pick(v, 7L);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(400L, 7L);
        }
    }

    public static long getVillagersHomeCost() {
        try {
            long v  = IVConfig.VILLAGERS_HOME_UPGRADE_COST.get();
            long em = getEmeraldFallback(IVConfig.VILLAGERS_HOME_UPGRADE_COST_EMERALD, v);
            return pick(v, em);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(DEFAULT_VILLAGERS_HOME_V, DEFAULT_VILLAGERS_HOME_EM);
        }
    }

    public static long getFarmCost() {
        try {
            long v  = IVConfig.FARM_UPGRADE_COST.get();
            long em = getEmeraldFallback(IVConfig.FARM_UPGRADE_COST_EMERALD, v);
            return pick(v, em);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(DEFAULT_FARM_V, DEFAULT_FARM_EM);
        }
    }

    public static long getLumberjackHutCost() {
        try {
            long v  = IVConfig.LUMBERJACK_HUT_UPGRADE_COST.get();
            long em = getEmeraldFallback(IVConfig.LUMBERJACK_HUT_UPGRADE_COST_EMERALD, v);
            return pick(v, em);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(DEFAULT_LUMBERJACK_HUT_V, DEFAULT_LUMBERJACK_HUT_EM);
        }
    }

    public static long getMineCost() {
        try {
            long v  = IVConfig.MINE_UPGRADE_COST.get();
            long em = getEmeraldFallback(IVConfig.MINE_UPGRADE_COST_EMERALD, v);
            return pick(v, em);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(DEFAULT_MINE_V, DEFAULT_MINE_EM);
        }
    }

    public static long getSawmillCost() {
        try {
            long v  = IVConfig.SAWMILL_UPGRADE_COST.get();
            long em = getEmeraldFallback(IVConfig.SAWMILL_UPGRADE_COST_EMERALD, v);
            return pick(v, em);
        } catch (IllegalStateException | NullPointerException e) {
            return pick(DEFAULT_SAWMILL_V, DEFAULT_SAWMILL_EM);
        }
    }

    public static long getWindmillCost() {
        return pick(DEFAULT_WINDMILL_V, DEFAULT_WINDMILL_EM);
    }

    public static long getWaterPurifierCost() {
        return pick(DEFAULT_WATER_PURIFIER_V, DEFAULT_WATER_PURIFIER_EM);
    }

    // ── Internal helper ───────────────────────────────────────────────────────

    /** Configured emerald cost if positive, otherwise the V cost converted at 0.032 (at least 1). */
    private static long getEmeraldFallback(ModConfigSpec.LongValue emeraldValue, long vFallback) {
        try {
            // A null LongValue, a read that throws, or a configured value of 0 or less all fall
            // through to the derived price. Catching everything here means a failed emerald read
            // doesn't throw away the V price the caller already has.
            if (emeraldValue != null) {
                long e = emeraldValue.get();
                if (e > 0L) return e;
            }
        } catch (Exception ignored) {}
        // 20 V × 0.032 = 0.64 rounds to 1. 10 V × 0.032 = 0.32 rounds to 0 and is raised to 1. A V
        // price of 0 or less also costs 1 emerald.
        return Math.max(1L, Math.round(vFallback * 0.032));
    }
}
