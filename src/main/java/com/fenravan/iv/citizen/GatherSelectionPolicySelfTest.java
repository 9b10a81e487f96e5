/*
 * Standalone check of GatherSelectionPolicy run through main: each case compares two scored
 * candidates, any failure throws AssertionError with a German message, and success prints how many
 * checks passed.
 */
package com.fenravan.iv.citizen;

public final class GatherSelectionPolicySelfTest {

    /**
     * These tiers match the policy's detours: 1 adds nothing, 2 adds 8 blocks, 3 adds 16, and
     * MAX_VALUE marks an unusable block.
     */
    private static final int ORDERED = 1;
    private static final int ORE = 2;
    private static final int FILLER = 3;
    private static final int UNUSABLE = Integer.MAX_VALUE;

    private GatherSelectionPolicySelfTest() {}

    public static void main(String[] args) {
        int checks = 0;

        // Each case returns how many requires it made, so the printed count follows the cases.
        checks += theOrderIsNeverOutranked();
        checks += oreIsWorthAShortDetour();
        checks += fillerOnlyWinsUnderfoot();
        checks += unusableAlwaysLoses();
        checks += theBudgetIsWhereItIsClaimedToBe();

        System.out.println("GatherSelectionPolicySelfTest: OK (" + checks + " checks)");
    }

    private static int theOrderIsNeverOutranked() {
        int checks = 0;
        // At equal distance tier 1 wins by 8 against ore and by 16 against filler, whatever the
        // distance.
        for (double d : new double[]{0.5, 1.0, 4.0, 12.0, 30.0}) {
            require(beats(ORDERED, d, ORE, d),
                    "auf " + d + " Blöcke verliert das bestellte Material gegen Erz");
            require(beats(ORDERED, d, FILLER, d),
                    "auf " + d + " Blöcke verliert das bestellte Material gegen Füllmaterial");
            checks += 2;
        }
        return checks;
    }

    private static int oreIsWorthAShortDetour() {
        int checks = 0;

        // Ore at 2 scores 10 against 30; ordered at 15 scores 15 against ore at 20 scoring 28;
        // ordered at 1 scores 1 against 12.
        require(beats(ORE, 2.0, ORDERED, 30.0),
                "Erz auf 2 Blöcke verliert gegen bestelltes Material auf 30");
        require(beats(ORDERED, 15.0, ORE, 20.0),
                "der Auftrag auf 15 Blöcke verliert gegen Erz auf 20");
        require(beats(ORDERED, 1.0, ORE, 4.0),
                "der Auftrag direkt daneben verliert gegen Erz drei Schritte weiter");
        checks += 3;

        require(beats(ORDERED, 10.0, ORDERED, 15.0),
                "auf Rang 1 gewinnt nicht der nähere Block");
        require(!beats(ORDERED, 15.0, ORDERED, 10.0),
                "auf Rang 1 gewinnt der entferntere Block");
        // Ore at 10 scores 18, so ordered at 15 still wins.
        require(beats(ORDERED, 15.0, ORE, 10.0),
                "ohne Erzbedarf gewinnt Erz auf 10 gegen den Auftrag auf 15");
        checks += 3;

        return checks;
    }

    private static int fillerOnlyWinsUnderfoot() {
        int checks = 0;

        // Filler at 1 scores 17 against 25; ordered at 10 beats filler at 20, which scores 36; ore
        // at 6 scores 14 against filler's 22.
        require(beats(FILLER, 1.0, ORDERED, 25.0),
                "Erde direkt vor der Nase verliert gegen bestelltes Material auf 25");
        require(beats(ORDERED, 10.0, FILLER, 20.0),
                "der Auftrag auf 10 Blöcke verliert gegen Erde auf 20");
        require(beats(ORE, 6.0, FILLER, 6.0),
                "bei gleicher Entfernung verliert Erz gegen Erde");
        checks += 3;

        return checks;
    }

    private static int unusableAlwaysLoses() {
        int checks = 0;
        for (int tier : new int[]{ORDERED, ORE, FILLER}) {
            // Even 60 blocks plus the 16-block detour, 76 in all, stays below Double.MAX_VALUE.
            require(beats(tier, 60.0, UNUSABLE, 0.0),
                    "ein unbrauchbarer Block auf 0 schlägt Rang " + tier + " auf 60");
            checks++;
        }
        require(score(UNUSABLE, 0.0) == Double.MAX_VALUE,
                "unbrauchbar muss die schlechteste mögliche Bewertung sein");
        checks++;
        return checks;
    }

    private static int theBudgetIsWhereItIsClaimedToBe() {
        int checks = 0;

        double oreBudget = GatherSelectionPolicy.ORE_DETOUR_BLOCKS;
        double fillerBudget = GatherSelectionPolicy.FILLER_DETOUR_BLOCKS;

        require(GatherSelectionPolicy.tierDetour(ORDERED) == 0.0,
                "das bestellte Material darf kein Umwegbudget haben — es ist das Ziel");
        require(fillerBudget > oreBudget,
                "Füllmaterial muss ein größeres Budget haben als Erz, sonst wäre Erde so viel wert wie Eisen");
        checks += 2;

        double d = 10.0;
        // Ore at 10 and ordered at 18 both score 18, so the tie sits exactly at the 8-block
        // budget; the tolerance absorbs rounding from sqrt.
        require(Math.abs(score(ORE, d) - score(ORDERED, d + oreBudget)) < 1e-9,
                "die Budgetkante liegt nicht bei " + oreBudget + " Blöcken");
        // Shifting either side by 0.01 must tip the result: 17.99 beats 18, and 18 beats 18.01.
        require(beats(ORE, d - 0.01, ORDERED, d + oreBudget),
                "knapp innerhalb des Budgets gewinnt das Erz nicht");
        require(beats(ORDERED, d + oreBudget, ORE, d + 0.01),
                "knapp außerhalb des Budgets gewinnt der Auftrag nicht");
        checks += 3;

        return checks;
    }

    private static double score(int tier, double blocks) {
        // Squares the distance because the policy expects a squared distance and takes its root.
        return GatherSelectionPolicy.score(tier, blocks * blocks);
    }

    private static boolean beats(int tierA, double blocksA, int tierB, double blocksB) {
        // Only a strictly lower score wins, so a tie counts as a loss for A.
        return score(tierA, blocksA) < score(tierB, blocksB);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("GatherSelectionPolicySelfTest: " + message);
        }
    }
}
