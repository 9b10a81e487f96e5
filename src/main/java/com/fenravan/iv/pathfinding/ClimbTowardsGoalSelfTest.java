/*
 * Runs standalone checks of SmartNavigationManager.climbLeadsTowardsGoal. Each helper asserts the
 * expected result for fixed argument triples and returns how many checks it made, and main sums
 * these and prints 9 when all pass. The first failing check throws an AssertionError carrying its
 * message instead.
 */
package com.fenravan.iv.pathfinding;

public final class ClimbTowardsGoalSelfTest {
    private ClimbTowardsGoalSelfTest() {
    }

    public static void main(String[] args) {
        int checks = 0;
        checks += theShaftOscillationStaysBlocked();
        checks += climbingTowardsTheGoalIsAllowed();
        checks += oneRungOverAWallOnTheOwnLevelIsAllowed();
        checks += aWholeShaftOnTheOwnLevelIsStillRefused();
        System.out.println("ClimbTowardsGoalSelfTest: OK (" + checks + " checks)");
    }

    private static int theShaftOscillationStaysBlocked() {
        // These two expectations, (61, 75, 60) refused and (61, 75, 62) accepted, differ only in
        // the third argument, so they pin down the direction the result depends on.
        require(!SmartNavigationManager.climbLeadsTowardsGoal(61, 75, 60),
                "abwärts weg vom hoch gelegenen Depot muss weiter abgelehnt werden");
        require(SmartNavigationManager.climbLeadsTowardsGoal(61, 75, 62),
                "aufwärts zum hoch gelegenen Depot ist richtig");
        return 2;
    }

    private static int climbingTowardsTheGoalIsAllowed() {
        require(SmartNavigationManager.climbLeadsTowardsGoal(60, 65, 63), "aufwärts zum Ziel");
        require(SmartNavigationManager.climbLeadsTowardsGoal(80, 70, 74), "abwärts zum Ziel");
        require(SmartNavigationManager.climbLeadsTowardsGoal(60, 62, 64), "gleicher Abstand bleibt zulässig");
        return 3;
    }

    /**
     * With the first two arguments equal at 78, a third argument one away (79 or 77) must pass.
     * This method and the next one pin that down, since two or more away (80 or 70) must fail.
     */
    private static int oneRungOverAWallOnTheOwnLevelIsAllowed() {
        require(SmartNavigationManager.climbLeadsTowardsGoal(78, 78, 79),
                "eine Sprosse hinauf bei Ziel auf gleicher Höhe muss erlaubt sein");
        require(SmartNavigationManager.climbLeadsTowardsGoal(78, 78, 77), "und ebenso eine Sprosse hinunter");
        return 2;
    }

    private static int aWholeShaftOnTheOwnLevelIsStillRefused() {
        require(!SmartNavigationManager.climbLeadsTowardsGoal(78, 78, 80),
                "zwei Blöcke hoch bei Ziel auf gleicher Höhe bleibt abgelehnt");
        require(!SmartNavigationManager.climbLeadsTowardsGoal(78, 78, 70), "und acht Blöcke hinunter erst recht");
        return 2;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("ClimbTowardsGoalSelfTest: " + message);
        }
    }
}
