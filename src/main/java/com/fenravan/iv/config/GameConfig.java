/*
 * Holds fixed game tuning values in nested static holders: unit and building prices, search boxes
 * around a player, economy limits, distances, timings, capacities and thresholds. Prices are
 * stored in V and converted on read by CurrencySystem.convertPrice according to the mutable
 * CurrencySystem.ACTIVE_CURRENCY field. The deprecated BuildingCosts getters instead delegate to
 * BuildingCostConfig, which takes its currency from IVConfig. Search boxes are rebuilt from the
 * player's position on each call.
 */
package com.fenravan.iv.config;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

public class GameConfig {

    /**
     * ACTIVE_CURRENCY here is a plain public static field, separate from IVConfig.ACTIVE_CURRENCY,
     * and it steers UnitCosts.getCost and the non-deprecated BuildingCosts getters.
     */
    public static class CurrencySystem {
        public static final String DEFAULT_CURRENCY = "V";
        public static final String EMERALD_CURRENCY = "emerald";

        /** Active currency selector. */
        public static String ACTIVE_CURRENCY = "V";

        /**
         * Matching ignores case, so "v" and any unrecognised value display as "V"; a null
         * ACTIVE_CURRENCY throws NullPointerException.
         */
        public static String getCurrencyName() {
            return switch (ACTIVE_CURRENCY.toLowerCase()) {
                case "emerald" -> "Emerald";
                case "v"       -> "V";
                default        -> "V";
            };
        }

        // Currency conversion rates (base = V)
        public static long convertPrice(long vPrice, String targetCurrency) {
            return switch (targetCurrency.toLowerCase()) {
                // This uses the same 0.032 rate and minimum of 1 as
                // BuildingCostConfig.getEmeraldFallback: 500 V gives 16, and 10 V gives 0.32,
                // which rounds to 0 and becomes 1.
                case "emerald" -> Math.max(1L, Math.round(vPrice * 0.032));
                case "v"       -> vPrice;
                // An unrecognised target currency returns the V price unchanged.
                default        -> vPrice;
            };
        }
    }

    public static class UnitCosts {
        public static final long SOLDIER_MELEE     = 500L;
        public static final long SOLDIER_ARCHER    = 750L;
        public static final long SOLDIER_CROSSBOW  = 1000L;
        public static final long TRAINING_COST     = 1000L;

        public static final long FARMER        = 300L;
        public static final long LUMBERJACK    = 300L;
        public static final long MINER         = 400L;
        public static final long BUILDER       = 350L;
        public static final long RANCHER       = 300L;
        public static final long MILLER        = 300L;
        public static final long CARPENTER     = 350L;
        public static final long CRAFTSMAN     = 350L;
        public static final long TRANSPORTER   = 250L;
        public static final long AUTOSORTER    = 400L;
        public static final long SORTER        = 300L;
        public static final long WATERPURIFIER = 350L;
        public static final long SCHOLAR       = 500L;
        public static final long VILLAGER      = 400L;
        public static final long SOLDIER       = 500L;

        public static final long ARCHER            = 750L;
        public static final long CROSSBOW_SOLDIER  = 1000L;

        public static long getCost(String unitType) {
            // Matching ignores case. An unknown or misspelled unit type falls back to the soldier
            // price of 500 rather than failing. "crossbow" maps to CROSSBOW_SOLDIER.
            long baseCost = switch (unitType.toLowerCase()) {
                case "villager"     -> VILLAGER;
                case "soldier"      -> SOLDIER;
                case "archer"       -> ARCHER;
                case "crossbow"     -> CROSSBOW_SOLDIER;
                case "farmer"       -> FARMER;
                case "lumberjack"   -> LUMBERJACK;
                case "miner"        -> MINER;
                case "builder"      -> BUILDER;
                case "rancher"      -> RANCHER;
                case "miller"       -> MILLER;
                case "carpenter"    -> CARPENTER;
                case "craftsman"    -> CRAFTSMAN;
                case "transporter"  -> TRANSPORTER;
                case "autosorter"   -> AUTOSORTER;
                case "sorter"       -> SORTER;
                case "waterpurifier"-> WATERPURIFIER;
                case "scholar"      -> SCHOLAR;
                default             -> SOLDIER;
            };
            // The V base is converted here, so under "emerald" an archer costs round(750 × 0.032)
            // = 24.
            return CurrencySystem.convertPrice(baseCost, CurrencySystem.ACTIVE_CURRENCY);
        }
    }

    public static class BuildingCosts {
        public static final long BARRACKS_UPGRADE       = 5000L;
        public static final long TOWNHALL_UPGRADE       = 10000L;
        public static final long WAREHOUSE_UPGRADE      = 7500L;
        public static final long VILLAGERS_HOME_UPGRADE = 3000L;
        public static final long FARM_UPGRADE           = 3000L;
        public static final long LUMBERJACK_HUT_UPGRADE = 4000L;
        public static final long MINE_UPGRADE           = 4500L;
        public static final long BUILDERS_HUT_UPGRADE   = 5000L;
        public static final long RANCHER_UPGRADE        = 3500L;
        /**
         * This 2,000 V price is separate from the 400 V AutoSorter training cost in UnitCosts and
         * BuildingCostConfig.
         */
        public static final long AUTOSORTER_COST        = 2000L;

        // ── Solar array and prison costs ──────────────────────────────────────
        public static final long SOLAR_ARRAY_UPGRADE   = 5000L; // solar_array building
        /**
         * No getter here converts the prison and guard prices, so reading these constants directly
         * gives V amounts whatever the currency is.
         */
        public static final long PRISON_UPGRADE        = 6000L; // prison building upgrade
        public static final long PRISON_GUARD_HIRE     = 5000L; // guard unit purchase

        /** The deprecated getters delegate to BuildingCostConfig. */
        @Deprecated public static long getBarracksUpgradeCost()       { return BuildingCostConfig.getBarracksCost(); }
        @Deprecated public static long getTownhallUpgradeCost()       { return BuildingCostConfig.getTownHallCost(); }
        @Deprecated public static long getWarehouseUpgradeCost()      { return BuildingCostConfig.getWarehouseCost(); }
        @Deprecated public static long getVillagersHomeUpgradeCost()  { return BuildingCostConfig.getVillagersHomeCost(); }
        @Deprecated public static long getFarmUpgradeCost()           { return BuildingCostConfig.getFarmCost(); }
        @Deprecated public static long getLumberjackHutUpgradeCost()  { return BuildingCostConfig.getLumberjackHutCost(); }
        @Deprecated public static long getMineUpgradeCost()           { return BuildingCostConfig.getMineCost(); }
        /**
         * These three getters convert their own constants with CurrencySystem.ACTIVE_CURRENCY,
         * while the deprecated getters above follow IVConfig. If the two selectors differ, the
         * builders hut can cost 5,000 V here and 160 emeralds through BuildingCostConfig.
         */
        public static long getBuildersHutUpgradeCost()  { return CurrencySystem.convertPrice(BUILDERS_HUT_UPGRADE, CurrencySystem.ACTIVE_CURRENCY); }
        public static long getRancherUpgradeCost()      { return CurrencySystem.convertPrice(RANCHER_UPGRADE, CurrencySystem.ACTIVE_CURRENCY); }
        public static long getAutosorterCost()          { return CurrencySystem.convertPrice(AUTOSORTER_COST, CurrencySystem.ACTIVE_CURRENCY); }
    }

    public static class SearchRanges {
        public static final double SOLDIER_GROUP    = 48.0;
        public static final double WORKER_SIGHT     = 32.0;
        public static final double VILLAGE_RANGE    = 64.0;
        public static final int    Y_OFFSET_DOWN    = 16;
        public static final int    Y_OFFSET_UP      = 16;

        /**
         * The box reaches 48 blocks each way horizontally and 16 below to 16 above the player's Y.
         * For a player at the origin it runs from (-48,-16,-48) to (48,16,48).
         */
        public static AABB createSoldierSearchBox(ServerPlayer player) {
            return new AABB(
                player.getX() - SOLDIER_GROUP, player.getY() - Y_OFFSET_DOWN, player.getZ() - SOLDIER_GROUP,
                player.getX() + SOLDIER_GROUP, player.getY() + Y_OFFSET_UP,   player.getZ() + SOLDIER_GROUP
            );
        }

        /**
         * The vertical extent matches the soldier box, but it reaches only 32 horizontally, so the
         * box is 64 × 32 × 64.
         */
        public static AABB createWorkerSearchBox(ServerPlayer player) {
            return new AABB(
                player.getX() - WORKER_SIGHT, player.getY() - Y_OFFSET_DOWN, player.getZ() - WORKER_SIGHT,
                player.getX() + WORKER_SIGHT, player.getY() + Y_OFFSET_UP,   player.getZ() + WORKER_SIGHT
            );
        }
    }

    public static class VillageEconomics {
        public static final int BED_COST           = 5;
        public static final int REFUND_PERCENTAGE  = 50;
        public static final int MAX_VILLAGERS_BASE = 20;
        public static final int MAX_SOLDIERS_BASE  = 10;

        /**
         * Integer division truncates: a cost of 5 refunds 2 (250/100), and a cost of 1 refunds 0.
         * cost × 50 is computed in int, so costs above about 42.9 million overflow before the
         * division.
         */
        public static int calculateRefund(int cost) { return (cost * REFUND_PERCENTAGE) / 100; }
    }

    /**
     * SIGHT_LINE and EXTENDED_REACH equal SearchRanges.WORKER_SIGHT and VILLAGE_RANGE but are
     * separate constants, so changing one leaves the other as it was.
     */
    public static class ReachDistances {
        public static final double INTERACTION    = 5.0;
        public static final double SIGHT_LINE     = 32.0;
        public static final double EXTENDED_REACH = 64.0;
    }

    public static class Timings {
        public static final int SLEEP_TICKS      = 1200;
        public static final int WAKE_UP_DELAY    = 100;
        public static final int COMMAND_COOLDOWN = 20;
    }

    public static class Capacities {
        public static final int BARRACKS_SOLDIERS = 30;
        public static final int VILLAGE_JOBS      = 50;
        public static final int WAREHOUSE_SLOTS   = 100;
    }

    public static class Notifications {
        public static final float CAPACITY_WARNING_THRESHOLD = 0.75F;
        public static final float LOW_RESOURCES_THRESHOLD    = 0.25F;
    }
}
