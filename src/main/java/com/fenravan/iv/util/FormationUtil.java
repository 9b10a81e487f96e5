/*
 * Produces one relative horizontal block offset per group member for a chosen formation;
 * makeOffsets picks the layout, while addCenteredRow, forward and side lay rows across the facing
 * direction.
 */
package com.fenravan.iv.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Utility for formation tactics.
 * Returns relative block offsets for group combat / movement.
 */
public class FormationUtil {
    public enum Formation { LINE, SHIELD, CIRCLE }

    /**
     * Negative counts are clamped to zero and give an empty list; otherwise exactly count offsets
     * are returned.
     */
    public static List<BlockPos> makeOffsets(Formation f, Direction face, int count) {
        List<BlockPos> list = new ArrayList<>();
        count = Math.max(0, count);
        if (count == 0) return list;

        switch (f) {
            case LINE -> addCenteredRow(list, face, count, 0);
            case SHIELD -> {
                // Up to three members form the first row and the rest a second row one block along
                // the facing direction; with three or fewer the second row is empty.
                int frontCount = Math.min(3, count);
                int rearCount = count - frontCount;
                addCenteredRow(list, face, frontCount, 0);
                addCenteredRow(list, face, rearCount, 1);
            }
            case CIRCLE -> {
                // Radius grows with the square root of the count: 4 members give r=2 and points
                // (2,0), (0,2), (-2,0), (0,-2).
                int r = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
                for (int i = 0; i < count; i++) {
                    double a = 2.0 * Math.PI * i / count;
                    int dx = (int) Math.round(Math.cos(a) * r);
                    int dz = (int) Math.round(Math.sin(a) * r);
                    list.add(new BlockPos(dx, 0, dz));
                }
            }
        }
        return list;
    }

    private static void addCenteredRow(List<BlockPos> list, Direction face, int rowCount, int forward) {
        for (int i = 0; i < rowCount; i++) {
            // Even rows step by 2 so nobody stands on the centre: 4 gives -3,-1,1,3; odd rows step
            // by 1, so 3 gives -1,0,1.
            int offset = (rowCount % 2 == 0)
                ? (i * 2 - rowCount + 1)
                : (i - rowCount / 2);
            list.add(side(face, offset, forward));
        }
    }

    private static BlockPos forward(Direction f, int dist) {
        return switch (f) {
            case NORTH -> new BlockPos(0, 0, -dist);
            case SOUTH -> new BlockPos(0, 0, dist);
            case EAST -> new BlockPos(dist, 0, 0);
            case WEST -> new BlockPos(-dist, 0, 0);
            // UP and DOWN have no horizontal forward, and side adds no shift for them, so every
            // member lands on the origin.
            default -> BlockPos.ZERO;
        };
    }

    private static BlockPos side(Direction f, int s, int forward) {
        BlockPos base = forward(f, forward);
        return switch (f) {
            case NORTH -> base.offset(s, 0, 0);
            case SOUTH -> base.offset(-s, 0, 0);
            case EAST -> base.offset(0, 0, s);
            case WEST -> base.offset(0, 0, -s);
            default -> base;
        };
    }
}
