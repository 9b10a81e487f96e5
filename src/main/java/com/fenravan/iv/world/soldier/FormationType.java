/*
 * Computes block positions for soldiers standing in a formation. Each shape gives a two-part local
 * offset for a slot index. `apply` rotates that offset by a yaw, rounds it to whole blocks and
 * adds it to an origin. `next` cycles through the five shapes in declaration order, wrapping from
 * CIRCLE back to LINE.
 */
package com.fenravan.iv.world.soldier;

import net.minecraft.core.BlockPos;

public enum FormationType {

    LINE,
    SQUARE,
    WEDGE,
    SHIELDWALL,
    CIRCLE;

    public static FormationType next(FormationType f) {
        return switch (f) {
            case LINE -> SQUARE;
            case SQUARE -> WEDGE;
            case WEDGE -> SHIELDWALL;
            case SHIELDWALL -> CIRCLE;
            case CIRCLE -> LINE;
        };
    }

    /**
     * Offsets are in multiples of spacing around the origin, and a totalCount below 1 counts as 1.
     * SHIELDWALL yields the same offsets as LINE.
     */
    private static double[] slotOffset(FormationType type, int slotIndex, int totalCount, double spacing) {
        int count = Math.max(1, totalCount);

        return switch (type) {
            case LINE -> {
                // With 5 slots the centre is 2, so slot 0 sits at -2 spacing and slot 4 at +2.
                double center = (count - 1) / 2.0;
                yield new double[]{(slotIndex - center) * spacing, 0.0};
            }
            case SQUARE -> {
                // Five slots give 3 columns and 2 rows. Slot 4 is row 1, column 1, and because
                // that last row holds only 2 slots it is centred on its own width, giving (0.5,
                // 0.5) spacing.
                int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
                int rows = Math.max(1, (int) Math.ceil((double) count / cols));
                int row = slotIndex / cols;
                int col = slotIndex % cols;
                int rowCount = Math.min(cols, count - row * cols);
                double centerCol = (rowCount - 1) / 2.0;
                double centerRow = (rows - 1) / 2.0;
                yield new double[]{(col - centerCol) * spacing, (row - centerRow) * spacing};
            }
            case WEDGE -> {
                if (slotIndex == 0) {
                    yield new double[]{0.0, 0.0};
                }
                // Slot 0 is the tip, and each later pair sits one row further back on opposite
                // sides. Slot 1 is (-1, -1), slot 2 is (1, -1) and slot 3 is (-2, -2) in spacing
                // units. totalCount is not used here.
                int row = (int) Math.ceil(slotIndex / 2.0);
                int side = (slotIndex % 2 == 1) ? -1 : 1;
                yield new double[]{side * row * spacing, -row * spacing};
            }
            case SHIELDWALL -> {
                double center = (count - 1) / 2.0;
                yield new double[]{(slotIndex - center) * spacing, 0.0};
            }
            case CIRCLE -> {
                if (count <= 1) {
                    yield new double[]{0.0, 0.0};
                }
                double radius = spacing * Math.max(1.0, count / (2.0 * Math.PI));
                double angle = slotIndex * (2.0 * Math.PI) / count;
                yield new double[]{Math.cos(angle) * radius, Math.sin(angle) * radius};
            }
        };
    }

    public BlockPos apply(BlockPos origin, float yawDeg, int slotIndex, int totalCount, double spacing, double circleRadius) {
        int count = Math.max(1, totalCount);
        final double[] off;

        // The circle spreads slots evenly by angle at circleRadius rather than spacing, and a
        // single slot stays on the origin.
        if (this == CIRCLE) {
            if (count <= 1) {
                off = new double[]{0.0, 0.0};
            } else {
                double angle = slotIndex * (2.0 * Math.PI) / count;
                off = new double[]{Math.cos(angle) * circleRadius, Math.sin(angle) * circleRadius};
            }
        } else {
            off = slotOffset(this, slotIndex, totalCount, spacing);
        }

        // Plain 2D rotation of the offset by the yaw; the Y coordinate is never changed.
        double yaw = Math.toRadians(yawDeg);
        double cx = off[0] * Math.cos(yaw) - off[1] * Math.sin(yaw);
        double cz = off[0] * Math.sin(yaw) + off[1] * Math.cos(yaw);
        return origin.offset(roundFormationOffset(cx), 0, roundFormationOffset(cz));
    }

    /**
     * Rounds halves away from zero so mirrored slots stay symmetric: 2.5 gives 3 and -2.5 gives
     * -3, where Math.round would give -2.
     */
    private static int roundFormationOffset(double value) {
        return value >= 0.0 ? (int) Math.floor(value + 0.5) : (int) Math.ceil(value - 0.5);
    }

    /**
     * Assumes 8 slots and a circle radius of twice the spacing.
     */
    public BlockPos apply(BlockPos origin, float yawDeg, int slotIndex, double spacing) {
        return apply(origin, yawDeg, slotIndex, 8, spacing, spacing * 2.0);
    }
}
