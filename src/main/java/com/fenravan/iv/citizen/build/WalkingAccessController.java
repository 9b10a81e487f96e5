/*
 * Plans, builds, climbs, descends and dismantles stairs of support blocks up to raised cells, one
 * step of work per call, against an Environment that answers world queries and does the walking,
 * placing and removing. plan fixes a route's treads, and routes are stored by top cell. build,
 * descend and clean all move the worker through follow, which asks the route's
 * StairTraversalCursor for the next tread and puts the route into a timed backoff when a tread is
 * lost or no progress is seen. Placed supports go into the route's paid set, and clean only
 * removes cells recorded there. A last-mutation tick shared by all routes allows at most one
 * placement or removal per game tick. Routes can be saved as snapshots, and restore checks their
 * geometry and paid cells again.
 */
package com.fenravan.iv.citizen.build;

import com.fenravan.iv.pathfinding.ConstructionArrivalPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds, advances and cleans straight stairs of support blocks leading up to raised work cells.
 *
 * <p>A route is stored bottom-to-top. Each tread above the entrance stands one block higher
 * and one horizontal step closer to the top column than the previous one. Placed supports
 * are recorded as paid; cleanup removes the highest paid block that can be reached from a
 * supported lower tread, one block per call.</p>
 */
public final class WalkingAccessController {
    /**
     * Backoff length set by reject; a rejected route is skipped by build, descend and clean until
     * gameTick reaches the rejection tick plus this value.
     */
    public static final long REJECT_TICKS = 600L;

    /** Cap on retained routes; each route contains at most sixteen one-block treads. */
    public static final int MAX_ROUTES = 128;

    /**
     * Outcome of build, descend and clean; also returned by Environment.placeSupport, where only
     * PROGRESS and NEEDS_MATERIAL get special handling.
     */
    public enum Result {
        /** Walking, placement or cleanup made progress this call. */
        PROGRESS,
        /** The requested tread is reached and the worker stands on it. */
        READY,
        /** A support block is required before the route can advance. */
        NEEDS_MATERIAL,
        /** No usable route is available right now. */
        IMPOSSIBLE
    }

    /**
     * Integer block coordinate; used as a map key and set element through record equality.
     */
    public record Cell(int x, int y, int z) {
        public Cell offset(int dx, int dy, int dz) { return new Cell(x + dx, y + dy, z + dz); }
        /**
         * For a tread, below(1) and below(2) are its two support cells.
         */
        public Cell below(int amount) { return offset(0, -amount, 0); }
    }

    public record Pose(double x, double y, double z, boolean grounded) {
        /**
         * Distance to the centre of the cell's bottom face; for cell (3, 64, 5) and a pose at
         * (3.5, 65, 5.5) the result is 1.0.
         */
        public double distance(Cell cell) {
            double dx = x - cell.x - 0.5D;
            double dy = y - cell.y;
            double dz = z - cell.z - 0.5D;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        public boolean on(Cell cell) {
            // Returns false for null; otherwise the arrival test is delegated, with the cell's
            // bottom-face centre as the target.
            return cell != null && ConstructionArrivalPolicy.reached(x, y, z, grounded, cell.x + 0.5D, cell.y, cell.z + 0.5D);
        }
    }

    /** World queries and side effects required by the controller. */
    public interface Environment {
        long gameTick();
        Pose pose();
        boolean mayUse(Cell foot);
        boolean clearBody(Cell foot);
        boolean supported(Cell foot);
        boolean solid(Cell cell);
        boolean mayPlaceSupport(Cell cell);
        boolean tracked(Cell cell);
        int fillerCount();
        /**
         * A block counts as placed only when PROGRESS is followed by tracked and solid;
         * NEEDS_MATERIAL goes back to the caller, and any other result rejects the route.
         */
        Result placeSupport(Cell cell);
        boolean walkTo(Cell foot);
        void stopWalking();
        boolean withinReach(Cell cell);
        boolean removeSupport(Cell cell);
        boolean canReach(Cell foot);

        /** Extra veto on a planned route; allows every route by default. */
        default boolean mayBuildRoute(List<Cell> feet) { return true; }
    }

    /**
     * Decides which tread seed falls back to; switching it through Route.mode resets the cursor.
     */
    private enum Mode { BUILD, DESCEND, CLEANUP }

    private static final class Route {
        final List<Cell> feet;
        /**
         * Support cells placed for this route; a route with paid cells is never pruned and counts
         * in conflict checks.
         */
        final Set<Cell> paid = new HashSet<>();
        final StairTraversalCursor cursor;
        /**
         * Set once the worker reached the top; a used route counts for conflicts and
         * hasUsableRoute even with no paid blocks.
         */
        boolean used;
        /**
         * No code here sets retired back to false, while clean and descend still use retired
         * routes. rejectedUntil at MIN_VALUE means no backoff is pending.
         */
        boolean retired; Mode mode; long rejectedUntil = Long.MIN_VALUE;
        /**
         * Copies feet so later changes to the caller's list cannot move the treads; the cursor is
         * sized by tread count.
         */
        Route(List<Cell> feet) { this.feet = List.copyOf(feet); cursor = new StairTraversalCursor(feet.size()); }
        Cell top() { return feet.get(feet.size() - 1); }
        Cell entrance() { return feet.get(0); }
        /**
         * Resets the cursor only on a real mode change, so repeated calls in one mode keep its
         * walking progress.
         */
        void mode(Mode value) { if (mode != value) { mode = value; cursor.reset(); } }
    }

    private final Environment world;
    /**
     * Keyed by top cell. Insertion order breaks ties, because descend and clean only replace their
     * choice with a strictly better candidate.
     */
    private final Map<Cell, Route> routes = new LinkedHashMap<>();
    /**
     * Top of the route last handled by build, descend or clean; read by requestedStep and
     * remainingBlocks.
     */
    private Cell active;
    private String reason = "idle";
    /**
     * Shared by all routes, so at most one placement or removal happens per game tick; MIN_VALUE
     * means none yet.
     */
    private long lastMutationTick = Long.MIN_VALUE;

    public WalkingAccessController(Environment world) { this.world = Objects.requireNonNull(world); }

    public String reason() { return reason; }
    /**
     * -1 when no route is stored for the active top.
     */
    public int requestedStep() { Route route = routes.get(active); return route == null ? -1 : route.cursor.requestedIndex(); }
    public Cell activeTop() { return active; }

    /**
     * Does at most one step of work per call (plan, one walk order or one placement), so callers
     * repeat it until READY or a failure.
     */
    public Result build(Cell top, int outwardX, int outwardZ) {
        // Exactly one of outwardX and outwardZ must be plus or minus one and the other zero.
        if (top == null || Math.abs(outwardX) + Math.abs(outwardZ) != 1) return Result.IMPOSSIBLE;
        active = top;
        Route route = routes.get(top);
        if (route == null) {
            // Drop unused retired or rejected routes that hold no paid material, except the active one.
            routes.entrySet().removeIf(entry -> !entry.getValue().used && entry.getValue().paid.isEmpty()
                    && (entry.getValue().retired || entry.getValue().rejectedUntil != Long.MIN_VALUE)
                    && !entry.getKey().equals(active));
            // Checked after pruning, so a full map fails only when every kept route is used, paid,
            // or neither retired nor rejected.
            if (routes.size() >= MAX_ROUTES) {
                reason = "stair-route-budget-exhausted"; return Result.IMPOSSIBLE; }
            route = plan(top, outwardX, outwardZ);
            if (route == null) { reason = "no-safe-stair-plan"; return Result.IMPOSSIBLE; }
            routes.put(top, route);
        }

        // A route that is already retired, lies near another used or paid route outside its
        // corridor, or is vetoed gets retired but kept, so clean can still reclaim its paid
        // supports.
        if (route.retired || !separatedFromOtherRoutes(route) || !world.mayBuildRoute(route.feet)) {
            route.retired = true;
            route.cursor.reset();
            world.stopWalking();
            reason = "stair-access-conflict-retained-for-cleanup";
            return Result.IMPOSSIBLE;
        }

        // Nothing is walked or placed during backoff; the first call after it ends resets the
        // cursor.
        if (!retryAvailable(route)) { reason = "stair-route-in-backoff"; return Result.IMPOSSIBLE; }
        route.mode(Mode.BUILD);
        // Recomputed on every call, so world changes since planning are seen; -1 means a tread,
        // headroom or support cell became unusable.
        int missing = missingBlocks(route);
        if (missing < 0) return reject(route, "stair-geometry-changed");
        // The whole remaining count must be in stock before any block is placed; 5 missing with 4
        // filler stops here as stair-needs-filler:5.
        if (world.fillerCount() < missing) {
            reason = "stair-needs-filler:" + missing; world.stopWalking(); route.cursor.reset(); return Result.NEEDS_MATERIAL;
        }

        // Stand on the previous tread and place at most one missing support block per call,
        // the lower of the two first.
        for (int i = 1; i < route.feet.size(); i++) {
            Cell foot = route.feet.get(i);
            // Fills the lower support cell before the tread's own support above it.
            for (int down = 2; down >= 1; down--) {
                Cell support = foot.below(down);
                if (world.solid(support)) continue;
                // Placement happens from tread i-1, one block lower and one step outward; until
                // the worker stands there, the walking result is returned.
                Result arrival = follow(route, i - 1, "walking-to-previous-tread");
                if (arrival != Result.READY) return arrival;
                if (!world.withinReach(support)) return reject(route, "stair-support-out-of-reach");
                // A mutation already happened this tick, possibly on another route, so report
                // progress and place on a later call.
                if (lastMutationTick == world.gameTick()) return Result.PROGRESS;
                Result placement = world.placeSupport(support);
                // Only blocks confirmed as tracked and solid enter paid.
                if (placement == Result.PROGRESS && world.tracked(support) && world.solid(support)) {
                    route.paid.add(support); route.cursor.mutationCommitted(world.gameTick());
                    lastMutationTick = world.gameTick(); reason = "placing-reachable-stair-block";
                    return Result.PROGRESS;
                }
                if (placement == Result.NEEDS_MATERIAL) return placement;
                return reject(route, "stair-support-placement-failed");
            }
        }

        // All supports are present, so climb to the top; used is set only when the worker actually
        // stands there.
        Result arrival = follow(route, route.feet.size() - 1, "ascending-finished-stair");
        if (arrival == Result.READY) { route.used = true; reason = "stair-entered"; }
        return arrival;
    }

    /**
     * Returns null when no floor lies within 17 blocks, the rise is out of range, or any tread,
     * headroom or support cell is unusable.
     */
    private Route plan(Cell top, int outwardX, int outwardZ) {
        Cell ground = null;
        for (int down = 1; down <= 17; down++) { // A floor at most 17 below gives a rise of at most 16.
            Cell floor = top.below(down);
            // Tracked solid cells are not accepted as floor; the scan continues below them.
            if (world.solid(floor) && !world.tracked(floor)) { ground = floor.offset(0, 1, 0); break; }
        }
        if (ground == null) return null;
        // Example: a floor at top.y-5 gives ground at top.y-4 and rise 4; the entrance is 4 blocks
        // outward, and treads 1 to 4 stand 3, 2, 1 and 0 blocks outward, each one higher.
        int rise = top.y - ground.y;
        // rise 0 occurs when the cell directly below top is already a floor.
        if (rise < 1 || rise > 16) return null;
        Cell entrance = ground.offset(outwardX * rise, 0, outwardZ * rise);
        // The entrance must already be supported, because new blocks go only under raised treads.
        if (!world.mayUse(entrance) || !world.supported(entrance)) return null;

        List<Cell> feet = new ArrayList<>();
        feet.add(entrance);
        for (int i = 1; i <= rise; i++) {
            Cell foot = new Cell(top.x + outwardX * (rise - i), ground.y + i, top.z + outwardZ * (rise - i));
            if (!world.mayUse(foot) || !world.mayUse(foot.offset(0, 1, 0)) || !world.clearBody(foot)) return null;
            for (int down = 1; down <= 2; down++) {
                Cell support = foot.below(down);
                // Each of the two cells beneath a tread must be usable and either already solid or
                // placeable.
                if (!world.mayUse(support) || !world.solid(support) && !world.mayPlaceSupport(support)) return null;
            }
            feet.add(foot);
        }
        return new Route(feet);
    }

    /**
     * True when both tops share a column, are reached from the same horizontal direction, and both
     * routes run straight in that direction on every step; such pairs are exempt from the
     * separation check.
     */
    private static boolean sameCorridor(Route a, Route b) {
        Cell at = a.top();
        Cell bt = b.top();
        // Needs at least two treads, which plan and validRoute ensure.
        Cell ap = a.feet.get(a.feet.size() - 2);
        Cell bp = b.feet.get(b.feet.size() - 2);
        int dx = at.x - ap.x;
        int dz = at.z - ap.z;
        if (at.x != bt.x || at.z != bt.z || dx != bt.x - bp.x || dz != bt.z - bp.z) return false;
        for (Route route : List.of(a, b)) {
            for (int i = 1; i < route.feet.size(); i++) {
                Cell before = route.feet.get(i - 1);
                Cell after = route.feet.get(i);
                // long arithmetic keeps extreme coordinates from overflowing int.
                if ((long) after.x - before.x != dx || (long) after.z - before.z != dz) return false;
            }
        }
        return true;
    }

    /**
     * Span ends at the cell's own height; a null cell yields false.
     */
    public static boolean nearRoute(List<Cell> feet, Cell cell, int clearance) {
        return nearRouteSpan(feet, cell, cell == null ? 0 : cell.y, clearance);
    }

    /**
     * Tests a cell spanning from {@code cell.y} up to {@code topY} against the vertical band
     * of a route, within the given horizontal clearance of any tread.
     */
    public static boolean nearRouteSpan(List<Cell> feet, Cell cell, int topY, int clearance) {
        if (feet == null || feet.isEmpty() || cell == null || clearance < 0 || topY < cell.y) return false;
        int low = feet.stream().mapToInt(Cell::y).min().orElse(cell.y);
        int high = feet.stream().mapToInt(Cell::y).max().orElse(cell.y);
        // Vertical band runs from two below the lowest tread to one above the highest; treads at y
        // 64 to 68 match spans touching 62 to 69.
        if (topY < (long) low - 2L || cell.y > (long) high + 1L) return false;
        for (Cell foot : feet) {
            // Horizontal test is a square, so clearance 2 accepts cells up to 2 blocks off in both
            // x and z at once.
            if (Math.abs((long) cell.x - foot.x) <= clearance && Math.abs((long) cell.z - foot.z) <= clearance) return true;
        }
        return false;
    }

    /** Single-level form of {@link #conflictsWithAccessSpan}. */
    public boolean conflictsWithAccess(Cell cell, int clearance) {
        return conflictsWithAccessSpan(cell, cell == null ? 0 : cell.y, clearance);
    }

    /**
     * Returns whether the given cell span lies near any route that has been used
     * or still holds paid material.
     */
    public boolean conflictsWithAccessSpan(Cell cell, int topY, int clearance) {
        for (Route route : routes.values()) {
            // Unused routes without paid blocks are ignored, so a route that was only planned
            // blocks nothing.
            if (!route.used && route.paid.isEmpty()) continue; if (nearRouteSpan(route.feet, cell, topY, clearance)) return true;
        }
        return false;
    }

    /**
     * Fails when any candidate tread, or the cell two below it, is near a used or paid route that
     * is not in the same corridor.
     */
    private boolean separatedFromOtherRoutes(Route candidate) {
        for (Route other : routes.values()) {
            if (other == candidate || sameCorridor(candidate, other)) continue; if (!other.used && other.paid.isEmpty()) continue;
            for (Cell foot : candidate.feet) if (nearRoute(other.feet, foot, 2) || nearRoute(other.feet, foot.below(2), 2)) return false;
        }
        return true;
    }

    /**
     * Counts support cells still to place, at most 32 for 16 treads, or -1 once any tread,
     * headroom, body space or support cell is unusable.
     */
    private int missingBlocks(Route route) {
        int missing = 0;
        for (int i = 1; i < route.feet.size(); i++) {
            Cell foot = route.feet.get(i);
            if (!world.mayUse(foot) || !world.mayUse(foot.offset(0, 1, 0)) || !world.clearBody(foot)) return -1;
            for (int down = 1; down <= 2; down++) {
                Cell cell = foot.below(down);
                if (!world.mayUse(cell)) return -1;
                if (!world.solid(cell)) {
                    if (!world.mayPlaceSupport(cell)) return -1; missing++;
                }
            }
        }
        return missing;
    }

    /**
     * Support blocks still missing on the active route, or 16 when there is no active route.
     */
    public int remainingBlocks() {
        Route route = routes.get(active);
        // A broken route's -1 is reported as 0.
        return route == null ? 16 : Math.max(0, missingBlocks(route));
    }

    /**
     * Issues at most one walk order per call and returns READY only when the worker stands on the
     * goal tread and that tread is supported.
     */
    private Result follow(Route route, int goal, String action) {
        reason = action;
        Pose pose = world.pose();
        int occupied = -1;
        for (int i = 0; i < route.feet.size(); i++) {
            // The lowest matching index wins; -1 means the worker is on no supported tread.
            if (pose.on(route.feet.get(i)) && world.supported(route.feet.get(i))) { occupied = i; break; }
        }
        if (occupied == goal) { route.cursor.next(occupied, goal, goal, true, world.gameTick()); world.stopWalking(); return Result.READY; }
        int seed = seed(route, goal, pose);
        int next = route.cursor.next(occupied, goal, seed, pose.grounded, world.gameTick());
        Cell target = route.feet.get(next);
        // The chosen target must still be usable and supported, otherwise the route backs off.
        if (!world.mayUse(target) || !world.supported(target)) return reject(route, "stair-landing-lost");
        route.cursor.observeDistance(next, pose.distance(target), world.gameTick());
        // Backs the route off when the cursor reports expiry after recording the latest distance.
        if (route.cursor.expired(world.gameTick())) return reject(route, "stair-no-physical-progress");
        if (!world.walkTo(target)) return reject(route, "stair-navigation-rejected");
        return Result.PROGRESS;
    }

    /**
     * A pending cursor request wins. Otherwise the nearest supported tread within 1.0625 blocks of
     * the worker's height is taken, limited to the supported prefix while descending.
     */
    private int seed(Route route, int goal, Pose pose) {
        if (route.cursor.requestedIndex() >= 0) return route.cursor.requestedIndex();
        int availableEnd = route.mode == Mode.DESCEND ? supportedPrefixEnd(route) : route.feet.size() - 1;
        // Fallback when no tread qualifies: the entrance while building, otherwise the last
        // available tread; with no supported prefix, availableEnd is -1 and the fallback is 0.
        int selected = route.mode == Mode.BUILD ? 0 : Math.max(0, availableEnd);
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i <= availableEnd; i++) {
            Cell foot = route.feet.get(i);
            if (Math.abs(pose.y - foot.y) > 1.0625D) continue; 
            if (!world.supported(foot)) continue;
            double distance = pose.distance(foot);
            if (distance < best) { best = distance; selected = i; }
        }
        return selected;
    }

    /**
     * Has a side effect: the first call after a backoff ends resets the cursor and clears the
     * marker, so the scans in descend and clean also restart routes.
     */
    private boolean retryAvailable(Route route) {
        if (world.gameTick() < route.rejectedUntil) return false;
        if (route.rejectedUntil != Long.MIN_VALUE) { route.cursor.reset(); route.rejectedUntil = Long.MIN_VALUE; }
        return true;
    }

    private Result reject(Route route, String why) {
        // Stops the worker and keeps the route out of use for REJECT_TICKS, with reason holding
        // the cause.
        reason = why; route.rejectedUntil = world.gameTick() + REJECT_TICKS; world.stopWalking(); return Result.IMPOSSIBLE;
    }

    /**
     * Includes the entrance; any unusable or unsupported tread counts as broken.
     */
    private boolean intact(Route route) {
        for (Cell foot : route.feet) {
            if (!world.mayUse(foot) || !world.supported(foot)) return false;
        }
        return true;
    }

    /**
     * Needs a retained, used, non-retired, intact route reaching at least topY whose top is
     * occupied or reachable.
     */
    public boolean hasUsableRoute(int topY) {
        for (Route route : routes.values()) {
            if (route.retired || !route.used || route.top().y < topY || !intact(route)) continue;
            if (world.pose().on(route.top()) || world.canReach(route.top())) return true;
        }
        return false;
    }

    public boolean hasIntactRoute(Cell top) {
        Route route = routes.get(top);
        return route != null && !route.retired && route.used && intact(route);
    }

    public boolean atGroundLanding() {
        for (Route route : routes.values()) {
            if (world.pose().on(route.entrance()) && world.supported(route.entrance())) return true;
        }
        return false;
    }

    /**
     * Whether the worker stands on, or is airborne near, a supported raised tread of any retained route.
     */
    public boolean aboveGroundLanding() {
        Pose pose = world.pose();
        for (Route route : routes.values()) {
            // Skips routes unless the worker is more than 0.25 above the entrance, so standing at
            // ground level never counts.
            if (pose.y <= route.entrance().y + 0.25D) continue;
            for (int i = 1; i < route.feet.size(); i++) {
                Cell foot = route.feet.get(i);
                // Being airborne within 2 blocks counts, which covers a worker between treads.
                if (world.supported(foot) && (pose.on(foot) || (!pose.grounded && pose.distance(foot) <= 2.0D))) return true;
            }
        }
        return false;
    }

    /**
     * Last index of the unbroken run of usable, supported treads from the entrance; -1 when the
     * entrance itself fails.
     */
    private int supportedPrefixEnd(Route route) {
        int end = -1;
        for (int i = 0; i < route.feet.size(); i++) {
            Cell foot = route.feet.get(i);
            if (!world.mayUse(foot) || !world.supported(foot)) break; end = i;
        }
        return end;
    }

    /**
     * Selects the retained route whose supported prefix ends closest to the worker and
     * walks down it to the entrance.
     */
    public Result descend() {
        if (atGroundLanding()) { world.stopWalking(); reason = "stair-ground-landing"; return Result.READY; }
        Route selected = null;
        double best = Double.POSITIVE_INFINITY;
        Pose pose = world.pose();
        for (Route route : routes.values()) {
            int end = supportedPrefixEnd(route);
            // Needs at least one supported raised tread; retryAvailable also resets a route whose
            // backoff just ended.
            if (end < 1 || !retryAvailable(route)) continue;
            if (pose.y < route.entrance().y - 0.0625D) continue; // Skip routes whose entrance is above the worker.
            Cell landing = route.feet.get(end);
            boolean onPrefix = false;
            for (int i = 1; i <= end; i++) onPrefix |= pose.on(route.feet.get(i));
            // A route qualifies if the worker is on one of its supported raised treads or the
            // environment can reach the end of the prefix.
            if (!onPrefix && !world.canReach(landing)) continue;
            double distance = pose.distance(landing);
            if (distance < best) { best = distance; selected = route; }
        }
        if (selected == null) return Result.IMPOSSIBLE;
        active = selected.top();
        selected.mode(Mode.DESCEND);
        return follow(selected, 0, "descending-retained-stair");
    }

    /** Removes one paid block, or reports completion when no route holds paid blocks. */
    public Result clean() {
        Route selected = null;
        Cell remove = null;
        int selectedIndex = -1;
        long highestStep = Long.MIN_VALUE;
        boolean outstanding = false;
        for (Route route : routes.values()) {
            // Drops paid cells that are no longer tracked, so blocks removed by other means are
            // not pursued.
            route.paid.removeIf(paidCell -> !world.tracked(paidCell));
            for (int i = 1; i < route.feet.size(); i++) {
                for (int down = 1; down <= 2; down++) {
                    Cell cell = route.feet.get(i).below(down);
                    // Ranks by tread height, with the upper support first: for a tread at y 70 the
                    // cell below ranks 141 and the one under it 140, while the lower support of
                    // the tread at y 71 ranks 142. Removal therefore works downward from the top.
                    long rank = 2L * route.feet.get(i).y + (down == 1 ? 1L : 0L);
                    if (!route.paid.contains(cell)) continue; outstanding = true;
                    Cell previous = route.feet.get(i - 1);
                    // Also needs the tread below to be a usable, supported stand and the route to
                    // be out of backoff; the strict comparison keeps the first route on ties.
                    if (rank > highestStep && retryAvailable(route) && world.mayUse(cell)
                            && world.mayUse(previous) && world.supported(previous)) {
                        selected = route; remove = cell; selectedIndex = i; highestStep = rank;
                    }
                }
            }
        }
        // Paid blocks with no reachable stand give IMPOSSIBLE; no paid blocks anywhere gives
        // READY.
        if (selected == null) { reason = outstanding ? "stair-cleanup-no-supported-return-stand" : "stair-cleanup-complete";
            return outstanding ? Result.IMPOSSIBLE : Result.READY; }
        active = selected.top(); selected.mode(Mode.CLEANUP);
        // Removes from tread i-1, the same stand build places from.
        Result arrival = follow(selected, selectedIndex - 1, "descending-for-stair-cleanup");
        if (arrival != Result.READY) return arrival;
        // Returns without backoff, so the next call retries the same choice.
        if (!world.mayUse(remove) || !world.withinReach(remove)) return Result.IMPOSSIBLE;
        // Same one-mutation-per-tick limit as placement.
        if (lastMutationTick == world.gameTick()) return Result.PROGRESS;
        if (!world.removeSupport(remove)) { reason = "stair-cleanup-still-supported-or-occupied"; return Result.IMPOSSIBLE; }
        selected.paid.remove(remove); selected.cursor.mutationCommitted(world.gameTick()); lastMutationTick = world.gameTick();
        reason = "reclaiming-one-reachable-stair-block"; return Result.PROGRESS;
    }

    /**
     * With mode cleared, the next build, descend or clean sees a mode change and resets the cursor
     * again; paid, used and retired are kept.
     */
    public void suspend() { world.stopWalking(); for (Route route : routes.values()) { route.cursor.reset(); route.mode = null; } }

    /**
     * Saved form of a route; the compact constructor copies feet and paid into unmodifiable
     * collections.
     */
    public record Snapshot(List<Cell> feet, Set<Cell> paid, boolean used, boolean retired) {
        /**
         * Three-field form that sets retired to false.
         */
        public Snapshot(List<Cell> feet, Set<Cell> paid, boolean used) { this(feet, paid, used, false); }
        public Snapshot { feet = List.copyOf(feet); paid = Set.copyOf(paid); } }
    /**
     * One snapshot per retained route in map order; cursor, mode, backoff and the active top are
     * not included.
     */
    public List<Snapshot> snapshots() { List<Snapshot> result = new ArrayList<>(); for (Route r : routes.values()) result.add(new Snapshot(r.feet, r.paid, r.used, r.retired)); return List.copyOf(result); }
    public void restore(Collection<Snapshot> saved) {
        // Clears all state first, so a null or empty collection leaves no routes.
        routes.clear(); active = null; lastMutationTick = Long.MIN_VALUE; if (saved == null) return;
        for (Snapshot snapshot : saved) {
            // Stops after MAX_ROUTES accepted routes; the remaining snapshots are dropped.
            if (routes.size() >= MAX_ROUTES) break;
            // Skips invalid geometry. A paid set over 32 cells (two per tread for 16 treads) is
            // dropped whole, and any other paid cell is kept only if still tracked and one of the
            // two support cells of a raised tread. A later snapshot with the same top is ignored.
            if (!validRoute(snapshot.feet)) continue; Route route = new Route(snapshot.feet); route.used = snapshot.used; route.retired = snapshot.retired; if (snapshot.paid.size() <= 32) for (Cell cell : snapshot.paid) if (world.tracked(cell) && route.feet.stream().skip(1).anyMatch(f -> f.below(1).equals(cell) || f.below(2).equals(cell))) route.paid.add(cell); routes.putIfAbsent(route.top(), route); }
    }

    /**
     * Accepts 2 to 17 treads, each one higher than the last and one block away along x or z; the
     * direction may change between steps.
     */
    private static boolean validRoute(List<Cell> feet) {
        if (feet == null || feet.size() < 2 || feet.size() > 17) return false;
        for (int i = 1; i < feet.size(); i++) { Cell a = feet.get(i-1), b = feet.get(i); if (a == null || b == null || (long)b.y-a.y != 1L || Math.abs((long)b.x-a.x)+Math.abs((long)b.z-a.z) != 1L) return false; }
        return true;
    }

}
