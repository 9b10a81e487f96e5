package com.fenravan.iv.village;

import net.minecraft.server.level.ServerLevel;

/**
 * The daily settlement that keeps villages self-sustaining without any player attention: collecting income into
 * each village's treasury and consuming food to satisfy villagers.
 */
public final class VillageUpkeep {
    /** Daily income as a multiple of the village's daily demand value. */
    private static final double INCOME_COVERAGE = 1.15;
    /** Income stops raising the treasury beyond this many days of demand value. */
    private static final int TREASURY_CAP_DAYS = 20;
    /** Largest daily change of food satisfaction. */
    private static final float FOOD_STEP = 0.25f;

    private VillageUpkeep() {}

    public static void settleDay(ServerLevel level, VillageProfile village) {
        collectIncome(village);
        consumeFood(village);
    }

    private static void collectIncome(VillageProfile village) {
        long dailyNeed = VillagePricing.dailyDemandValue(village);
        if (dailyNeed <= 0) return;
        // Example: a daily need of 200 gives income 230 and a treasury cap of 4000.
        long income = Math.round(dailyNeed * INCOME_COVERAGE);
        long cap = dailyNeed * TREASURY_CAP_DAYS;
        // Income tops up only to the cap, so the last day before it may add less than full income.
        long next = Math.min(cap, village.getTreasury() + income);
        // Income never lowers a treasury that is already above the cap.
        village.setTreasury(Math.max(village.getTreasury(), next));
    }

    private static void consumeFood(VillageProfile village) {
        // 4 food units per villager per day
        int needed = 4 * Math.max(1, village.getPopulation());
        int eaten = 0;
        for (VillageDemand.Entry entry : village.demand()) {
            if (entry.category() != VillageDemand.Category.FOOD) continue;
            // Food items are eaten in demand-list order, so earlier entries are emptied first.
            if (eaten >= needed) break;
            eaten += village.takeStored(entry.itemId(), needed - eaten);
        }
        float satisfaction = village.getFoodSatisfaction();
        if (eaten >= needed) {
            // Recovers slowly when well fed (~4 full days to go from 0 to 1.0).
            village.setFoodSatisfaction(satisfaction + FOOD_STEP);
        } else {
            // Proportional to the shortfall — a total famine (0 eaten) hits at the full FOOD_STEP.
            float shortfall = 1f - ((float) eaten / Math.max(1, needed));
            village.setFoodSatisfaction(satisfaction - (FOOD_STEP * shortfall));
        }
    }

    /** Whether a village is currently well-fed enough to grow: residents below its tier's cap, a house at it. */
    public static boolean canGrow(VillageProfile village) {
        // Growth needs 0.6 food satisfaction; upkeep alone does not grow.
        return village.getFoodSatisfaction() >= 0.6f;
    }
}
