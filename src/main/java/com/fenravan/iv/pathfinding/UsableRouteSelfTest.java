/*
 * Standalone checks, run through main, for the outcomes expected from
 * SmartNavigationManager.isUsableRoute. Each check method asserts a few cases through require and
 * returns how many it asserted. The first failed assertion throws AssertionError and ends the run,
 * so the OK line is printed only when every case passes.
 */
package com.fenravan.iv.pathfinding;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class UsableRouteSelfTest {
    private UsableRouteSelfTest() {
    }

    public static void main(String[] args) {
        int checks = 0;
        // The counts are hard-coded in each method and must be kept equal to its require calls by
        // hand; they add up to 3 + 3 + 1 + 2 = 9.
        checks += theReportedRouteIsRejected();
        checks += aRouteThatLeadsSomewhereIsKept();
        checks += standingOnTheGoalIsNotTheRoutesProblem();
        checks += emptyAndMissingRoutesAreRejected();
        System.out.println("UsableRouteSelfTest: OK (" + checks + " checks)");
    }

    /**
     * Eine Route, die nur aus der eigenen Zelle besteht, fuehrt nirgendwohin
     * und darf nicht als brauchbar gelten, solange das Ziel woanders liegt.
     */
    private static int theReportedRouteIsRejected() {
        // The goal is the diagonal neighbour of the start, one block off in both x and z.
        BlockPos start = new BlockPos(953, 77, -550);
        BlockPos goal = new BlockPos(952, 77, -549);

        // A route made only of the start cell must be rejected while the goal lies elsewhere.
        require(!SmartNavigationManager.isUsableRoute(List.of(start), start, goal),
                "eine Route nur aus der eigenen Zelle darf nicht als brauchbar gelten");
        // Repeating the start cell adds no progress, so this route is expected to be rejected as
        // well.
        require(!SmartNavigationManager.isUsableRoute(List.of(start, start), start, goal),
                "mehrfach dieselbe eigene Zelle ist genauso nutzlos");

        // Heidrun: Route nur aus der eigenen Zelle, Ziel liegt woanders.
        BlockPos heidrun = new BlockPos(882, 60, -517);
        // The same rule must hold for a goal several blocks away in every axis.
        require(!SmartNavigationManager.isUsableRoute(List.of(heidrun), heidrun, new BlockPos(892, 65, -505)),
                "Heidruns Route aus ihrer eigenen Zelle darf nicht installiert werden");
        return 3;
    }

    /**
     * Cases where the route moves the mob off its start cell, which are expected to be accepted.
     */
    private static int aRouteThatLeadsSomewhereIsKept() {
        BlockPos start = new BlockPos(953, 77, -550);
        BlockPos goal = new BlockPos(952, 77, -549);

        require(SmartNavigationManager.isUsableRoute(List.of(goal), start, goal),
                "ein Wegpunkt auf dem Ziel ist brauchbar");
        require(SmartNavigationManager.isUsableRoute(List.of(start, goal), start, goal),
                "eigene Zelle gefolgt von einem echten Schritt ist brauchbar");
        // The intermediate step differs from the start in z only and is expected to be enough.
        require(SmartNavigationManager.isUsableRoute(List.of(new BlockPos(953, 77, -549), goal), start, goal),
                "ein Zwischenschritt gen\u00fcgt");
        return 3;
    }

    /**
     * Wer bereits auf der Ziel-Saeule steht, bekommt von keinem Pfad einen
     * Schritt nach vorn — die Route darf deshalb nicht aus Prinzip verworfen
     * werden.
     */
    private static int standingOnTheGoalIsNotTheRoutesProblem() {
        // Start and goal are the same cell here, so a single-cell route is expected to be
        // accepted. This is the opposite of the expectation in theReportedRouteIsRejected.
        BlockPos here = new BlockPos(953, 77, -550);
        require(SmartNavigationManager.isUsableRoute(List.of(here), here, here),
                "auf dem Ziel stehend darf die Route nicht verworfen werden");
        return 1;
    }

    /**
     * A null list and an empty list must both be rejected rather than throw.
     */
    private static int emptyAndMissingRoutesAreRejected() {
        BlockPos start = new BlockPos(953, 77, -550);
        BlockPos goal = new BlockPos(952, 77, -549);
        require(!SmartNavigationManager.isUsableRoute(null, start, goal), "null ist keine Route");
        require(!SmartNavigationManager.isUsableRoute(List.of(), start, goal), "leer ist keine Route");
        return 2;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("UsableRouteSelfTest: " + message);
        }
    }
}
