package com.fenravan.iv.citizen;

final class RentalMiningUpgradePolicy {
    private RentalMiningUpgradePolicy() {}

    /**
     * Next pickaxe tier to aim for, or 0 when the held tier already suffices.
     * Below tier 2, tier 2 always comes first.
     */
    static int nextPickaxeTier(int recipeTier, int heldTier) {
        int required = Math.max(0, Math.min(5, recipeTier));
        int held = Math.max(0, Math.min(5, heldTier));
        if (required == 0 || held >= required) return 0;
        if (held < 2 && required >= 2) return 2;
        return required;
    }

    /**
     * Smelt only when there is a shortfall and the carried raw iron can cover
     * all of it.
     */
    static boolean canSmeltMissingIron(int afterPlannedRecipes, int carriedIngots, int rawIron) {
        // Negative counts are treated as zero; the long sum avoids overflow.
        int ingots = Math.max(0, carriedIngots);
        int raw = Math.max(0, rawIron);
        return afterPlannedRecipes > ingots && raw > 0
                && (long) ingots + raw >= afterPlannedRecipes;
    }

}
