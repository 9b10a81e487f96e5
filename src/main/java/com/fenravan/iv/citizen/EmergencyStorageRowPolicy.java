/*
 * Rules for a row of at most eight emergency chests: when it is full, the step for each of four
 * candidate directions, and which offsets touch it.
 */
package com.fenravan.iv.citizen;

final class EmergencyStorageRowPolicy {

    static final int MAX_ROW_CHESTS = 8;
    static final int CANDIDATES = 4;

    private EmergencyStorageRowPolicy() {
    }

    static boolean rowIsFull(int placed) {
        return placed >= MAX_ROW_CHESTS;
    }

    /**
     * Candidates 0 and 1 step +1 and -1 along the axis, 2 and 3 along the cross axis; out-of-range
     * values are clamped, so 7 acts as 3.
     */
    static int axisStep(int candidate) {
        return switch (clamp(candidate)) {
            case 0 -> 1;
            case 1 -> -1;
            default -> 0;
        };
    }

    static int crossStep(int candidate) {
        return switch (clamp(candidate)) {
            case 2 -> 1;
            case 3 -> -1;
            default -> 0;
        };
    }

    static boolean touchesRow(int dx, int dy, int dz) {
        return dy == 0 && Math.abs(dx) + Math.abs(dz) == 1;
    }

    private static int clamp(int candidate) {
        return candidate < 0 ? 0 : Math.min(candidate, CANDIDATES - 1);
    }
}
