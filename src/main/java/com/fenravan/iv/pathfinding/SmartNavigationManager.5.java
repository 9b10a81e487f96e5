package com.fenravan.iv.pathfinding;
import com.fenravan.iv.pathfinding.terrain.SurfaceAnchorPlanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);

    private final PathfinderMob entity;
    private final Level level;

    private final BuildingStructureAnalyzer buildingAnalyzer;
    private final IndoorNavigationSystem indoorNav;
    private final NavigationContext context;

    private final ThetaStarPathfinder thetaStarPathfinder;
    private List<BlockPos> pendingThetaPath = null;
    private boolean thetaPathRequested = false;
    private BlockPos deferredThetaFrom = null;
    private BlockPos deferredThetaTo = null;
    private int deferredThetaDelayTicks = 0;

    private volatile BlockPos currentTarget = null;
    private volatile NavigationState state = NavigationState.IDLE;
    private volatile List<BlockPos> currentPath = new ArrayList<>();
    private int currentPathIndex = 0;
    private int stuckTicks = 0;
    private int totalNavigationTicks = 0;
    private int noProgressTicks = 0;
    private long progressRevision = 0L;
    private long lastPlanLogTick = Long.MIN_VALUE;
    private long lastSlowPlanLogTick = Long.MIN_VALUE;
    private String lastDirectBodyEntryCheck = "not-checked";
    private final MoveClaimLog moveClaims = new MoveClaimLog();
    private BlockPos lastDirectBodyEntryTarget;
    private String lastPlanningStage = "none";
    private boolean localMineFloorRoute;
    private ConstructionWorkStand.Stand constructionStand;

    private double activeSpeed = 1.0;
    private int waypointRetryCount = 0;
    private long lastStairChoiceLogTick = Long.MIN_VALUE;
    public enum NavigationState {
        IDLE,
        NAVIGATING,
        EXITING_BUILDING,
        ENTERING_BUILDING,
        CLIMBING_STAIRS,
        DESCENDING_STAIRS,
        CLIMBING_LADDER,
        BUILDING_BRIDGE,
        ARRIVED,
        FAILED
    }

    /**
     * Builds a route of the form approach, door, cell inside the door, optional stair points, then
     * the target. An entry recorded in EntryPointRegistry is preferred over running the analyzer.
     * When no entrance is found it falls back to any door within 10 blocks, then to direct
     * navigation. A repeat call for the current target while navigating returns true without
     * replanning.
     */
    private boolean navigateIntoBuildingTo(BlockPos insideTarget) {
        lastPlanningStage = "building-entry";
        if (currentTarget != null && currentTarget.equals(insideTarget) && isNavigating()) {
            return true;
        }

        totalNavigationTicks = 0;
        stuckTicks = 0;
        noProgressTicks = 0;
        currentTarget = insideTarget;
        waypointRetryCount = 0;

        BlockPos start = entity.blockPosition();
        int searchRadius = 32;
        int fallbackDoorRadius = 10;
        LOGGER.debug("{} navigateIntoBuildingTo: start={}, target={}", getEntityName(), start, insideTarget);

        BuildingStructureAnalyzer.BuildingData building = null;
        BlockPos entrance = null;

        BlockPos registryAnchor = findBuildingAnchorFor(insideTarget);
        if (registryAnchor != null && level instanceof ServerLevel sl) {
            EntryPointRegistry registry = EntryPointRegistry.get(sl);
            if (registry.hasEntries(registryAnchor)) {
                EntryPointRegistry.EntryPoint bestEntry =
                    registry.findBestHorizontalEntry(registryAnchor, start, insideTarget);
                if (bestEntry != null) {
                    entrance = bestEntry.pos();
                    LOGGER.debug("{} using EntryPointRegistry entry at {} for building {}",
                        getEntityName(), entrance, registryAnchor);
                }
            }
        }

        if (entrance == null) {
            building = analyzeBuilding(insideTarget, searchRadius);
            if (building == null || building.allEntryPoints.isEmpty()) {
                LOGGER.debug("{} no entry points found for target building, searching for nearby door", getEntityName());
                BlockPos fallbackDoor = findAnyDoorInRadius(insideTarget, fallbackDoorRadius);
                if (fallbackDoor != null) {
                    LOGGER.debug("{} found fallback door at {} for building entry", getEntityName(), fallbackDoor);
                    return navigateThroughDoorAndContinue(start, fallbackDoor, insideTarget);
                }
                return navigateDirectlyTo(insideTarget);
            }
            entrance = findBestEntranceFor(building, start, insideTarget);
        }

        if (entrance == null) {
            LOGGER.debug("{} no best entrance found, trying fallback door search", getEntityName());
            BlockPos fallbackDoor = findAnyDoorInRadius(insideTarget, fallbackDoorRadius);
            if (fallbackDoor != null) {
                return navigateThroughDoorAndContinue(start, fallbackDoor, insideTarget);
            }
            return navigateDirectlyTo(insideTarget);
        }

        List<BlockPos> path = new ArrayList<>();

        // Insert approach position between start and entrance
        BlockPos approachPos = findApproachPosition(entrance);
        // The approach point is skipped once the entity is within 3 blocks of the door. The
        // entrance itself is always added afterwards.
        if (approachPos != null && !start.closerThan(entrance, 3.0)) {
            // Check if we need to path around the building to reach the door
            double distToApproach = Math.sqrt(start.distSqr(approachPos));
            if (distToApproach > 5) {
                List<BlockPos> pathToApproach = calculateSmartPath(start, approachPos);
                if (pathToApproach != null && !pathToApproach.isEmpty()) {
                    // The last point of the sub-path is left out because approachPos is appended
                    // right after it.
                    for (int i = 0; i < pathToApproach.size() - 1; i++) {
                        path.add(pathToApproach.get(i));
                    }
                    LOGGER.debug("{} calculated path around building to approach door: {} waypoints",
                        getEntityName(), pathToApproach.size());
                }
            }
            path.add(approachPos);
        }

        // Opens the door while planning, before the entity reaches it.
        openDoorAt(entrance);
        path.add(entrance);

        BlockPos insidePos = findPositionInsideDoor(entrance);
        if (insidePos != null) {
            path.add(insidePos);
        }

        int entranceY = entrance.getY();
        int targetY = insideTarget.getY();
        // Stairs are added only when the target sits 2 or more blocks above or below the entrance.
        // The building is analysed lazily here, because the registry path may have skipped the
        // analyzer.
        if (Math.abs(entranceY - targetY) >= 2) {
            if (building == null) {
                building = analyzeBuilding(insideTarget, searchRadius);
            }
            BlockPos stairStart = (insidePos != null) ? insidePos : entrance;
            List<BlockPos> stairPath = calculateStairPath(stairStart, targetY, building);
            if (stairPath != null) {
                path.addAll(stairPath);
            }
        }

        path.add(insideTarget);

        return startPathExecution(path, 1.0, insideTarget);
    }
    /**
     * Timing wrapper around calculateSmartPathInternal. It runs in finally so that plans returning
     * null or throwing are also measured. Plans of 50 ms or more warn at most every 200 ticks.
     * Other plans log at debug level at most every 100 ticks. lastPlanningStage tells which branch
     * was running when time ran out.
     */
    private List<BlockPos> calculateSmartPath(BlockPos start, BlockPos goal) {
        long started = System.nanoTime();
        List<BlockPos> result = null;
        lastPlanningStage = "endpoint-check";
        try {
            result = calculateSmartPathInternal(start, goal);
            return result;
        } finally {
            long elapsed = System.nanoTime() - started;
            long tick = level.getGameTime();
            if (elapsed >= 50_000_000L && logIntervalElapsed(tick, lastSlowPlanLogTick, 200)) {
                lastSlowPlanLogTick = tick;
                LOGGER.warn("[Navigation] slow plan entity={} id={} dimension={} from={} goal={} stage={} ms={} points={} {}",
                        getEntityName(), entity.getId(), level.dimension().location(), start, goal,
                        lastPlanningStage, elapsed / 1_000_000L, result == null ? 0 : result.size(),
                        getDiagnosticSummary());
            } else if (LOGGER.isDebugEnabled() && logIntervalElapsed(tick, lastPlanLogTick, 100)) {
                lastPlanLogTick = tick;
                LOGGER.debug("[Navigation] plan entity={} id={} from={} goal={} stage={} us={} points={}",
                        getEntityName(), entity.getId(), start, goal, lastPlanningStage,
                        elapsed / 1_000L, result == null ? 0 : result.size());
            }
        }
    }

    /**
     * Strategies are tried in this order: an adjacent ladder, surface anchors, building stairs or
     * ladders, a nearby ladder within 8 blocks, and finally the indoor navigator. The first
     * non-empty result wins. Returns null when either endpoint is in an unloaded chunk.
     */
    private List<BlockPos> calculateSmartPathInternal(BlockPos start, BlockPos goal) {
        if (start == null || goal == null || !level.isLoaded(start) || !level.isLoaded(goal)) {
            return null;
        }

        int yDiff = goal.getY() - start.getY();
        BlockPos adjacentLadder = Math.abs(yDiff) >= 2 ? findAdjacentLadder(start) : null;
        boolean adjacentLadderEntry = isAdjacentLadderEntry(start, adjacentLadder);
        boolean adjacentLadderRejected = false;
        if (adjacentLadderEntry) {
            lastPlanningStage = "adjacent-ladder";
            List<BlockPos> ladderPath = calculateDirectLadderPath(start, goal, adjacentLadder);
            if (ladderPath != null && !ladderPath.isEmpty()) {
                return ladderPath;
            }
            adjacentLadderRejected = true;
        }

        // Surface travel is not used when either end is inside a building, or when an adjacent
        // ladder was already tried. The ladder check stops a rejected ladder start from being
        // routed as open ground.
        boolean surfaceTravel = level instanceof ServerLevel serverLevel
                && SurfaceAnchorPlanner.isSurfaceTravel(serverLevel, start, goal)
                && !isInsideBuilding(start) && !isInsideBuilding(goal) && !adjacentLadderEntry;
        if (surfaceTravel) {
            lastPlanningStage = "surface-anchors";
            List<BlockPos> anchors = SurfaceAnchorPlanner.planSurfaceAnchors(
                    (ServerLevel) level, start, goal);
            if (anchors != null && !anchors.isEmpty()) {
                return anchors;
            }
        }
        // Building analysis only runs for height differences of 3 or more. The ladder checks above
        // and below only need 2.
        if (!surfaceTravel && Math.abs(yDiff) >= 3) {
            lastPlanningStage = "building-analysis";
            BuildingStructureAnalyzer.BuildingData building = analyzeBuilding(start, 32);
            if (building != null) {
                if (!building.staircases.isEmpty()) {
                    lastPlanningStage = "building-stairs";
                    List<BlockPos> multiFloorPath = calculateMultiFloorPath(start, goal, building);
                    if (multiFloorPath != null && !multiFloorPath.isEmpty()) {
                        return multiFloorPath;
                    }
                }
                if (!building.ladders.isEmpty()) {
                    lastPlanningStage = "building-ladder";
                    List<BlockPos> ladderPath = calculateLadderPath(start, goal, building);
                    if (ladderPath != null && !ladderPath.isEmpty()) {
                        return ladderPath;
                    }
                }
            }
        }

        lastPlanningStage = "nearby-ladder";
        BlockPos nearbyLadder = (!adjacentLadderEntry && !surfaceTravel && Math.abs(yDiff) >= 2)
                ? findNearbyLadder(start, 8) : null;
        if (nearbyLadder != null) {
            List<BlockPos> ladderPath = calculateDirectLadderPath(start, goal, nearbyLadder);
            if (ladderPath != null && !ladderPath.isEmpty()) {
                return ladderPath;
            }
        }

        lastPlanningStage = surfaceTravel ? "surface-local-path" : "indoor-path";
        // The flag asks for indoor rules except on surface travel. The result is still checked
        // with isUsableRoute so a route that only contains the start is not returned.
        List<BlockPos> indoorGoalPath = indoorNav.calculatePath(goal, !surfaceTravel);
        if (isUsableRoute(indoorGoalPath, start, goal)) {
            return indoorGoalPath;
        }

        // This branch only relabels the stage for diagnostics. The result is still null.
        if (adjacentLadderRejected) {
            lastPlanningStage = "adjacent-ladder-unusable";
        }
        return null;
    }

    private BlockPos lastFailedPlanTarget = null;
    private long lastFailedPlanTick = Long.MIN_VALUE;

    private void recordFailedPlan(BlockPos target) {
        if (target == null) {
            return;
        }
        lastFailedPlanTarget = target.immutable();
        lastFailedPlanTick = level.getGameTime();
    }

    private Vec3 lastExactBodyPosition = null;
    private int frozenBodyTicks = 0;
    private long lastFrozenBodyLogTick = Long.MIN_VALUE;
    private static final int FROZEN_BODY_TICKS = 10;
    private static final int FROZEN_BODY_GIVE_UP_TICKS = 200;

    /**
     * Returns true only when navigation was abandoned this tick. A move larger than about 3e-5
     * blocks (squared 1e-9), or a state that is no longer driving the body, resets the counter.
     */
    private boolean reportFrozenBody() {
        Vec3 now = entity.position();
        boolean moved = lastExactBodyPosition == null
                || lastExactBodyPosition.distanceToSqr(now) > 1.0e-9;
        lastExactBodyPosition = now;

        // ARRIVED with a target still set counts as driven, so a body pinned after arrival is
        // logged but never failed.
        boolean stillDriven = state == NavigationState.NAVIGATING
                || (state == NavigationState.ARRIVED && currentTarget != null);
        if (moved || !stillDriven) {
            frozenBodyTicks = 0;
            return false;
        }

        frozenBodyTicks++;
        if (frozenBodyTicks < FROZEN_BODY_TICKS) {
            return false;
        }

        // After 10 frozen ticks an ARRIVED entity is only logged. Only NAVIGATING reaches the
        // give-up branch at 200 ticks.
        if (state == NavigationState.ARRIVED) {
            logFrozenBody();
            return false;
        }

        if (frozenBodyTicks >= FROZEN_BODY_GIVE_UP_TICKS) {
            // The full teardown clears vanilla navigation, the move target (speed 0), pending and
            // deferred Theta* work, and the budget manager's queued replan. This stops anything
            // left over from moving the body again after FAILED is set.
            frozenBodyTicks = 0;
            entity.getNavigation().stop();
            entity.getMoveControl().setWantedPosition(entity.getX(), entity.getY(), entity.getZ(), 0);
            invalidateDirectMoveIntent();
            thetaStarPathfinder.cancel();
            PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
            pendingThetaPath = null;
            thetaPathRequested = false;
            deferredThetaFrom = null;
            deferredThetaTo = null;
            deferredThetaDelayTicks = 0;
            currentPath = new ArrayList<>();
            currentPathIndex = 0;
            state = NavigationState.FAILED;
            // Records the failure before the callback, so the callback sees the failed target and
            // tick.
            recordFailedPlan(currentTarget);
            onNavigationFailed();
            return true;
        }

        logFrozenBody();
        return false;
    }

    private void logFrozenBody() {
        long tick = level.getGameTime();
        // Logs at most once per 100 game ticks while the body stays frozen.
        if (lastFrozenBodyLogTick != Long.MIN_VALUE && tick - lastFrozenBodyLogTick < 100L) {
            return;
        }
        lastFrozenBodyLogTick = tick;
        BlockPos waypoint = (currentPathIndex >= 0 && currentPathIndex < currentPath.size())
                ? currentPath.get(currentPathIndex) : null;
        String reach = "no-waypoint";
        if (waypoint != null) {
            double dx = entity.getX() - (waypoint.getX() + 0.5);
            double dz = entity.getZ() - (waypoint.getZ() + 0.5);
            reach = String.format(Locale.ROOT, "centreDist=%.3f reached=%s ownCell=%s",
                    Math.hypot(dx, dz), hasReachedWaypoint(waypoint),
                    entity.blockPosition().equals(waypoint));
            AABB body = entity.getBoundingBox();
            reach += " bbox=" + body
                    + " activeSpeed=" + activeSpeed
                    + " wantedSpeed=" + entity.getMoveControl().getSpeedModifier()
                    + " vanillaActive=" + entity.getNavigation().isInProgress()
                    + " construction=" + (constructionStand != null)
                    + " localMine=" + localMineFloorRoute;
        }
        LOGGER.warn("[Navigation] frozen body entity={} id={} ticks={} state={} {} {}",
                getEntityName(), entity.getId(), frozenBodyTicks, state, reach, getDiagnosticSummary());
    }

    /**
     * A climb is accepted when it ends no farther from goalY than the body already is. Standing on
     * the goal floor, a climb of exactly one block is still allowed, for example bodyY=64,
     * goalY=64, climbY=65 or 63. Larger detours away from the goal are rejected.
     */
    static boolean climbLeadsTowardsGoal(int bodyY, int goalY, int climbY) {
        if (Math.abs(climbY - goalY) <= Math.abs(bodyY - goalY)) {
            return true;
        }
        return bodyY == goalY && Math.abs(climbY - bodyY) == 1;
    }

    /**
     * Drops the first point only when it is the entity's own block, so movement does not stall
     * trying to reach a cell it already occupies. Construction endpoints are kept even then.
     * Routes shorter than two points are returned unchanged so the list never becomes empty.
     */
    private List<BlockPos> withoutLeadingOwnCell(List<BlockPos> route) {
        if (route.size() < 2) {
            return route;
        }
        BlockPos first = route.get(0);
        if (entity.blockPosition().equals(first) && !isConstructionEndpoint(first)) {
            return new ArrayList<>(route.subList(1, route.size()));
        }
        return route;
    }

    /**
     * A route is usable when it holds at least one step other than the start cell. A route that
     * only repeats the start would leave the body standing still. When start equals goal, any
     * non-empty route is accepted, since there is nothing left to move toward.
     */
    static boolean isUsableRoute(List<BlockPos> route, BlockPos start, BlockPos goal) {
        if (route == null || route.isEmpty()) {
            return false;
        }
        if (start != null && start.equals(goal)) {
            return true;
        }
        for (BlockPos step : route) {
            if (start != null && start.equals(step)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Long.MIN_VALUE marks "never logged", so the first call always passes. A clock that went
     * backwards (now < previous) also passes, so a reset game time cannot silence the log for
     * good.
     */
    private static boolean logIntervalElapsed(long now, long previous, int interval) {
        return previous == Long.MIN_VALUE || now < previous || now - previous >= interval;
    }

    /**
     * A target of null is ignored. A standing claim that conflicts with an earlier claim for the
     * same target block is reported as a contradiction.
     */
    public void claimExternalMove(String gate, BlockPos target, boolean allowed, String why) {
        if (target == null) {
            return;
        }
        MoveClaimLog.Contradiction found = moveClaims.standingClaim(
                level.getGameTime(), System.nanoTime(), gate, target.asLong(), allowed,
                why == null ? "unnamed" : why);
        if (found != null) {
            reportContradiction(target, found);
        }
    }

    public long getProgressRevision() {
        return progressRevision;
    }

    public String getDiagnosticSummary() {
        BlockPos waypoint = (currentPathIndex >= 0 && currentPathIndex < currentPath.size())
                ? currentPath.get(currentPathIndex) : null;
        return "nav=" + state
                + " goal=" + currentTarget
                + " waypoint=" + waypoint
                + " index=" + currentPathIndex + "/" + currentPath.size()
                + " stuck=" + stuckTicks
                + " noProgress=" + noProgressTicks
                + " theta=" + thetaPathRequested
                + " deferredTheta=" + deferredThetaTo
                + " climbing=" + (context != null && context.isClimbingLadder())
                + " lastPlan=" + lastPlanningStage
                + " directCheck=" + lastDirectBodyEntryCheck
                + " directAt=" + lastDirectBodyEntryTarget
                + " body=" + entity.position()
                + " motion=" + entity.getDeltaMovement()
                + " grounded=" + entity.onGround()
                + " wet=" + entity.isInWaterOrBubble()
                + " noGravity=" + entity.isNoGravity()
                + " collision=" + entity.horizontalCollision + "/" + entity.verticalCollision
                + " moveWanted=" + entity.getMoveControl().hasWanted()
                + " wanted=" + entity.getMoveControl().getWantedX()
                + "/" + entity.getMoveControl().getWantedY()
                + "/" + entity.getMoveControl().getWantedZ()
                + " waterDepth=" + entity.getFluidHeight(FluidTags.WATER)
                + (context != null && context.isClimbingLadder()
                    ? " " + context.getLadderClimbing().getDiagnosticSummary() : "");
    }
    /**
     * Returns null when no staircase joins the two floors. Otherwise the route runs entry, each
     * stair block in climb order, exit, and then the goal.
     */
    private List<BlockPos> calculateMultiFloorPath(BlockPos start, BlockPos goal,
                                                    BuildingStructureAnalyzer.BuildingData building) {
        List<BlockPos> path = new ArrayList<>();
        int startY = start.getY();
        int goalY = goal.getY();

        BuildingStructureAnalyzer.StaircaseData staircase =
            building.findStaircaseBetweenFloors(startY, goalY);

        if (staircase == null) {
            return null;
        }

        boolean goingUp = goalY > startY;
        BlockPos stairEntry = goingUp ? staircase.bottomPos : staircase.topPos;
        BlockPos stairExit = goingUp ? staircase.topPos : staircase.bottomPos;

        path.add(stairEntry);

        List<BlockPos> sortedStairs = new ArrayList<>(staircase.stairBlocks);
        if (goingUp) {
            sortedStairs.sort(Comparator.comparingInt(Vec3i::getY));
        } else {
            sortedStairs.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
        }

        int lastY = stairEntry.getY();
        for (BlockPos stairBlock : sortedStairs) {
            // Keeps only blocks that change height. For example, stair blocks at Y 64, 64, 65, 65
            // entered from Y 64 keep only the first block at 65.
            if (Math.abs(stairBlock.getY() - lastY) >= 1) {
                path.add(stairBlock);
                lastY = stairBlock.getY();
            }
        }

        path.add(stairExit);
        path.add(goal);

        return path;
    }
    /**
     * The route ends at the staircase exit, and the caller appends the final target. When no
     * staircase pairs the two floors, only the entry point is returned.
     */
    private List<BlockPos> calculateStairPath(BlockPos from, int targetY,
                                               BuildingStructureAnalyzer.BuildingData building) {
        BlockPos stairEntry = buildingAnalyzer.findNearestStaircaseEntry(from, targetY, building);

        if (stairEntry == null) {
            return null;
        }

        BuildingStructureAnalyzer.StaircaseData staircase =
            building.findStaircaseBetweenFloors(from.getY(), targetY);

        if (staircase == null) {
            return Collections.singletonList(stairEntry);
        }

        List<BlockPos> path = new ArrayList<>();
        path.add(stairEntry);

        boolean goingUp = targetY > from.getY();
        BlockPos stairExit = goingUp ? staircase.topPos : staircase.bottomPos;
        long now = level.getGameTime();
        if (logIntervalElapsed(now, lastStairChoiceLogTick, 200)) {
            lastStairChoiceLogTick = now;
            // pairedEntry shows whether the nearest entry matches the end of the chosen staircase
            // in the direction of travel. It is logged at most every 200 ticks.
            LOGGER.info("[Navigation] stair choice entity={} id={} from={} targetY={} entry={} selectedBottom={} selectedTop={} exit={} pairedEntry={}",
                    getEntityName(), entity.getId(), from, targetY, stairEntry,
                    staircase.bottomPos, staircase.topPos, stairExit,
                    stairEntry.equals(goingUp ? staircase.bottomPos : staircase.topPos));
        }
        path.add(stairExit);

        return path;
    }
    private List<BlockPos> calculateLadderPath(BlockPos start, BlockPos goal,
                                                BuildingStructureAnalyzer.BuildingData building) {
        int startY = start.getY();
        int goalY = goal.getY();

        BuildingStructureAnalyzer.LadderData ladder = building.findLadderBetweenFloors(startY, goalY);
        if (ladder == null) {
            return null;
        }

        return calculateDirectLadderPath(start, goal, ladder.bottomPos);
    }

    /**
     * A complete verified ladder route is tried first. The looser second pass (false) is used only
     * when the first yields nothing.
     */
    private List<BlockPos> calculateDirectLadderPath(BlockPos start, BlockPos goal,
                                               BlockPos ladderPos) {
        List<BlockPos> complete = calculateVerifiedLadderPath(start, goal, ladderPos, true);
        if (complete != null && !complete.isEmpty()) {
            return complete;
        }
        return calculateVerifiedLadderPath(start, goal, ladderPos, false);
    }

}
