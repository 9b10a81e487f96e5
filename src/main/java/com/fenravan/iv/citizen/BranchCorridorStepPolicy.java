/*
 * Picks one-block grid steps toward a target along one axis at a time, choosing the axis with the
 * larger remaining distance. mayRecallToHub allows a return to the hub only at branch depth 0 or
 * less, with no step target, and outside the squared arrival radius.
 */
package com.fenravan.iv.citizen;

final class BranchCorridorStepPolicy {
    private BranchCorridorStepPolicy() {}

    static int stepX(int fromX, int fromZ, int toX, int toZ) {
        if (fromX == toX && fromZ == toZ) {
            return 0;
        }
        return leadsWithX(fromX, fromZ, toX, toZ) ? Integer.compare(toX, fromX) : 0;
    }

    static int stepZ(int fromX, int fromZ, int toX, int toZ) {
        if (fromX == toX && fromZ == toZ) {
            return 0;
        }
        return leadsWithX(fromX, fromZ, toX, toZ) ? 0 : Integer.compare(toZ, fromZ);
    }

    static boolean isAlreadyThere(int fromX, int fromZ, int toX, int toZ) {
        return fromX == toX && fromZ == toZ;
    }

    private static boolean leadsWithX(int fromX, int fromZ, int toX, int toZ) {
        // Ties favour x: from (0,0) to (3,-3) the step is x+1 and z 0. The long casts keep
        // differences of extreme ints from overflowing.
        return Math.abs((long) toX - fromX) >= Math.abs((long) toZ - fromZ);
    }

    static boolean mayRecallToHub(
            int branchDepth,
            boolean hasStepTarget,
            double distanceToHubSq,
            double arrivalRadiusSq) {
        return branchDepth <= 0 && !hasStepTarget && distanceToHubSq > arrivalRadiusSq;
    }
}
