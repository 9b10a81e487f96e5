package com.fenravan.iv.pathfinding.collision;

import com.fenravan.iv.pathfinding.PathWorldAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Analyzes world geometry for passable room determination.
 * Measures corridor width perpendicular to the direction of travel.
 */
public final class CorridorAnalyzer {

    /**
     * Static helpers only; no instances.
     */
    private CorridorAnalyzer() {}

    /**
     * Computes passable corridor width at a position perpendicular to the given travel direction.
     * A width of 1 means single-file only. Width of 2 means two entities can pass.
     * Checks the walkable positions directly left and right of the given position.
     *
     * @param world     The PathWorldAccess used for walkability checks
     * @param pos       The position to measure at
     * @param travelDir The direction of travel to compute perpendicular width from
     * @return Corridor width (1-3): 1=single-file, 2=two-wide, 3=three-wide
     */
    public static int getPassageWidth(PathWorldAccess world, BlockPos pos, Direction travelDir) {
        // Left/right are fixed per axis, not per heading: travelling SOUTH still checks WEST
        // first, so "left" is a label, not the mover's actual left.
        Direction perpLeft;
        Direction perpRight;

        if (travelDir == Direction.NORTH || travelDir == Direction.SOUTH) {
            perpLeft = Direction.WEST;
            perpRight = Direction.EAST;
        } else {
            perpLeft = Direction.NORTH;
            perpRight = Direction.SOUTH;
        }

        // Width counts the node itself plus each walkable side neighbour, so the result is 1 to 3.
        // Only the immediate neighbours are tested, never two blocks out.
        int width = 1; // Base: single-file always possible

        // Check left perpendicular (left relative to travel direction)
        BlockPos leftPos = pos.relative(perpLeft);
        if (world.isWalkable(leftPos.getX(), leftPos.getY(), leftPos.getZ())) {
            width++;
        }

        // CAP CHECK
        if (width >= 3) {
            // Unreachable as written, because width is at most 2 after the left check. The right
            // check still runs whenever the left side is open.
            return 3;
        }

        // Check right perpendicular (right relative to travel direction)
        BlockPos rightPos = pos.relative(perpRight);
        if (world.isWalkable(rightPos.getX(), rightPos.getY(), rightPos.getZ())) {
            width++;
        }

        // Caps the result at 3 even though only two neighbours are checked.
        return Math.min(width, 3);
    }

    /**
     * Determines the travel direction between two consecutive path nodes.
     */
    public static Direction getTravelDirection(BlockPos from, BlockPos to) {
        // Y is ignored, so a purely vertical step (dx == dz == 0) falls into the first branch and
        // reports EAST.
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();

        // On a tie (a diagonal with |dx| == |dz|) the X axis wins. For example, dx=2 and dz=-2
        // gives EAST.
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        } else {
            return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        }
    }

    /**
     * Scans a path for narrow segments (width==1) and wide spots (width>=2).
     *
     * @param world     The PathWorldAccess used for walkability checks
     * @param path      The full path node list
     * @param fromIndex Start index (inclusive)
     * @param toIndex   End index (exclusive)
     * @return CorridorAnalysis with narrow segments and passing spots
     */
    public static CorridorAnalysis analyzePath(PathWorldAccess world, List<BlockPos> path,
                                                int fromIndex, int toIndex) {
        // Each narrow segment is an {firstIndex, lastIndex} pair, and both ends are inclusive path
        // indices.
        List<int[]> narrowSegments = new ArrayList<>();
        List<PassingSpot> passingSpots = new ArrayList<>();

        // Null or single-node paths return an empty analysis with hasNarrowSegments=false.
        if (path == null || path.size() < 2) {
            return new CorridorAnalysis(false, narrowSegments, passingSpots);
        }

        // The range is clamped to the path bounds. If fromIndex >= toIndex after clamping, the
        // loop does not run and the result is empty.
        fromIndex = Math.max(0, fromIndex);
        toIndex = Math.min(path.size(), toIndex);

        boolean inNarrowSegment = false;
        int narrowStart = -1;

        for (int i = fromIndex; i < toIndex; i++) {
            BlockPos pos = path.get(i);
            Direction travelDir;
            // Direction uses the next node even when it lies past toIndex. Only the last path node
            // looks backward, and a lone node defaults to NORTH.
            if (i + 1 < path.size()) {
                travelDir = getTravelDirection(pos, path.get(i + 1));
            } else if (i > 0) {
                travelDir = getTravelDirection(path.get(i - 1), pos);
            } else {
                travelDir = Direction.NORTH;
            }

            int width = getPassageWidth(world, pos, travelDir);

            if (width == 1) {
                if (!inNarrowSegment) {
                    narrowStart = i;
                    inNarrowSegment = true;
                }
            } else {
                if (inNarrowSegment) {
                    // A run ends at the previous node, so a segment never includes the wide node
                    // that closes it.
                    narrowSegments.add(new int[]{narrowStart, i - 1});
                    inNarrowSegment = false;
                }

                Direction sideStep = findSideStepDirection(world, pos, travelDir);
                // Every non-narrow node becomes a passing spot, so consecutive wide nodes each add
                // one entry.
                passingSpots.add(new PassingSpot(pos, i, width, sideStep));
            }
        }

        if (inNarrowSegment) {
            // A run still open at the end is closed at the last scanned index, not at the path
            // end.
            narrowSegments.add(new int[]{narrowStart, toIndex - 1});
        }

        return new CorridorAnalysis(!narrowSegments.isEmpty(), narrowSegments, passingSpots);
    }

    /**
     * Finds the nearest passing spot along a path from the given index.
     */
    public static PassingSpot findNearestPassingSpot(PathWorldAccess world, List<BlockPos> path,
                                                      int currentIndex, int maxSearch) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        PassingSpot bestForward = null;
        PassingSpot bestBackward = null;

        // Search forward
        int forwardLimit = Math.min(path.size(), currentIndex + maxSearch + 1);
        // The search looks at up to maxSearch nodes after currentIndex and never at currentIndex
        // itself. The first node with width >= 2 wins.
        for (int i = currentIndex + 1; i < forwardLimit; i++) {
            BlockPos pos = path.get(i);
            // Here i >= 1, so the backward fallback at the last node cannot underflow.
            Direction travelDir = (i + 1 < path.size())
                ? getTravelDirection(pos, path.get(i + 1))
                : getTravelDirection(path.get(i - 1), pos);

            int width = getPassageWidth(world, pos, travelDir);
            if (width >= 2) {
                Direction sideStep = findSideStepDirection(world, pos, travelDir);
                bestForward = new PassingSpot(pos, i, width, sideStep);
                break;
            }
        }

        // Search backward
        int backwardLimit = Math.max(0, currentIndex - maxSearch);
        // The search looks at up to maxSearch nodes before currentIndex, stopping at index 0. For
        // example, with currentIndex=5 and maxSearch=3 it checks 4, 3 and 2.
        for (int i = currentIndex - 1; i >= backwardLimit; i--) {
            BlockPos pos = path.get(i);
            Direction travelDir;
            // This is always true, since i < currentIndex < path.size() whenever currentIndex is
            // within the path.
            if (i + 1 < path.size()) {
                travelDir = getTravelDirection(pos, path.get(i + 1));
            } else {
                travelDir = Direction.NORTH;
            }

            int width = getPassageWidth(world, pos, travelDir);
            if (width >= 2) {
                Direction sideStep = findSideStepDirection(world, pos, travelDir);
                bestBackward = new PassingSpot(pos, i, width, sideStep);
                break;
            }
        }

        if (bestForward == null) return bestBackward;
        if (bestBackward == null) return bestForward;

        int forwardDist = bestForward.pathIndex - currentIndex;
        int backwardDist = currentIndex - bestBackward.pathIndex;
        // On equal distance the forward spot is preferred. For example, spots at 7 and 3 from
        // index 5 are both 2 away, so 7 wins.
        return forwardDist <= backwardDist ? bestForward : bestBackward;
    }

    public static boolean isNarrowAt(PathWorldAccess world, BlockPos pos, Direction travelDir) {
        return getPassageWidth(world, pos, travelDir) == 1;
    }

    /**
     * Prefers the only open side. When both or neither side is open it returns the "left" label,
     * which is the same axis mapping used by getPassageWidth.
     */
    private static Direction findSideStepDirection(PathWorldAccess world, BlockPos pos, Direction travelDir) {
        Direction perpLeft;
        Direction perpRight;

        if (travelDir == Direction.NORTH || travelDir == Direction.SOUTH) {
            perpLeft = Direction.WEST;
            perpRight = Direction.EAST;
        } else {
            perpLeft = Direction.NORTH;
            perpRight = Direction.SOUTH;
        }

        BlockPos leftPos = pos.relative(perpLeft);
        BlockPos rightPos = pos.relative(perpRight);

        boolean leftWalkable = world.isWalkable(leftPos.getX(), leftPos.getY(), leftPos.getZ());
        boolean rightWalkable = world.isWalkable(rightPos.getX(), rightPos.getY(), rightPos.getZ());

        if (leftWalkable && !rightWalkable) return perpLeft;
        if (rightWalkable && !leftWalkable) return perpRight;
        return perpLeft;
    }

    /**
     * The lists are stored as passed, not copied. Callers can still mutate them through these
     * fields.
     */
    public static final class CorridorAnalysis {
        public final boolean hasNarrowSegments;
        public final List<int[]> narrowSegments;
        public final List<PassingSpot> passingSpots;

        public CorridorAnalysis(boolean hasNarrow, List<int[]> narrowSegs, List<PassingSpot> spots) {
            this.hasNarrowSegments = hasNarrow;
            this.narrowSegments = narrowSegs;
            this.passingSpots = spots;
        }
    }

    /**
     * pathIndex is the index in the full path list, not relative to fromIndex.
     */
    public static final class PassingSpot {
        public final BlockPos position;
        public final int pathIndex;
        public final int width;
        public final Direction sideStepDirection;

        public PassingSpot(BlockPos pos, int index, int width, Direction sideStep) {
            this.position = pos;
            this.pathIndex = index;
            this.width = width;
            this.sideStepDirection = sideStep;
        }
    }
}
