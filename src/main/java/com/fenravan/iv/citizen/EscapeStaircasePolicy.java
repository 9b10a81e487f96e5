/*
 * Limits for cutting an escape staircase: each step rises one block onto a side-adjacent cell with
 * three cells cleared, climbing stops at 32 steps or the target height, and blocked attempts
 * rotate a quarter turn each.
 */
package com.fenravan.iv.citizen;

final class EscapeStaircasePolicy {

    static final int MAX_STEPS = 32;

    static final int HEADROOM_CELLS = 3;

    private EscapeStaircasePolicy() {
    }

    static boolean isEscapeStep(int dx, int dy, int dz) {
        return dy == 1
                && Math.abs(dx) + Math.abs(dz) == 1
                && StoneStairDescentPolicy.isWalkableRise(dx, dy, dz);
    }

    static int cellsToClearPerStep() {
        return HEADROOM_CELLS;
    }

    static boolean shouldKeepClimbing(int stepsCut, int feetY, int targetY) {
        return stepsCut < MAX_STEPS && feetY < targetY;
    }

    static int stepsRemaining(int feetY, int targetY) {
        return Math.max(0, targetY - feetY);
    }

    static boolean exhausted(int stepsCut) {
        return stepsCut >= MAX_STEPS;
    }

    /**
     * Negative counts act as zero, and attempt 5 turns one quarter because only four directions
     * exist.
     */
    static int quarterTurnsForAttempt(int blockedAttempts) {
        return Math.floorMod(Math.max(0, blockedAttempts), 4);
    }

    static boolean allDirectionsTried(int blockedAttempts) {
        return blockedAttempts >= 4;
    }
}
