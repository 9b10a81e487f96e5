/*
 * Drives a worker along short, straight stair-to-wall paths of two to five feet. connect places
 * missing supports under interior feet on the way up, returnToStair walks back down a used path,
 * and clean removes the supports this job placed. Each call does at most one walk command or one
 * block change: it returns PROGRESS, READY when the goal is reached or the work is done, or
 * IMPOSSIBLE or NEEDS_MATERIAL with a reason code. Routes sit in an insertion-ordered map keyed by
 * their feet, and only one is active at a time. Durable facts (feet, paid supports, used) survive
 * snapshots and restore, while mode, command leg and cursor describe only the current walk. A
 * rejection blocks a route for 600 ticks, and a shared tick stamp allows one block change per game
 * tick across all routes.
 */
package com.fenravan.iv.citizen.build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds and validates short facade connections used by the wall pass. Every
 * route stores its feet from the stair top to the final wall landing, and the
 * entire path is persisted as one value.
 *
 * <p>The worker walks supported cells one adjacent step at a time. Support
 * construction places or removes at most one block per tick.</p>
 */
public final class FacadeConnectionController {
    /**
     * Caps both the routes kept in the map and the snapshots that restore inspects; connect
     * refuses a new path once the map holds this many.
     */
    public static final int MAX_ROUTES = 128;
    /**
     * Longest accepted path; without its two endpoints at most three interior feet can need
     * supports, matching the three-cell limit on restored paid sets.
     */
    public static final int MAX_FEET = 5;

    /**
     * Vertical tolerance of 1/16 block used when comparing the body's height with a foot's level.
     */
    private static final double HEIGHT_SLOP = 0.0625;

    /** World access used by the controller. */
    public interface Environment {
        long gameTick();
        WalkingAccessController.Pose pose();
        boolean mayUse(WalkingAccessController.Cell cell);
        boolean supported(WalkingAccessController.Cell foot);
        boolean clearBody(WalkingAccessController.Cell foot);
        boolean canTraverse(WalkingAccessController.Cell from, WalkingAccessController.Cell to);
        boolean solid(WalkingAccessController.Cell block);

        boolean mayPlaceSupport(WalkingAccessController.Cell support);
        /**
         * A support counts as paid only while this returns true; clean prunes paid cells that stop
         * being tracked, and preflight rejects a final landing resting on a tracked support.
         */
        boolean tracked(WalkingAccessController.Cell support);
        /**
         * Compared against the preflight count of missing supports before any placement starts.
         */
        int fillerCount();

        /**
         * connect accepts PROGRESS only if the cell is then tracked and the foot above is safely
         * supported; NEEDS_MATERIAL halts without backoff; any other result rejects the route.
         */
        WalkingAccessController.Result placeSupport(WalkingAccessController.Cell support);

        /**
         * A false return rejects the route; a true one marks the route as owning the walk, so
         * clearCommand later calls stopWalking.
         */
        boolean walkTo(WalkingAccessController.Cell destination);
        void stopWalking();
        boolean withinReach(WalkingAccessController.Cell support);

        /**
         * Success also requires the cell to be neither tracked nor solid afterwards.
         */
        boolean removeSupport(WalkingAccessController.Cell support);
        boolean canReach(WalkingAccessController.Cell landing);
    }

    /** Copied persisted route facts. */
    public record Snapshot(
            List<WalkingAccessController.Cell> feet,
            Set<WalkingAccessController.Cell> paid,
            boolean used
    ) {
        /**
         * Copies both collections, so the record does not follow later changes to a route;
         * List.copyOf and Set.copyOf throw NullPointerException on null collections or elements.
         */
        public Snapshot {
            feet = List.copyOf(feet);
            paid = Set.copyOf(paid);
        }
    }

    /**
     * CONNECT needs each step traversable only forward; RETURN and CLEAN also need every step
     * traversable backward.
     */
    private enum Mode { CONNECT, RETURN, CLEAN }
    /**
     * Where a body off the route may enter: NONE allows no entry, START the stair top at index 0,
     * END the wall landing at the last index.
     */
    private enum Approach { NONE, START, END }

    /**
     * feet, paid and used are saved in snapshots; mode, running, the command leg and the cursor
     * describe the current walk; rejectedUntil ends a backoff.
     */
    private static final class Route {
        final List<WalkingAccessController.Cell> feet;
        /**
         * Support cells under interior feet that this route placed and that still report tracked.
         */
        final Set<WalkingAccessController.Cell> paid = new HashSet<>();
        final StairTraversalCursor cursor;
        Mode mode;
        boolean used;
        boolean running;
        /**
         * Set once walkTo accepted a target for this route; clearCommand calls stopWalking only
         * then and only while the route is active.
         */
        boolean ownsCommand;
        /**
         * commandFrom is the foot the current step starts from, or null while approaching from off
         * the route; commandTo is the foot last sent to walkTo.
         */
        WalkingAccessController.Cell commandFrom;
        WalkingAccessController.Cell commandTo;
        /**
         * Long.MIN_VALUE means no backoff is pending.
         */
        long rejectedUntil = Long.MIN_VALUE;

        Route(List<WalkingAccessController.Cell> feet) {
            // The unmodifiable copy also serves as the key in the routes map.
            this.feet = List.copyOf(feet);
            this.cursor = new StairTraversalCursor(feet.size());
        }

        WalkingAccessController.Cell start() { return feet.getFirst(); }
        WalkingAccessController.Cell end() { return feet.getLast(); }
    }

    private final Environment world;
    /**
     * List equality is element-wise, so an equal list passed to connect finds the same route;
     * insertion order decides ties in clean and returnToStair.
     */
    private final Map<List<WalkingAccessController.Cell>, Route> routes = new LinkedHashMap<>();
    private Route active;
    /**
     * Shared by all routes: a second place or remove in the same tick returns PROGRESS without
     * acting.
     */
    private long lastMutationTick = Long.MIN_VALUE;
    private String reason = "connector-idle";

    public FacadeConnectionController(Environment world) {
        this.world = Objects.requireNonNull(world);
    }

    public String reason() { return reason; }

    /**
     * Walks to the foot before each interior foot whose support is missing and places that support
     * from there, then walks to the final landing and marks the route used. The body must already
     * stand on the route or be on its committed leg, since approach NONE allows no entry from
     * elsewhere.
     */
    public WalkingAccessController.Result connect(List<WalkingAccessController.Cell> feet) {
        if (!validPath(feet)) return invalid("connector-invalid-path");
        Route route = routes.get(feet);
        if (route == null) {
            if (routes.size() >= MAX_ROUTES) {
                return invalid("connector-route-budget-exhausted");
            }
            route = new Route(feet);
            routes.put(route.feet, route);
        }
        activate(route, Mode.CONNECT);
        if (!retryAvailable(route)) return WalkingAccessController.Result.IMPOSSIBLE;

        // Example: four feet with one interior support solid and one empty give 1, so fillerCount
        // must be at least 1 to continue.
        int missing = preflight(route);
        if (missing < 0) return reject(route, "connector-geometry-or-permission-lost");
        if (!finite(world.pose())) return reject(route, "connector-invalid-pose");
        if (occupied(route) < 0 && !onCommandLeg(route)) {
            return reject(route, "connector-body-not-on-route");
        }
        // Halts without backoff, so a later call retries as soon as filler is available.
        if (world.fillerCount() < missing) {
            halt(route);
            route.cursor.reset();
            reason = "connector-needs-filler:" + missing;
            return WalkingAccessController.Result.NEEDS_MATERIAL;
        }
        route.running = true;

        // Endpoints are skipped: preflight already requires them to stand on solid ground.
        for (int i = 1; i < route.feet.size() - 1; i++) {
            WalkingAccessController.Cell support = route.feet.get(i).below(1);
            if (world.solid(support)) continue;
            // Support i is placed from the previous foot; while the body walks there follow
            // returns PROGRESS and this call ends.
            WalkingAccessController.Result arrived = follow(route, i - 1, Approach.NONE);
            if (arrived != WalkingAccessController.Result.READY) return arrived;
            if (preflight(route) < 0 || !world.mayPlaceSupport(support) || !world.withinReach(support)) {
                return reject(route, "connector-support-not-placeable");
            }
            if (lastMutationTick == world.gameTick()) return WalkingAccessController.Result.PROGRESS;
            lastMutationTick = world.gameTick();
            WalkingAccessController.Result placed = world.placeSupport(support);
            // Recorded before the result is judged, so a tracked block stays reclaimable by clean
            // even if this placement is then rejected.
            if (world.tracked(support)) route.paid.add(support);
            if (placed == WalkingAccessController.Result.PROGRESS
                    && world.tracked(support)
                    && safeSupported(route.feet.get(i))) {
                // Counts as progress so the cursor's no-progress timer does not expire while the
                // body stands still to build.
                route.cursor.mutationCommitted(world.gameTick());
                reason = "connector-placed-support";
                return WalkingAccessController.Result.PROGRESS;
            }
            if (placed == WalkingAccessController.Result.NEEDS_MATERIAL) {
                halt(route); route.cursor.reset();
                reason = "connector-needs-filler";
                return placed;
            }
            return reject(route, "connector-placement-failed");
        }

        // Every interior support is now solid; the last step walks onto the wall landing.
        WalkingAccessController.Result arrived = follow(route, route.feet.size() - 1, Approach.NONE);
        if (arrived == WalkingAccessController.Result.READY) {
            route.used = true;
            route.running = false;
            reason = "connector-wall-landed";
        }
        return arrived;
    }

    /** Whether the active connect route from this stair top is still live and the body is on it. */
    public boolean isTraversingFrom(WalkingAccessController.Cell stairTop) {
        // Fails on backoff, an expired cursor or any live geometry problem, even while running is
        // still set.
        if (active == null
                || active.mode != Mode.CONNECT
                || !active.running
                || !active.start().equals(stairTop)
                || inBackoff(active)
                || active.cursor.expired(world.gameTick())
                || preflight(active) < 0) {
            return false;
        }
        return occupied(active) >= 0 || onCommandLeg(active);
    }

    /**
     * Picks either the route the body is already on, treated as distance zero, or a used route
     * that is intact both ways and has a reachable wall landing, nearest by distance to that
     * landing; it then walks toward index 0.
     */
    public WalkingAccessController.Result returnToStair() {
        WalkingAccessController.Pose pose = world.pose();
        if (!finite(pose)) return invalid("connector-invalid-pose");
        Route selected = null;
        double best = Double.POSITIVE_INFINITY;
        for (Route route : routes.values()) {
            // Example: with a stair top at y 64 the bound is 63.9375, so a body at 63.9 skips the
            // route and one at 63.95 keeps it.
            if (pose.y() < route.start().y() - HEIGHT_SLOP
                    || inBackoff(route)) {
                continue;
            }
            // A worker walking a committed leg is not at a route foot yet; still
            // target that route before considering any other.
            boolean onRoute = occupied(route) >= 0 || onCommandLeg(route);
            if (!onRoute
                    && (!route.used || !intact(route)
                    || !world.canReach(route.end()))) {
                continue;
            }
            double distance = onRoute ? 0.0 : pose.distance(route.end());
            // Ties go to the active route; otherwise the first in map order wins.
            if (selected == null || distance < best
                    || (distance == best && route == active)) {
                selected = route;
                best = distance;
            }
        }
        if (selected == null) return invalid("connector-no-high-return-route");

        activate(selected, Mode.RETURN);
        if (!retryAvailable(selected)) return WalkingAccessController.Result.IMPOSSIBLE;
        selected.running = true;
        WalkingAccessController.Result result = follow(selected, 0, Approach.END);
        if (result == WalkingAccessController.Result.READY) {
            selected.running = false;
            reason = "connector-stair-returned";
        }
        return result;
    }

    /**
     * Reclaims one paid support per call: it picks the highest-ranked one across routes, walks to
     * the foot just before it on the stair side and removes it.
     */
    public WalkingAccessController.Result clean() {
        Route selected = null;
        int removeIndex = -1;
        long bestRank = Long.MIN_VALUE;
        for (Route route : routes.values()) {
            // Only reclaim exactly what this job placed and still verifies.
            route.paid.removeIf(cell -> !world.tracked(cell));
            // Pruning still runs for routes in backoff, so hasOutstanding reflects live tracked
            // state.
            if (inBackoff(route)) continue;
            // Scanning from the wall end and breaking keeps only each route's highest-index paid
            // support.
            for (int i = route.feet.size() - 2; i >= 1; i--) {
                if (!route.paid.contains(route.feet.get(i).below(1))) continue;
                // An index is below 5, so height dominates and index breaks ties: y 65 at index 1
                // ranks 326, above y 64 at index 3 with 323.
                long rank = route.feet.get(i).y() * 5L + i;
                if (selected == null || rank > bestRank) {
                    selected = route; removeIndex = i; bestRank = rank;
                }
                break;
            }
        }
        // Any remaining paid cells here belong to routes in backoff, so cleanup is impossible for
        // now; otherwise it is complete.
        if (selected == null) {
            boolean outstanding = hasOutstanding();
            // invalid halts the active route; its own return value is discarded.
            invalid(outstanding ? "connector-cleanup-in-backoff"
                    : "connector-cleanup-complete");
            return outstanding
                    ? WalkingAccessController.Result.IMPOSSIBLE
                    : WalkingAccessController.Result.READY;
        }
        activate(selected, Mode.CLEAN);
        if (!retryAvailable(selected)) return WalkingAccessController.Result.IMPOSSIBLE;
        selected.running = true;
        WalkingAccessController.Result arrived = follow(selected, removeIndex - 1, Approach.START);
        if (arrived != WalkingAccessController.Result.READY) return arrived;
        WalkingAccessController.Cell support = selected.feet.get(removeIndex).below(1);
        // The body must not stand on the foot this support carries.
        if (!world.mayUse(support)
                || !world.tracked(support)
                || !world.withinReach(support)
                || world.pose().on(selected.feet.get(removeIndex))) {
            return reject(selected, "connector-cleanup-not-safe");
        }
        if (lastMutationTick == world.gameTick()) return WalkingAccessController.Result.PROGRESS;
        lastMutationTick = world.gameTick();
        // Removal counts only if the world confirms the cell is gone and no longer tracked.
        if (!world.removeSupport(support) || world.tracked(support) || world.solid(support)) {
            return reject(selected, "connector-cleanup-not-removed");
        }
        selected.paid.remove(support);
        selected.cursor.mutationCommitted(world.gameTick());
        reason = "connector-reclaimed-support";
        return WalkingAccessController.Result.PROGRESS;
    }

    public boolean hasOutstanding() {
        return routes.values().stream().anyMatch(route -> !route.paid.isEmpty());
    }

    /** Keep durable route and support facts, stop motion. */
    public void suspend() {
        // Halting first lets stopWalking run while the active route still owns its command.
        if (active != null) halt(active);
        for (Route route : routes.values()) {
            route.running = false; route.ownsCommand = false; route.commandTo = null;
            route.commandFrom = null;
            // Backoff deadlines are kept, so a rejected route stays blocked after suspend.
            route.cursor.reset(); route.mode = null;
        }
        active = null;
        reason = "connector-suspended";
    }

    public List<Snapshot> snapshots() {
        List<Snapshot> result = new ArrayList<>();
        for (Route route : routes.values()) {
            result.add(new Snapshot(route.feet, route.paid, route.used));
        }
        return List.copyOf(result);
    }

    /**
     * Replaces all routes with validated copies of saved ones and drops any active walk; restored
     * routes have no backoff and an empty cursor.
     */
    public void restore(Collection<Snapshot> saved) {
        active = null;
        routes.clear();
        reason = "connector-restored-needs-live-validation";
        Set<WalkingAccessController.Cell> acquired = new HashSet<>();
        if (saved == null) return;
        int inspected = 0;
        for (Snapshot snapshot : saved) {
            // Null and invalid entries count too, so at most MAX_ROUTES entries are examined.
            if (inspected++ >= MAX_ROUTES) break;
            if (snapshot == null
                    || !validPath(snapshot.feet)
                    || snapshot.paid.size() > 3
                    || routes.containsKey(snapshot.feet)) {
                continue;
            }
            Route route = new Route(snapshot.feet);
            route.used = snapshot.used;
            for (int i = 1; i < route.feet.size() - 1; i++) {
                WalkingAccessController.Cell support = route.feet.get(i).below(1);
                if (snapshot.paid.contains(support)
                        && world.tracked(support)
                        && acquired.add(support)) {
                    route.paid.add(support);
                }
            }
            routes.put(route.feet, route);
        }
        // Saved route facts are not live adjacency/geometry proofs.
        reason = "connector-restored-needs-live-validation";
    }

    /** Negative on any structural/permission problem; otherwise exact filler count. */
    private int preflight(Route route) {
        // Every step must be traversable forward; then each foot is checked, with endpoints
        // needing safe support and interior feet needing either an accepted solid support or a
        // placeable empty cell.
        if (!clearTransitions(route, false)) return -1;
        int missing = 0;
        for (int i = 0; i < route.feet.size(); i++) {
            WalkingAccessController.Cell foot = route.feet.get(i);
            WalkingAccessController.Cell support = foot.below(1);
            if (!allowedBody(foot) || !world.mayUse(support)) return -1;
            if (i == 0 || i == route.feet.size() - 1) {
                if (!safeSupported(foot)) return -1;
                // The final landing must not rest on a support placed by this job.
                if (i > 0 && world.tracked(support)) return -1;
                continue;
            }
            if (world.solid(support)) {
                if (!world.supported(foot)) return -1;
            } else {
                if (!world.mayPlaceSupport(support)) return -1;
                missing++;
            }
        }
        return missing;
    }

    /**
     * Both the foot cell and the head cell above it must be usable, and the body must fit.
     */
    private boolean allowedBody(WalkingAccessController.Cell foot) {
        return world.mayUse(foot)
                && world.mayUse(foot.offset(0, 1, 0))
                && world.clearBody(foot);
    }

    /**
     * Stricter than preflight: every foot, interior ones included, must already be on solid
     * support, and each step must work both ways.
     */
    private boolean intact(Route route) {
        for (WalkingAccessController.Cell foot : route.feet) {
            if (!safeSupported(foot)) return false;
        }
        return clearTransitions(route, true);
    }

    private boolean safeSupported(WalkingAccessController.Cell foot) {
        return allowedBody(foot)
                && world.mayUse(foot.below(1))
                && world.solid(foot.below(1))
                && world.supported(foot);
    }

    private boolean clearTransitions(Route route, boolean reverse) {
        for (int i = 1; i < route.feet.size(); i++) {
            WalkingAccessController.Cell from = route.feet.get(i - 1);
            WalkingAccessController.Cell to = route.feet.get(i);
            if (!world.canTraverse(from, to)
                    || (reverse && !world.canTraverse(to, from))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first index the body stands on that is still safely supported, or -1.
     */
    private int occupied(Route route) {
        WalkingAccessController.Pose pose = world.pose();
        if (!finite(pose)) return -1;
        for (int i = 0; i < route.feet.size(); i++) {
            if (pose.on(route.feet.get(i)) && safeSupported(route.feet.get(i))) return i;
        }
        return -1;
    }

    /** Current job-owned committed leg, including while falling between landings. */
    private boolean onCommandLeg(Route route) {
        // An approach from off the route has commandFrom null, so it never counts as a leg.
        if (!route.running
                || route.commandFrom == null
                || route.commandTo == null
                || route.cursor.expired(world.gameTick())) {
            return false;
        }
        WalkingAccessController.Pose pose = world.pose();
        WalkingAccessController.Cell from = route.commandFrom;
        WalkingAccessController.Cell to = route.commandTo;
        if (!finite(pose) || !safeSupported(from) || !safeSupported(to)) return false;
        // Offsets run from the centre of the from cell; adjacent feet differ by one unit in x or
        // z, so along is progress toward to and across is sideways drift. Example: from (0,64,0)
        // to (1,64,0) with the body at x 1.2, z 0.6 gives along 0.7 and across -0.1.
        double dx = (double) to.x() - from.x(), dz = (double) to.z() - from.z();
        double along = (pose.x() - from.x() - 0.5) * dx + (pose.z() - from.z() - 0.5) * dz;
        double across = (pose.x() - from.x() - 0.5) * dz - (pose.z() - from.z() - 0.5) * dx;
        // Allows a quarter block past either end, 0.35 sideways, and up to 1.5 above the higher
        // foot.
        if (along < -0.25 || along > 1.25 || Math.abs(across) > 0.35
                || pose.y() < Math.min(from.y(), to.y()) - HEIGHT_SLOP
                || pose.y() > Math.max(from.y(), to.y()) + 1.5) {
            return false;
        }
        // An airborne body inside the corridor counts, covering a jump or fall between the feet.
        if (!pose.grounded()) return true;
        // A grounded body counts only at the level and block column of one end.
        return (Math.abs(pose.y() - from.y()) <= HEIGHT_SLOP && (int) Math.floor(pose.x()) == from.x()
                && (int) Math.floor(pose.z()) == from.z())
                || (Math.abs(pose.y() - to.y()) <= HEIGHT_SLOP && (int) Math.floor(pose.x()) == to.x()
                && (int) Math.floor(pose.z()) == to.z());
    }

    /**
     * Issues one walk command toward foot goal, or returns READY when the body already stands on
     * it. A body off the route may enter only at the seed foot; a body on a foot moves one index
     * toward the goal; an airborne body keeps its earlier target. Any failed check rejects the
     * route.
     */
    private WalkingAccessController.Result follow(Route route, int goal, Approach approach) {
        WalkingAccessController.Pose pose = world.pose();
        if (!finite(pose)) return reject(route, "connector-invalid-pose");
        if (!clearTransitions(route, route.mode != Mode.CONNECT)) {
            return reject(route, "connector-transition-blocked");
        }
        // The cursor expires after 200 ticks without progress, after 2400 ticks in total, or if
        // the tick goes backwards.
        if (route.cursor.expired(world.gameTick())) {
            return reject(route, "connector-no-physical-progress");
        }

        int occupied = occupied(route);
        if (occupied == goal) {
            route.cursor.next(occupied, goal, goal, true, world.gameTick());
            clearCommand(route); return WalkingAccessController.Result.READY;
        }
        // A body between two committed feet still counts as on the route.
        boolean onLeg = onCommandLeg(route);

        int seed = approach == Approach.END ? route.feet.size() - 1 : 0;
        boolean normalApproach = occupied < 0 && !onLeg;
        // True while an earlier call sent the body toward the seed from off the route, so being
        // airborne on that approach is allowed.
        boolean continuingApproach = route.running
                && route.commandFrom == null
                && route.feet.get(seed).equals(route.commandTo);
        if (normalApproach && (approach == Approach.NONE
                || (!pose.grounded() && !continuingApproach)
                || !safeSupported(route.feet.get(seed))
                || !world.canReach(route.feet.get(seed)))) {
            return reject(route, "connector-no-safe-entry");
        }
        int next = route.cursor.next(
                occupied, goal, seed, pose.grounded(), world.gameTick());
        // A cursor still holding an earlier in-route target means the body left the route
        // mid-walk, so it is rejected rather than rejoined.
        if (normalApproach && next != seed) {
            return reject(route, "connector-reentry-required");
        }
        WalkingAccessController.Cell target = route.feet.get(next);
        if (!safeSupported(target)) return reject(route, "connector-landing-lost");
        // From a foot only a one-index step is accepted; on a leg the earlier start is kept; an
        // approach has no start foot.
        if (occupied >= 0) {
            if (Math.abs(next - occupied) != 1) {
                return reject(route, "connector-nonadjacent-step");
            }
            route.commandFrom = route.feet.get(occupied);
        } else if (normalApproach) {
            route.commandFrom = null;
        }
        route.commandTo = target;
        if (route.commandFrom != null
                && !world.canTraverse(route.commandFrom, target)) {
            return reject(route, "connector-transition-blocked");
        }
        // Only a drop of more than 0.025 in distance to this target resets the no-progress timer.
        route.cursor.observeDistance(next, pose.distance(target), world.gameTick());
        if (!world.walkTo(target)) {
            return reject(route, "connector-navigation-rejected");
        }
        route.ownsCommand = true;
        route.running = true;
        reason = normalApproach ? "connector-navigating-to-existing-entrance"
                : "connector-walking-supported-step";
        return WalkingAccessController.Result.PROGRESS;
    }

    /**
     * Calling again with the same route and mode changes nothing, so cursor timers keep running;
     * any switch halts the previous active route and restarts this one with a fresh cursor and no
     * command.
     */
    private void activate(Route route, Mode mode) {
        // Let the actuator finish a committed airborne leg; only the mode changes.
        if (active == route && route.mode != mode && onCommandLeg(route)
                && !world.pose().grounded()) {
            route.mode = mode;
            return;
        }
        if (active != route || route.mode != mode) {
            if (active != null) halt(active);
            route.cursor.reset(); route.commandTo = null; route.commandFrom = null;
            route.running = false; route.ownsCommand = false; route.mode = mode;
            active = route;
        }
    }

    private void clearCommand(Route route) {
        if (active == route && route.ownsCommand) {
            world.stopWalking();
        }
        route.ownsCommand = false;
        route.commandTo = null; route.commandFrom = null;
    }

    private void halt(Route route) {
        clearCommand(route); route.running = false;
    }

    /**
     * Sets no backoff; it halts whichever route is active, which need not be the one being
     * checked.
     */
    private WalkingAccessController.Result invalid(String why) {
        if (active != null) halt(active);
        reason = why;
        return WalkingAccessController.Result.IMPOSSIBLE;
    }

    private boolean inBackoff(Route route) {
        return world.gameTick() < route.rejectedUntil;
    }

    /**
     * After a backoff ends, the first call resets the cursor and clears the deadline so stale
     * timers cannot expire the new attempt at once.
     */
    private boolean retryAvailable(Route route) {
        if (inBackoff(route)) {
            halt(route);
            reason = "connector-route-in-backoff";
            return false;
        }
        if (route.rejectedUntil != Long.MIN_VALUE) {
            route.cursor.reset();
            route.rejectedUntil = Long.MIN_VALUE;
        }
        return true;
    }

    private WalkingAccessController.Result reject(Route route, String why) {
        long now = world.gameTick();
        // Saturates instead of overflowing: a rejection at tick 1000 blocks the route until 1600.
        route.rejectedUntil = now > Long.MAX_VALUE - 600L ? Long.MAX_VALUE : now + 600L;
        halt(route); reason = why; return WalkingAccessController.Result.IMPOSSIBLE;
    }

    private static boolean finite(WalkingAccessController.Pose pose) {
        return pose != null
                && Double.isFinite(pose.x())
                && Double.isFinite(pose.y())
                && Double.isFinite(pose.z());
    }

    /**
     * Example: (0,64,0),(1,64,0),(2,65,0) passes; (0,64,0),(1,65,0),(2,66,0) fails at the second
     * rise.
     */
    private static boolean validPath(List<WalkingAccessController.Cell> feet) {
        if (feet == null || feet.size() < 2 || feet.size() > MAX_FEET) return false;
        long directionX = 0, directionZ = 0, rise = 0;
        for (int i = 0; i < feet.size(); i++) {
            WalkingAccessController.Cell foot = feet.get(i);
            // Heights at the int limits are refused, since the cells below and above each foot are
            // used later.
            if (foot == null
                    || foot.y() == Integer.MIN_VALUE
                    || foot.y() == Integer.MAX_VALUE) {
                return false;
            }
            if (i == 0) continue;
            WalkingAccessController.Cell previous = feet.get(i - 1);
            // Differences are taken in long so extreme coordinates cannot overflow.
            long dx = (long) foot.x() - previous.x();
            long dz = (long) foot.z() - previous.z();
            long dy = (long) foot.y() - previous.y();
            if (Math.abs(dx) + Math.abs(dz) != 1 || dy < 0 || dy > 1) return false;
            // The first step fixes the direction, and every later step must repeat it.
            if (i == 1) { directionX = dx; directionZ = dz; }
            else if (dx != directionX || dz != directionZ) return false;
            rise += dy;
            // At most one block of rise along the whole path.
            if (rise > 1) return false;
        }
        return true;
    }
}
