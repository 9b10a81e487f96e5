package com.fenravan.iv.citizen;

import java.util.List;

/**
 * Pure planning model for placing a blueprint on varying terrain.
 *
 * <p>A blueprint is evaluated once for every building column. The anchor may be moved by at most
 * {@value #MAX_ANCHOR_SHIFT} blocks up or down. Shifts are ranked by:
 * <ol>
 *   <li>lowest total cutting/filling work,</li>
 *   <li>smallest height adjustment, and</li>
 *   <li>the positive shift when two shifts of equal size need the same work.</li>
 * </ol></p>
 */
public final class BuildSiteSurveyPolicy {

    /** Maximum vertical movement from the requested blueprint anchor. */
    public static final int MAX_ANCHOR_SHIFT = 16;

    /** Maximum empty depth below the floor that a column may need filled. */
    public static final int MAX_FILL_DEPTH = 16;

    /** Weights of filled and cut cells in the work estimate. */
    public static final int FILL_WEIGHT = 2;
    public static final int CUT_WEIGHT = 1;

    /** Cells above the blueprint height that are also cleared. */
    public static final int CLEAR_HEADROOM = 3;

    /** Maximum work allowed per build column. */
    public static final int WORK_BUDGET_PER_COLUMN = 8;

    /** Returned by {@link #work(Column, int)} when a required footprint cannot be reached. */
    public static final long UNSUPPORTED = Long.MAX_VALUE;

    /**
     * Solid flags of a surveyed column. Entry i covers block Y {@code windowMinY + i}.
     */
    public record Column(boolean[] solid, int windowMinY, int floorY, int height) {}

    private BuildSiteSurveyPolicy() {
    }

    /**
     * Heights outside the surveyed window, and missing columns, read as not solid.
     */
    public static boolean isSolid(Column column, int y) {
        if (column == null || column.solid() == null) return false;
        int index = y - column.windowMinY();
        return index >= 0 && index < column.solid().length && column.solid()[index];
    }

    /** Solid cells from the floor translated by {@code shift} up to the height plus headroom. */
    public static int cut(Column column, int shift) {
        if (column == null) return 0;
        // Positive shift lowers the floor: floorY 64 with shift 2 gives floor 62.
        int floor = column.floorY() - shift;
        // Height below 1 counts as 1. Example: height 5 covers floor through floor+7, eight cells.
        int top = floor + Math.max(1, column.height()) + CLEAR_HEADROOM;
        int cut = 0;
        for (int y = floor; y < top; y++) if (isSolid(column, y)) cut++;
        return cut;
    }

    /** Empty cells below the new floor down to the first solid block, or -1 when none is within reach. */
    public static int fill(Column column, int shift) {
        if (column == null) return 0;
        int floor = column.floorY() - shift;
        // Depth 0 means the block right under the floor is solid; 17 empty cells below the floor
        // give -1.
        for (int depth = 0; depth <= MAX_FILL_DEPTH; depth++) {
            if (isSolid(column, floor - 1 - depth)) return depth;
        }
        return -1;
    }

    public static long work(Column column, int shift) {
        int fill = fill(column, shift);
        // A column with no support within reach makes this shift unusable, not merely costly.
        if (fill < 0) return UNSUPPORTED;
        // Example: fill 3 and cut 4 give 2*3 + 1*4 = 10.
        return (long) FILL_WEIGHT * fill + (long) CUT_WEIGHT * cut(column, shift);
    }

    public static long totalWork(List<Column> columns, int shift) {
        // An empty or null list has no usable shift.
        if (columns == null || columns.isEmpty()) return UNSUPPORTED;
        long total = 0L;
        for (Column column : columns) {
            long columnWork = work(column, shift);
            if (columnWork == UNSUPPORTED) return UNSUPPORTED;
            total += columnWork;
        }
        return total;
    }

    /** Chooses the ranked minimum. The caller is responsible for the resulting work budget. */
    public static int bestShift(List<Column> columns, int maximumShift) {
        // Negative maximums clamp to 0 and large ones to MAX_ANCHOR_SHIFT, so only shift 0 is
        // tried for a request of zero or less.
        int maximum = Math.max(0, Math.min(maximumShift, MAX_ANCHOR_SHIFT));
        int bestShift = 0;
        // Zero is the starting best, so a nonzero shift must do strictly less work to win, since
        // on a tie prefers never beats distance 0.
        long bestWork = totalWork(columns, 0);
        for (int shift = -maximum; shift <= maximum; shift++) {
            if (shift == 0) continue;
            long candidateWork = totalWork(columns, shift);
            if (candidateWork == UNSUPPORTED) continue;
            if (bestWork == UNSUPPORTED
                    || candidateWork < bestWork
                    || (candidateWork == bestWork && prefers(shift, bestShift))) {
                bestShift = shift;
                bestWork = candidateWork;
            }
        }
        // If no shift is supported, 0 is returned; callers must check the work themselves.
        return bestWork == UNSUPPORTED ? 0 : bestShift;
    }

    private static boolean prefers(int candidateShift, int currentShift) {
        int candidateDistance = Math.abs(candidateShift);
        int currentDistance = Math.abs(currentShift);
        return candidateDistance < currentDistance
                || (candidateDistance == currentDistance && candidateShift > currentShift);
    }

    public static boolean isWithinBudget(long work, int columnCount) {
        // Example: 10 columns allow at most 80 work; zero columns never fit.
        return work != UNSUPPORTED && columnCount > 0
                && work <= (long) WORK_BUDGET_PER_COLUMN * columnCount;
    }
}
