/*
 * Computes sizes and cell positions for a generated prison from a city flag and a requested level
 * clamped to 1..5. Cells come in left/right pairs, with rows 7 deep along Z from z = 10 and floors
 * 5 apart in height.
 */
package com.fenravan.iv.prison;

import java.util.ArrayList;
import java.util.List;

public record PrisonLayout(boolean city, int level, int floors, int rows,
                           int buildingDepth, int yardDepth) {
    public static final int CELL_WIDTH = 6;
    public static final int CELL_DEPTH = 7;
    public static final int FLOOR_STEP = 5;
    public static final int MAIN_WIDTH = 19;
    public static final int WIDTH = 27;
    public static final int CELL_START = 10;

    public record Cell(int number, int x, int y, int z, boolean left) {
        /**
         * The door sits in the aisle-side wall at z + 3, the middle of the 7-deep cell; the stand
         * block is one step inward (left cell at x = 1: door 6, stand 5).
         */
        public int doorX() { return left ? x + CELL_WIDTH - 1 : x; }
        public int doorZ() { return z + 3; }
        public int standX() { return doorX() + (left ? -1 : 1); }
    }

    public static PrisonLayout of(boolean city, int requested) {
        // City level 4 gives 12 cells on two floors, so 3 rows; building depth is 10 + 3·7 + 9 =
        // 40 and the yard depth is 10 + 4·2 = 18.
        int level = Math.max(1, Math.min(5, requested));
        int floors = level >= 4 ? 2 : 1;
        int count = city
                ? new int[] {4, 6, 8, 12, 16}[level - 1]
                : new int[] {4, 8, 12, 16, 24}[level - 1];
        int rows = count / (2 * floors);
        return new PrisonLayout(city, level, floors, rows,
                CELL_START + rows * CELL_DEPTH + 9, level >= 2 ? 10 + level * 2 : 0);
    }

    public int height() { return floors * FLOOR_STEP + 2; }
    public int depth() { return buildingDepth + yardDepth; }
    public int[] dimensions() { return new int[] {WIDTH, height(), depth()}; }
    public int[] marker() { return new int[] {9, 1, 3}; }

    /**
     * Numbering runs by floor, then by row, left before right, so floor 0 row 0 holds cells 1 and
     * 2; the returned list cannot be modified.
     */
    public List<Cell> cells() {
        List<Cell> result = new ArrayList<>();
        int n = 1;
        for (int floor = 0; floor < floors; floor++) {
            for (int row = 0; row < rows; row++) {
                int z = CELL_START + row * CELL_DEPTH;
                result.add(new Cell(n++, 1, 1 + floor * FLOOR_STEP, z, true));
                result.add(new Cell(n++, 12,
                        1 + floor * FLOOR_STEP, z, false));
            }
        }
        return List.copyOf(result);
    }
}
