/*
 * Runs a standalone self-check of WorkAccessPolicy from main, calling choose with seven boolean
 * flags and isReasonableRise with rise heights, and comparing each result with the expected value.
 * Each private check method makes its own assertions and returns how many it made, and main adds
 * these up for the final OK line. The first failing assertion throws an AssertionError with a
 * prefixed message, which stops the run before anything is printed.
 */
package com.fenravan.iv.citizen.build;

public final class WorkAccessPolicySelfTest {

    private WorkAccessPolicySelfTest() {}

    public static void main(String[] args) {
        // The total counts assertions, not methods, and it relies on the return values written by
        // hand in each helper, so update those whenever a require call is added or removed.
        int checks = 0;

        // Den errichteten gerüstsatz schlägt nichts anderes.
        checks += scaffoldingWinsOverEverything();

        checks += craftableCountsAsOwned();

        // Feststehende leitern müssen an einer wand hängen.
        checks += aLadderNeedsAWallBehindIt();

        checks += blocksAreTheLastResortNotTheFirst();

        checks += nothingAtAllIsNotSilence();

        // Nur sinnvolle Höhen bekommen ein Gerüst.
        checks += onlySensibleHeightsGetStaging();

        System.out.println("WorkAccessPolicySelfTest: OK (" + checks + " checks)");
    }

    private static int scaffoldingWinsOverEverything() {
        // Every flag is true except the second, and the expected result is SCAFFOLDING.
        require(WorkAccessPolicy.choose(true, false, true, true, true, true, true)
                        == WorkAccessPolicy.Means.SCAFFOLDING,
                "mit Gerüst im Inventar darf nichts anderes gewählt werden");
        return 1;
    }

    private static int craftableCountsAsOwned() {
        require(WorkAccessPolicy.choose(false, true, true, true, true, true, true)
                        == WorkAccessPolicy.Means.SCAFFOLDING,
                "Bambus und Faden bedeuten Gerüst, nicht Leiter");
        // The first, second, third and seventh flags are false and the rest are true, and LADDER
        // is still expected.
        require(WorkAccessPolicy.choose(false, false, false, true, true, true, false)
                        == WorkAccessPolicy.Means.LADDER,
                "Stöcke für Leitern zählen ebenso");
        return 2;
    }

    private static int aLadderNeedsAWallBehindIt() {
        // This case and the next differ only in the fifth flag: false is expected to give BLOCK
        // and true to give LADDER.
        require(WorkAccessPolicy.choose(false, false, true, true, false, true, false)
                        == WorkAccessPolicy.Means.BLOCK,
                "ohne Wand im Rücken darf keine Leiter gewählt werden");
        require(WorkAccessPolicy.choose(false, false, true, true, true, true, false)
                        == WorkAccessPolicy.Means.LADDER,
                "mit Wand im Rücken ist die Leiter richtig");
        return 2;
    }

    private static int blocksAreTheLastResortNotTheFirst() {
        // This pair differs only in the seventh flag: true is expected to give FETCH_MATERIAL and
        // false to give BLOCK.
        require(WorkAccessPolicy.choose(false, false, false, false, true, true, true)
                        == WorkAccessPolicy.Means.FETCH_MATERIAL,
                "mit Beschaffungsmöglichkeit wird nicht sofort aufgesäult");
        require(WorkAccessPolicy.choose(false, false, false, false, true, true, false)
                        == WorkAccessPolicy.Means.BLOCK,
                "ohne Beschaffung tragen die vorhandenen Blöcke");
        return 2;
    }

    private static int nothingAtAllIsNotSilence() {
        // Here the sixth flag is also false, so the seventh flag alone decides between
        // FETCH_MATERIAL and NONE.
        require(WorkAccessPolicy.choose(false, false, false, false, true, false, true)
                        == WorkAccessPolicy.Means.FETCH_MATERIAL,
                "ohne jedes Material muss beschafft werden");
        require(WorkAccessPolicy.choose(false, false, false, false, true, false, false)
                        == WorkAccessPolicy.Means.NONE,
                "erst wenn auch das aussichtslos ist, gibt es kein Mittel");
        return 2;
    }

    private static int onlySensibleHeightsGetStaging() {
        // The boundary cases 1 (rejected), 2 (accepted), 16 (accepted) and 17 (rejected) pin the
        // accepted range to 2 through 16, inclusive at both ends.
        require(!WorkAccessPolicy.isReasonableRise(1), "ein Block Anstieg braucht kein Gerüst");
        require(WorkAccessPolicy.isReasonableRise(2), "zwei Blöcke schon");
        require(WorkAccessPolicy.isReasonableRise(3), "Gretas Wandkrone muss erreichbar sein");
        require(WorkAccessPolicy.isReasonableRise(16), "die Obergrenze selbst gilt noch");
        require(!WorkAccessPolicy.isReasonableRise(17), "darüber wird das Gerüst teurer als der Bau");
        return 5;
    }

    /**
     * The check throws explicitly instead of using the assert keyword, so it fails the same way
     * whether or not JVM assertions are enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("WorkAccessPolicySelfTest: " + message);
        }
    }
}
