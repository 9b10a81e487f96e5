/*
 * Finds runs of open terrain that a bridge can cross and returns where the bridge starts, where it
 * lands and which cells it occupies. analyze walks along one cardinal axis from a nearby standable
 * spot to an edge, then extends the gap one cell at a time until a landing within one block of
 * height appears. analyzeShot picks a bank near the shooter and walks a sampled grid ray toward
 * the hit to find an edge. It then ranks landing cells around the impact block and builds an
 * exact, possibly diagonal footprint whose feet heights follow SuspensionBridgeGeometry. Every
 * world query goes through ready, so a client level, a call off the server thread or unloaded
 * nearby chunks yield null or UNLOADED.
 */
package com.fenravan.iv.pathfinding.terrain;

import com.fenravan.iv.world.bridge.SuspensionBridgeGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Analyzes terrain gaps that a bridge can span, either along a walking direction or toward a shot hit. */
public final class TerrainGapAnalyzer {

    /**
     * Upper bound on the number of gap cells in both paths, and on the horizontal distance from
     * first center to landing in the shot path.
     */
    public static final int MAX_SPAN = 24;
    /**
     * Step limit for analyzeDirection's walk to an edge; the loop runs for step 0 through 8, so up
     * to nine moves are tried.
     */
    private static final int EDGE_SEARCH = 8;
    /**
     * Approach limit for the shot walk; because the counter is post-incremented in the test, up to
     * 33 ray cells are examined.
     */
    private static final int SHOT_EDGE_SEARCH = 32;
    /**
     * Rays with more cells than this are rejected as INVALID_INPUT; the value also caps the
     * initial list capacity in rayCells.
     */
    private static final int MAX_RAY_CELLS = 72;
    /**
     * Largest square-ring radius searched around the shooter's feet for a start bank.
     */
    private static final int SHOT_START_RADIUS = 4;
    /**
     * Largest height difference, above or below, checked in each start-bank column.
     */
    private static final int SHOT_START_VERTICAL = 16;
    /**
     * Landing search covers a 7 by 7 block of columns centred on the impact column.
     */
    private static final int LANDING_RADIUS = 3;
    /**
     * Landing feet heights range from eight below to eight above the block on top of the impact
     * support, 17 heights in all.
     */
    private static final int LANDING_VERTICAL = 8;
    /**
     * At most this many ranked landings are passed to buildExactShot.
     */
    private static final int MAX_LANDING_CANDIDATES = 16;

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private TerrainGapAnalyzer() {}

    /**
     * @param length count of air cells from start to landing
     * @param landingDeltaY landing feet Y minus edge feet Y
     */
    public record GapAnalysis(BlockPos startFeet, BlockPos landingFeet, Direction direction,
                              int length, int landingDeltaY, boolean containsFluid, boolean supportsThreeWide,
                              boolean exactGeometry, BlockPos edgeFeet,
                              List<BlockPos> centerFeet, List<BlockPos> deckFeet, List<BlockPos> railFeet,
                              double renderEndX, double renderEndY, double renderEndZ,
                              BlockPos assemblySupport) {
        /** Straight-line gap; edge, centers and render end are derived from start, direction and length. */
        public GapAnalysis(BlockPos startFeet, BlockPos landingFeet, Direction direction,
                           int length, int landingDeltaY, boolean containsFluid, boolean supportsThreeWide) {
            // Straight-gap form: the edge is the cell just behind start, centers and deck are the
            // same straight run of length cells, there are no rails and render Y is zero. Example:
            // start (10,64,5), EAST, length 3 gives edge (9,64,5), centers at x 10, 11 and 12, and
            // render end X 2, Z 0.
            this(startFeet, landingFeet, direction, length, landingDeltaY, containsFluid, supportsThreeWide,
                false, startFeet.relative(direction.getOpposite()).immutable(),
                vanillaCenters(startFeet, direction, length), vanillaCenters(startFeet, direction, length), List.of(),
                vanillaRenderEndX(startFeet, direction, length), 0.0, vanillaRenderEndZ(startFeet, direction, length));
        }

        /**
         * Leaves assemblySupport to the block under the landing, or null when landing is null; the
         * canonical constructor applies the same default.
         */
        public GapAnalysis(BlockPos startFeet, BlockPos landingFeet, Direction direction,
                           int length, int landingDeltaY, boolean containsFluid, boolean supportsThreeWide,
                           boolean exactGeometry, BlockPos edgeFeet, List<BlockPos> centerFeet,
                           List<BlockPos> deckFeet, List<BlockPos> railFeet,
                           double renderEndX, double renderEndY, double renderEndZ) {
            this(startFeet, landingFeet, direction, length, landingDeltaY, containsFluid, supportsThreeWide,
                exactGeometry, edgeFeet, centerFeet, deckFeet, railFeet, renderEndX, renderEndY, renderEndZ,
                landingFeet == null ? null : landingFeet.below());
        }

        /**
         * Normalises every stored position with immutable() and rebuilds the three lists, so later
         * changes to a caller's mutable positions or lists do not reach the record.
         */
        public GapAnalysis {
            startFeet = startFeet.immutable();
            landingFeet = landingFeet.immutable();
            edgeFeet = edgeFeet.immutable();
            centerFeet = immutablePositions(centerFeet);
            deckFeet = immutablePositions(deckFeet);
            railFeet = immutablePositions(railFeet);
            // A null assemblySupport falls back to the block directly under the landing feet.
            assemblySupport = (assemblySupport == null ? landingFeet.below() : assemblySupport).immutable();
        }

        /**
         * Returns length cells starting at start itself; zero or negative length gives an empty
         * list, and Math.max keeps the capacity argument legal.
         */
        private static List<BlockPos> vanillaCenters(BlockPos start, Direction direction, int length) {
            List<BlockPos> result = new ArrayList<>(Math.max(0, length));
            for (int i = 0; i < length; i++) result.add(start.relative(direction, i).immutable());
            return List.copyOf(result);
        }

        /**
         * The render end is the offset from start to the last center, not to the landing; length 1
         * or less gives 0. Example: length 4 heading EAST gives 3.
         */
        private static double vanillaRenderEndX(BlockPos start, Direction direction, int length) {
            BlockPos end = length <= 1 ? start : start.relative(direction, length - 1);
            return end.getX() - start.getX();
        }

        private static double vanillaRenderEndZ(BlockPos start, Direction direction, int length) {
            BlockPos end = length <= 1 ? start : start.relative(direction, length - 1);
            return end.getZ() - start.getZ();
        }

        /**
         * Null or empty input gives an empty list, and null entries are dropped.
         */
        private static List<BlockPos> immutablePositions(List<BlockPos> positions) {
            if (positions == null || positions.isEmpty()) return List.of();
            List<BlockPos> result = new ArrayList<>(positions.size());
            for (BlockPos pos : positions) if (pos != null) result.add(pos.immutable());
            return List.copyOf(result);
        }
    }

    /**
     * Outcome codes for analyzeShot; when several landings fail, failurePriority picks which code
     * is reported.
     */
    public enum ShotFailure {
        NONE, INVALID_INPUT, UNLOADED, NO_APPROACH, NO_EDGE, SPAN_OUT_OF_RANGE, WRONG_LANDING,
        OBSTRUCTED, INTERVENING_GROUND, DISCONNECTED_FOOTPRINT, NO_START_BANK, NO_LANDING_BANK,
        GRADE_TOO_STEEP
    }

    public record ShotAnalysis(GapAnalysis gap, ShotFailure failure) {
        /**
         * Requires both a gap and NONE; every failure result carries a null gap.
         */
        public boolean successful() { return gap != null && failure == ShotFailure.NONE; }
    }

    /**
     * Returns null for null input, an unloaded start, a target straight above or below, or when no
     * gap is found along the chosen direction or directions.
     */
    public static GapAnalysis analyze(Level level, BlockPos fromFeet, BlockPos target) {
        if (fromFeet == null || target == null || !ready(level, fromFeet)) return null;
        int dx = target.getX() - fromFeet.getX();
        int dz = target.getZ() - fromFeet.getZ();
        if (dx == 0 && dz == 0) return null;
        // The larger horizontal component chooses the axis, ties go to EAST or WEST, and a zero
        // component counts as positive.
        Direction primary = Math.abs(dx) >= Math.abs(dz)
                ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
        Direction secondary = Math.abs(dx) >= Math.abs(dz)
                ? (dz >= 0 ? Direction.SOUTH : Direction.NORTH)
                : (dx >= 0 ? Direction.EAST : Direction.WEST);
        GapAnalysis result = analyzeDirection(level, fromFeet, primary);
        if (result != null) return result;

        int major = Math.max(Math.abs(dx), Math.abs(dz));
        int minor = Math.min(Math.abs(dx), Math.abs(dz));
        // The secondary direction is tried only for a clearly diagonal target: the smaller
        // component must be at least 3 and at least a third of the larger. Example: dx 9, dz 3
        // passes since 9 is not below 9; dz 2 fails.
        if (minor < 3 || minor * 3 < major) return null;
        return analyzeDirection(level, fromFeet, secondary);
    }

    /**
     * Resolves a shot hit into one exact gap between the shooter's bank and a landing near the impact.
     */
    public static ShotAnalysis analyzeShot(Level level, BlockPos fromFeet,
                                           double originX, double originY, double originZ,
                                           double hitX, double hitY, double hitZ,
                                           BlockPos impactSupport) {
        // Uses UP as the impact face, which turns off the side-face filter in findShotLandings.
        return analyzeShot(level, fromFeet, originX, originY, originZ, hitX, hitY, hitZ, impactSupport, Direction.UP);
    }

    public static ShotAnalysis analyzeShot(Level level, BlockPos fromFeet,
                                           double originX, double originY, double originZ,
                                           double hitX, double hitY, double hitZ,
                                           BlockPos impactSupport, Direction impactFace) {
        // Null arguments and NaN or infinite coordinates are rejected before any world access.
        if (level == null || fromFeet == null || impactSupport == null
            || !finite(originX) || !finite(originY) || !finite(originZ)
            || !finite(hitX) || !finite(hitY) || !finite(hitZ)) {
            return failure(ShotFailure.INVALID_INPUT);
        }
        double horizontalSqr = square(hitX - originX) + square(hitZ - originZ);
        // The horizontal distance from origin to hit must lie between 1 and 32.25 blocks
        // (1040.0625 is 32.25 squared); height difference is not limited here.
        if (horizontalSqr < 1.0 || horizontalSqr > 1040.0625) {
            return failure(ShotFailure.INVALID_INPUT);
        }
        // The neighbourhoods of both the shooter's feet and the impact block must be loaded.
        if (!ready(level, fromFeet) || !ready(level, impactSupport)) return failure(ShotFailure.UNLOADED);

        // Start from a standable bank near the shooter rather than the raw shot origin.
        BlockPos initial = findShotStartBank(level, fromFeet);
        if (initial == null) return failure(ShotFailure.NO_START_BANK);

        // The ray starts at the centre of the start bank's column, so index 0 is the bank's own
        // column and the walk begins at index 1.
        List<GridCell> ray = rayCells(initial.getX() + 0.5, initial.getZ() + 0.5, hitX, hitZ, impactSupport);
        // A ray with under two cells has nothing to walk over.
        if (ray.size() < 2 || ray.size() > MAX_RAY_CELLS) return failure(ShotFailure.INVALID_INPUT);
        BlockPos cursor = initial;
        BlockPos edge = null;
        int gapIndex = -1;
        // The step counter is incremented even for cells skipped by continue, so skipped cells
        // also use up the budget. If the loop runs out without a break, edge stays null and
        // NO_EDGE is reported.
        for (int i = 1, approachSteps = 0; i < ray.size() && approachSteps++ <= SHOT_EDGE_SEARCH; i++) {
            GridCell cell = ray.get(i);
            // A cell in the cursor's own column is not a move and is skipped.
            if (cell.x() == cursor.getX() && cell.z() == cursor.getZ()) continue;
            // The next column is probed first at the cursor's current feet height.
            BlockPos nextAtCurrentY = new BlockPos(cell.x(), cursor.getY(), cell.z());
            if (!ready(level, nextAtCurrentY)) return failure(ShotFailure.UNLOADED);
            // An edge is the last standable cell before a column that has clear body space but
            // nothing sturdy underneath, and no one-block step down either.
            if (isClearBody(level, nextAtCurrentY) && !hasSupport(level, nextAtCurrentY.below())
                && !isStandable(level, nextAtCurrentY.below())) {
                edge = cursor.immutable();
                gapIndex = i;
                break;
            }
            // Otherwise the walk steps onto that column at the same height, one up or one down; a
            // wall or a deeper drop ends the search as NO_APPROACH.
            BlockPos nextStand = findStepStandable(level, nextAtCurrentY, cursor.getY());
            if (nextStand == null) return failure(ShotFailure.NO_APPROACH);
            cursor = nextStand;
        }
        if (edge == null || gapIndex < 0) return failure(ShotFailure.NO_EDGE);

        // Landings arrive best-scored first, and a null face is treated as UP.
        List<BlockPos> landings = findShotLandings(level, edge, hitX, hitZ, impactSupport,
            impactFace == null ? Direction.UP : impactFace, hitX - originX, hitZ - originZ);
        if (landings.isEmpty()) return failure(ShotFailure.NO_LANDING_BANK);
        // Starts at WRONG_LANDING (priority 1), so it is kept unless a candidate fails with a
        // higher-ranked code. The first successful landing in rank order is returned, and on equal
        // priority the earlier failure stays.
        ShotFailure strongest = ShotFailure.WRONG_LANDING;
        for (BlockPos landing : landings) {
            ShotAnalysis candidate = buildExactShot(level, edge, landing, impactSupport);
            if (candidate.successful()) return candidate;
            if (failurePriority(candidate.failure()) > failurePriority(strongest)) strongest = candidate.failure();
        }
        return failure(strongest);
    }

    /**
     * Lays a straight line of cells from edge to landing, uses the cells strictly between them as
     * centers, gives each a feet height from the suspension geometry, checks each cell in the
     * world, links diagonal steps and adds rail cells.
     */
    private static ShotAnalysis buildExactShot(Level level, BlockPos edge, BlockPos landing,
                                               BlockPos impactSupport) {
        // Passing landing.below() as the impact support makes the ray end in the landing column
        // and nudge toward its centre.
        List<GridCell> line = rayCells(edge.getX() + 0.5, edge.getZ() + 0.5,
            landing.getX() + 0.5, landing.getZ() + 0.5, landing.below());
        int edgeIndex = indexOf(line, edge.getX(), edge.getZ());
        int landingIndex = indexOfFrom(line, landing.getX(), landing.getZ(), Math.max(0, edgeIndex));
        // The edge must be on the line and the landing at least two cells after it; an adjacent
        // landing leaves no gap cell.
        if (edgeIndex < 0 || landingIndex <= edgeIndex + 1) return failure(ShotFailure.SPAN_OUT_OF_RANGE);

        List<GridCell> rawCenters = new ArrayList<>();
        // Consecutive repeats are dropped so each center is a distinct step.
        for (int i = edgeIndex + 1; i < landingIndex; i++) {
            GridCell cell = line.get(i);
            if (rawCenters.isEmpty() || !rawCenters.get(rawCenters.size() - 1).equals(cell)) rawCenters.add(cell);
        }
        if (rawCenters.isEmpty() || rawCenters.size() > MAX_SPAN) return failure(ShotFailure.SPAN_OUT_OF_RANGE);

        GridCell first = rawCenters.get(0);
        // The overall vector is measured from the first center to the landing, not from the edge.
        int overallX = landing.getX() - first.x();
        int overallZ = landing.getZ() - first.z();
        // Example: first center at (11,_,5) and landing at (16,_,9) give an overall vector of
        // (5,4) and a bankDistance of about 6.40.
        double bankDistance = Math.hypot(overallX, overallZ);
        if (bankDistance <= 1.0 || bankDistance > MAX_SPAN + 0.001) return failure(ShotFailure.SPAN_OUT_OF_RANGE);

        // Shorten the rendered span by one block along the same direction.
        double usable = bankDistance - 1.0;
        // Continuing the example, usable is about 5.40 and the render end becomes about (4.22,
        // 3.38).
        double renderX = overallX * usable / bankDistance;
        double renderZ = overallZ * usable / bankDistance;
        int landingDelta = landing.getY() - edge.getY();
        // supportsEndpoint is checked before create, and an exception from create is also reported
        // as GRADE_TOO_STEEP.
        if (!SuspensionBridgeGeometry.supportsEndpoint(renderX, landingDelta, renderZ)) {
            return failure(ShotFailure.GRADE_TOO_STEEP);
        }
        final SuspensionBridgeGeometry geometry;
        try {
            // The sag depth is the one recommendedSagDepth gives for the same render endpoint and
            // landing delta.
            geometry = SuspensionBridgeGeometry.create(renderX, landingDelta, renderZ,
                1, true, SuspensionBridgeGeometry.recommendedSagDepth(renderX, landingDelta, renderZ));
        } catch (IllegalArgumentException geometryException) {
            // Geometry rejected for these endpoints; report it as too steep.
            return failure(ShotFailure.GRADE_TOO_STEEP);
        }
        List<BlockPos> centers = new ArrayList<>(rawCenters.size());
        boolean fluid = false;
        double renderSqr = square(renderX) + square(renderZ);
        // The first center gets t 0 and the last gets t 1; each middle center gets its projection
        // onto the render vector, clamped to the range 0 to 1.
        for (int i = 0; i < rawCenters.size(); i++) {
            GridCell cell = rawCenters.get(i);
            double t;
            if (i == 0) t = 0.0;
            else if (i == rawCenters.size() - 1) t = 1.0;
            else {
                double relX = cell.x() - first.x();
                double relZ = cell.z() - first.z();
                // Example: render (4.22, 3.38) gives renderSqr of about 29.2, so a middle cell at
                // relative (2,2) gets t of about (8.44 + 6.76) / 29.2, or 0.52. A render vector
                // near zero length gives t 0.
                t = renderSqr <= 1.0e-9 ? 0.0 : clamp01((relX * renderX + relZ * renderZ) / renderSqr);
            }
            // Feet level follows the deck height at t, rounded up to whole blocks; neighbours may differ by one.
            int feetY = edge.getY() + (int) Math.ceil(geometry.deckYAt(t) - 1.0);
            BlockPos feet = new BlockPos(cell.x(), feetY, cell.z());
            // Consecutive center feet may differ by at most one block.
            if (!centers.isEmpty() && Math.abs(feetY - centers.get(centers.size() - 1).getY()) > 1) {
                return failure(ShotFailure.GRADE_TOO_STEEP);
            }
            // The checks run in this order: unloaded, then body space blocked, then sturdy ground
            // under the feet, then a deck block that cannot be placed.
            if (!ready(level, feet)) return failure(ShotFailure.UNLOADED);
            if (!isClearBody(level, feet)) return failure(ShotFailure.OBSTRUCTED);
            if (hasSupport(level, feet.below())) return failure(ShotFailure.INTERVENING_GROUND);
            if (!bridgeableDeckCell(level, feet)) return failure(ShotFailure.OBSTRUCTED);
            centers.add(feet.immutable());
            fluid |= !level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.below()).isEmpty();
        }

        // Connect edge, centers and landing; diagonal steps get corner deck cells so the footprint stays connected.
        Set<BlockPos> deck = new LinkedHashSet<>();
        // The deck is a LinkedHashSet, so cells keep their insertion order and duplicates
        // collapse. The edge and the landing themselves are never added.
        deck.add(centers.get(0));
        BlockPos previous = edge;
        // The edge must link to the first center just as the centers link to each other.
        if (!connectDiagonal(level, previous, centers.get(0), deck)) return failure(ShotFailure.DISCONNECTED_FOOTPRINT);
        previous = centers.get(0);
        for (int i = 1; i < centers.size(); i++) {
            BlockPos center = centers.get(i);
            if (!connectDiagonal(level, previous, center, deck)) return failure(ShotFailure.DISCONNECTED_FOOTPRINT);
            deck.add(center);
            previous = center;
        }
        // The landing is linked to the last center but not added to the deck.
        if (!connectDiagonal(level, previous, landing, deck)) return failure(ShotFailure.DISCONNECTED_FOOTPRINT);

        List<BlockPos> orderedDeck = new ArrayList<>(deck);
        // The reported direction is the cardinal nearest the overall vector, with the same tie
        // rule as analyze.
        Direction direction = closestDirection(overallX, overallZ);
        // A null rail list means a side cell was blocked or overlapped the deck.
        List<BlockPos> rails = railCells(level, centers, orderedDeck, overallX, overallZ);
        if (rails == null) return failure(ShotFailure.OBSTRUCTED);
        // startFeet is the first center, length counts centers, three-wide is always false and
        // exactGeometry true, and render Y is the whole-block landing delta.
        GapAnalysis gap = new GapAnalysis(centers.get(0), landing, direction, centers.size(), landingDelta, fluid,
            false, true, edge, centers, orderedDeck, rails,
            renderX, landingDelta, renderZ, impactSupport);
        return new ShotAnalysis(gap, ShotFailure.NONE);
    }

    /**
     * Walks up to nine steps from a nearby standable spot, stepping up or down one block, until
     * the next column is open with no support and no one-block drop. It then lengthens the gap one
     * cell at a time at the edge's height and returns at the first length whose next column has a
     * standable landing.
     */
    private static GapAnalysis analyzeDirection(Level level, BlockPos fromFeet, Direction direction) {
        BlockPos cursor = findNearbyStandable(level, fromFeet);
        if (cursor == null) return null;
        BlockPos edgeFeet = null;
        for (int step = 0; step <= EDGE_SEARCH; step++) {
            BlockPos nextAtCurrentY = cursor.relative(direction);
            // This is the same edge test as the shot path: clear body space, nothing sturdy below,
            // and no standable cell one lower.
            if (isClearBody(level, nextAtCurrentY) && !hasSupport(level, nextAtCurrentY.below())
                && !isStandable(level, nextAtCurrentY.below())) {
                edgeFeet = cursor;
                break;
            }
            BlockPos nextStand = findStepStandable(level, nextAtCurrentY, cursor.getY());
            if (nextStand == null) return null;
            cursor = nextStand;
        }
        // Nine steps were taken without finding an edge.
        if (edgeFeet == null) return null;

        // The gap starts in the first open column and stays at edge feet height for its whole
        // length.
        BlockPos gapStart = edgeFeet.relative(direction);
        boolean fluid = false;
        for (int length = 1; length <= MAX_SPAN; length++) {
            BlockPos center = gapStart.relative(direction, length - 1);
            // An unloaded or obstructed center ends the whole analysis instead of trying a longer
            // gap.
            if (!ready(level, center)) return null;
            fluid |= !level.getFluidState(center).isEmpty()
                || !level.getFluidState(center.below()).isEmpty();
            if (!isClearBody(level, center)) return null;

            // Try a landing one block below, then level, then one block above.
            for (int dy = -1; dy <= 1; dy++) {
                // The landing column is one past the current last center. Example: edge at x 9
                // heading EAST gives gapStart x 10, and at length 3 the centers are 10 to 12 and
                // the landing is at x 13.
                BlockPos landing = center.relative(direction).offset(0, dy, 0);
                if (isStandable(level, landing)) {
                    // The three-wide check runs only once a landing is found, at edge feet height.
                    boolean width3 = hasThreeWideClearance(level, gapStart, direction, length,
                        edgeFeet.getY());
                    return new GapAnalysis(gapStart.immutable(), landing.immutable(), direction, length,
                        landing.getY() - edgeFeet.getY(), fluid, width3);
                }
            }
        }
        return null;
    }

    /**
     * Samples the segment four times per block of the larger axis distance between the origin and
     * impact columns, with at least four samples. Each sample is floored to a cell and consecutive
     * repeats are dropped, so the list starts in the origin column and ends in the impact column.
     * Consecutive cells can differ in both x and z.
     */
    private static List<GridCell> rayCells(double originX, double originZ, double hitX, double hitZ,
                                           BlockPos impactSupport) {
        // Nudge the end point slightly toward the impact block's center.
        double endX = hitX + (impactSupport.getX() + 0.5 - hitX) * 0.001;
        double endZ = hitZ + (impactSupport.getZ() + 0.5 - hitZ) * 0.001;
        int deltaX = Math.abs(impactSupport.getX() - (int) Math.floor(originX));
        int deltaZ = Math.abs(impactSupport.getZ() - (int) Math.floor(originZ));
        // Example: origin column (0,0) and impact column (3,1) give deltas 3 and 1, so 12 samples.
        int samples = Math.max(4, Math.max(deltaX, deltaZ) * 4);
        // The capacity is capped, but the list can still grow past 72 cells; the caller rejects
        // such rays.
        List<GridCell> result = new ArrayList<>(Math.min(MAX_RAY_CELLS, samples + 2));
        for (int sample = 0; sample <= samples; sample++) {
            double t = sample / (double) samples;
            GridCell cell = new GridCell(
                (int) Math.floor(originX + (endX - originX) * t),
                (int) Math.floor(originZ + (endZ - originZ) * t));
            if (result.isEmpty() || !result.get(result.size() - 1).equals(cell)) result.add(cell);
        }
        GridCell impact = new GridCell(impactSupport.getX(), impactSupport.getZ());
        if (result.isEmpty() || !result.get(result.size() - 1).equals(impact)) result.add(impact);
        return result;
    }

    /**
     * Reports whether two feet positions form one walkable step: a height change of at most one,
     * plus a move to the same column, an orthogonal neighbour, or a diagonal neighbour with at
     * least one usable corner. Moves of two or more columns return false.
     */
    private static boolean connectDiagonal(Level level, BlockPos from, BlockPos to, Set<BlockPos> deck) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();
        if (Math.abs(dy) > 1) return false;
        if (Math.abs(dx) == 1 && Math.abs(dz) == 1) {
            // Add each corner cell that can be bridged; ground on either corner also connects.
            BlockPos first = new BlockPos(to.getX(), to.getY(), from.getZ());
            BlockPos second = new BlockPos(from.getX(), to.getY(), to.getZ());
            boolean firstBridge = bridgeableDeckCell(level, first);
            boolean secondBridge = bridgeableDeckCell(level, second);
            boolean firstGround = isStandable(level, first);
            boolean secondGround = isStandable(level, second);
            if (firstBridge) deck.add(first.immutable());
            if (secondBridge) deck.add(second.immutable());
            // A standable corner links the step without being added to the deck.
            return firstBridge || secondBridge || firstGround || secondGround;
        }
        return Math.abs(dx) + Math.abs(dz) == 1 || (dx == 0 && dz == 0);
    }

    /**
     * Rail cells on both sides of the centers, with a connector cell at each diagonal step.
     * Returns null if any needed cell is blocked or part of the deck.
     */
    private static List<BlockPos> railCells(Level level, List<BlockPos> centers, List<BlockPos> deck,
                                            int dx, int dz) {
        // Picks a side vector perpendicular to the span. Example: (5,4) gives sideX -1 and sideZ
        // 1, a diagonal side offset. (10,2) gives sideX 0 and sideZ 1, so rails go two blocks out
        // along Z.
        int sideX = quantizedSide(-dz, Math.abs(dx));
        int sideZ = quantizedSide(dx, Math.abs(dz));
        // Both parts are zero only for a zero span vector.
        if (sideX == 0 && sideZ == 0) return List.of();
        // Shallow diagonal spans whose side rounds to a single axis put rails two blocks out
        // instead of one.
        int offset = dx != 0 && dz != 0 && (sideX == 0 || sideZ == 0) ? 2 : 1;
        Set<BlockPos> deckColumns = new LinkedHashSet<>(deck);
        Set<BlockPos> rails = new LinkedHashSet<>();
        // Each side is built in full; both sides go into one ordered set.
        for (int sign : new int[] {-1, 1}) {
            BlockPos previous = null;
            for (BlockPos center : centers) {
                BlockPos rail = center.offset(sideX * sign * offset, 0, sideZ * sign * offset);
                // A rail cell must not coincide with a deck cell, and both it and the block above
                // must be replaceable.
                if (deckColumns.contains(rail) || !replaceableRailCell(level, rail)) return null;
                // A diagonal step between rail cells needs a corner connector; the first corner is
                // preferred, then the second, and if neither fits the result is null.
                if (previous != null && Math.abs(previous.getX() - rail.getX()) == 1
                    && Math.abs(previous.getZ() - rail.getZ()) == 1) {
                    BlockPos first = new BlockPos(rail.getX(), rail.getY(), previous.getZ());
                    BlockPos second = new BlockPos(previous.getX(), rail.getY(), rail.getZ());
                    BlockPos connector = !deckColumns.contains(first) && replaceableRailCell(level, first) ? first
                        : !deckColumns.contains(second) && replaceableRailCell(level, second) ? second : null;
                    if (connector == null) return null;
                    rails.add(connector.immutable());
                }
                rails.add(rail.immutable());
                previous = rail;
            }
        }
        return List.copyOf(rails);
    }

    /**
     * Returns the sign of component when its size is at least 0.4 times the other magnitude, with
     * that magnitude raised to at least 1; otherwise 0.
     */
    private static int quantizedSide(int component, int otherMagnitude) {
        if (component == 0) return 0;
        return Math.abs(component) * 5 >= Math.max(1, otherMagnitude) * 2 ? Integer.signum(component) : 0;
    }

    /**
     * The feet need clear body space, and the block under them must be loaded, not sturdy on top,
     * replaceable, free of fluid and without a block entity.
     */
    private static boolean bridgeableDeckCell(Level level, BlockPos feet) {
        if (!ready(level, feet) || !ready(level, feet.below()) || !isClearBody(level, feet)) return false;
        BlockPos deck = feet.below();
        BlockState state = level.getBlockState(deck);
        return !hasSupport(level, deck) && state.canBeReplaced()
            && state.getFluidState().isEmpty() && level.getBlockEntity(deck) == null;
    }

    /**
     * Both the rail cell and the block above it must be loaded, replaceable, free of fluid and
     * without a block entity.
     */
    private static boolean replaceableRailCell(Level level, BlockPos rail) {
        return ready(level, rail) && ready(level, rail.above())
            && level.getBlockState(rail).canBeReplaced() && level.getFluidState(rail).isEmpty() && level.getBlockEntity(rail) == null
            && level.getBlockState(rail.above()).canBeReplaced() && level.getFluidState(rail.above()).isEmpty()
            && level.getBlockEntity(rail.above()) == null;
    }

    private static Direction closestDirection(int dx, int dz) {
        return Math.abs(dx) >= Math.abs(dz)
            ? (dx >= 0 ? Direction.EAST : Direction.WEST)
            : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
    }

    private static int indexOf(List<GridCell> cells, int x, int z) {
        return indexOfFrom(cells, x, z, 0);
    }

    /**
     * Linear scan from start, with a negative start treated as 0; returns -1 when the cell is
     * absent.
     */
    private static int indexOfFrom(List<GridCell> cells, int x, int z, int start) {
        for (int i = Math.max(0, start); i < cells.size(); i++) {
            GridCell cell = cells.get(i);
            if (cell.x() == x && cell.z() == z) return i;
        }
        return -1;
    }

    private record GridCell(int x, int z) {}
    /**
     * A lower score ranks higher in findShotLandings.
     */
    private record LandingCandidate(BlockPos feet, double score) {}

    /**
     * A higher number wins when failures are compared; NONE, INVALID_INPUT, NO_APPROACH, NO_EDGE,
     * NO_START_BANK, NO_LANDING_BANK and WRONG_LANDING all share priority 1.
     */
    private static int failurePriority(ShotFailure failure) {
        return switch (failure) {
            case UNLOADED -> 9;
            case GRADE_TOO_STEEP -> 8;
            case INTERVENING_GROUND -> 7;
            case OBSTRUCTED -> 6;
            case DISCONNECTED_FOOTPRINT -> 5;
            case SPAN_OUT_OF_RANGE -> 4;
            default -> 1;
        };
    }

    private static ShotAnalysis failure(ShotFailure failure) { return new ShotAnalysis(null, failure); }
    private static boolean finite(double value) { return Double.isFinite(value); }
    private static double square(double value) { return value * value; }
    private static double clamp01(double value) { return Math.max(0.0, Math.min(1.0, value)); }

    /**
     * Scans square rings of radius 0 to 4 around the origin. In each column it takes the first
     * standable height found scanning outward from the origin's height, then keeps the lowest
     * score across all columns seen.
     */
    private static BlockPos findShotStartBank(Level level, BlockPos origin) {
        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int radius = 0; radius <= SHOT_START_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    // Search the column outward from the origin height, below before above at each distance.
                    BlockPos columnBest = null;
                    for (int distance = 0; distance <= SHOT_START_VERTICAL; distance++) {
                        // Distance 0 checks only the origin height; every larger distance checks
                        // below first, then above.
                        int firstDy = distance == 0 ? 0 : -distance;
                        for (int pass = 0; pass < (distance == 0 ? 1 : 2); pass++) {
                            int dy = pass == 0 ? firstDy : distance;
                            BlockPos feet = origin.offset(dx, dy, dz);
                            if (isStandable(level, feet)) {
                                columnBest = feet.immutable();
                                break;
                            }
                        }
                        if (columnBest != null) break;
                    }
                    if (columnBest == null) continue;
                    int dy = columnBest.getY() - origin.getY();
                    // Prefer close, level banks; banks above the origin get a small penalty.
                    double score = Math.hypot(dx, dz) * 2.0 + Math.abs(dy) + (dy > 0 ? 0.25 : 0.0);
                    if (score < bestScore) { best = columnBest; bestScore = score; }
                }
            }
            // Stop widening once a bank scores well enough for this radius.
            if (best != null && radius < SHOT_START_RADIUS && bestScore <= (radius + 1.0) * 2.0) break;
        }
        return best;
    }

    /**
     * Measures each candidate in a frame built from the unit shot direction at the edge centre:
     * forward is the distance along the shot and lateral the distance across it.
     */
    private static List<BlockPos> findShotLandings(Level level, BlockPos edge, double hitX, double hitZ,
                                                   BlockPos impactSupport, Direction impactFace,
                                                   double shotDx, double shotDz) {
        double shotLength = Math.hypot(shotDx, shotDz);
        // A zero-length shot direction yields no candidates.
        if (shotLength < 1.0e-6) return List.of();
        double unitX = shotDx / shotLength;
        double unitZ = shotDz / shotLength;
        double edgeX = edge.getX() + 0.5;
        double edgeZ = edge.getZ() + 0.5;
        // The hit's own forward distance sets the lower bound for landings.
        double hitForward = (hitX - edgeX) * unitX + (hitZ - edgeZ) * unitZ;
        // Only a side face gives a nonzero normal; UP, DOWN and null-free defaults give 0, which
        // turns off the inward filter.
        int faceX = switch (impactFace) { case EAST -> 1; case WEST -> -1; default -> 0; };
        int faceZ = switch (impactFace) { case SOUTH -> 1; case NORTH -> -1; default -> 0; };
        int insideX = -faceX, insideZ = -faceZ;
        List<LandingCandidate> candidates = new ArrayList<>();
        for (int dx = -LANDING_RADIUS; dx <= LANDING_RADIUS; dx++) {
            for (int dz = -LANDING_RADIUS; dz <= LANDING_RADIUS; dz++) {
                for (int dy = -LANDING_VERTICAL; dy <= LANDING_VERTICAL; dy++) {
                    // Feet heights are centred on the block just above the impact support.
                    BlockPos feet = new BlockPos(impactSupport.getX() + dx,
                        impactSupport.getY() + 1 + dy, impactSupport.getZ() + dz);
                    if (!isStandable(level, feet)) continue;
                    double candidateX = feet.getX() + 0.5;
                    double candidateZ = feet.getZ() + 0.5;
                    double relativeX = candidateX - edgeX;
                    double relativeZ = candidateZ - edgeZ;
                    double forward = relativeX * unitX + relativeZ * unitZ;
                    double lateral = Math.abs(relativeX * unitZ - relativeZ * unitX);
                    // The landing must lie ahead of the edge, not far short of the hit, and near the shot line.
                    if (forward <= 1.25 || forward < hitForward - 3.25 || lateral > 3.5) continue;
                    // A positive inward value means the cell lies past the impact column, on the
                    // side opposite the hit face.
                    int inward = (feet.getX() - impactSupport.getX()) * insideX
                        + (feet.getZ() - impactSupport.getZ()) * insideZ;
                    // When a side face was hit, skip cells more than one block outside that face.
                    if ((faceX != 0 || faceZ != 0) && inward < -1) continue;
                    double hitDistance = Math.hypot(feet.getX() - impactSupport.getX(),
                        feet.getZ() - impactSupport.getZ());
                    // Example: a cell one block inward, 0.5 off the line and level with the impact
                    // top scores 3 + 1 + 0 - 0.15 = 3.85.
                    double score = hitDistance * 3.0 + lateral * 2.0
                        + Math.abs(feet.getY() - (impactSupport.getY() + 1)) * 0.3
                        - Math.max(0, inward) * 0.15;
                    candidates.add(new LandingCandidate(feet.immutable(), score));
                }
            }
        }
        // Equal scores are ordered by lowest Y, then X, then Z, so the ranking does not depend on
        // search order.
        candidates.sort(Comparator.comparingDouble(LandingCandidate::score)
            .thenComparingInt(value -> value.feet().getY())
            .thenComparingInt(value -> value.feet().getX())
            .thenComparingInt(value -> value.feet().getZ()));
        List<BlockPos> result = new ArrayList<>(Math.min(MAX_LANDING_CANDIDATES, candidates.size()));
        for (LandingCandidate candidate : candidates) {
            if (result.size() >= MAX_LANDING_CANDIDATES) break;
            // Keeps the first 16 distinct positions in rank order.
            if (!result.contains(candidate.feet())) result.add(candidate.feet());
        }
        return List.copyOf(result);
    }

    private static BlockPos findNearbyStandable(Level level, BlockPos pos) {
        // Heights are tried from two above down to two below, so the highest standable spot wins.
        for (int dy = 2; dy >= -2; dy--) {
            BlockPos p = pos.offset(0, dy, 0);
            if (isStandable(level, p)) return p;
        }
        return null;
    }

    private static BlockPos findStepStandable(Level level, BlockPos horizontalTarget, int currentY) {
        // Level is tried first, then one up, then one down.
        for (int dy : new int[] {0, 1, -1}) {
            BlockPos p = horizontalTarget.atY(currentY + dy);
            if (isStandable(level, p)) return p;
        }
        return null;
    }
    /**
     * For each center at the given feet height, lanes -1 to 1 across the clockwise side need clear
     * body space and a replaceable block underneath, and lanes -2 and 2 need a replaceable block
     * and a replaceable block above it.
     */
    private static boolean hasThreeWideClearance(Level level, BlockPos gapStart, Direction direction, int length, int feetY) {
        Direction side = direction.getClockWise();
        for (int i = 0; i < length; i++) {
            BlockPos center = gapStart.relative(direction, i);
            for (int lane = -1; lane <= 1; lane++) {
                BlockPos feet = center.relative(side, lane).atY(feetY);
                if (!isClearBody(level, feet)) return false;
                // Lanes need clear body space and a replaceable block under the feet.
                if (!ready(level, feet)) return false;
                BlockState deck = level.getBlockState(feet.below());
                if (!deck.canBeReplaced()) return false;
            }
            for (int lane : new int[] {-2, 2}) {
                BlockPos rail = center.relative(side, lane).atY(feetY);
                if (!ready(level, rail)) return false;
                if (!level.getBlockState(rail).canBeReplaced() || !level.getBlockState(rail.above()).canBeReplaced()) return false;
            }
        }
        return true;
    }

    private static boolean isStandable(Level level, BlockPos feet) {
        // A cell is standable when the feet and head space is clear and the block below has a
        // sturdy top face.
        return isClearBody(level, feet) && hasSupport(level, feet.below());
    }

    private static boolean isClearBody(Level level, BlockPos feet) {
        // Both the feet block and the head block must hold no fluid and have an empty collision
        // shape; a null position is never clear.
        return feet != null && ready(level, feet) && level.getFluidState(feet).isEmpty()
            && level.getFluidState(feet.above()).isEmpty()
            && level.getBlockState(feet).getCollisionShape(level, feet, CollisionContext.empty()).isEmpty()
            && level.getBlockState(feet.above()).getCollisionShape(level, feet.above(), CollisionContext.empty()).isEmpty();
    }

    private static boolean hasSupport(Level level, BlockPos below) {
        // The block must be loaded, hold no fluid and have a sturdy top face, so waterlogged
        // blocks never count as support.
        return below != null && ready(level, below) && level.getFluidState(below).isEmpty()
            && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    private static boolean ready(Level level, BlockPos pos) {
        // Requires a server level on its own server thread, and a Y strictly above the minimum
        // build height with Y + 2 below the maximum.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
            || pos.getY() <= level.getMinBuildHeight() || pos.getY() + 2 >= level.getMaxBuildHeight()) return false;
        // Every chunk touched by the 3 by 3 column around pos must already be loaded; getChunkNow
        // does not load chunks. Example: x 16 spans chunks 15>>4 = 0 through 17>>4 = 1.
        for (int x = (pos.getX() - 1) >> 4; x <= (pos.getX() + 1) >> 4; x++) {
            for (int z = (pos.getZ() - 1) >> 4; z <= (pos.getZ() + 1) >> 4; z++) {
                if (server.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }
}
