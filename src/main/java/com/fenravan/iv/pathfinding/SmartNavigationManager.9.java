package com.fenravan.iv.pathfinding;

import com.fenravan.iv.pathfinding.collision.CollisionResolver;
import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.pathfinding.terrain.TerrainBridgeBuilder;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);

    private final PathfinderMob entity;
    private final Level level;
    private final NavigationContext context;

    private final ThetaStarPathfinder thetaStarPathfinder;

    private final PathWorldAccess pathWorldAccess;

    private List<BlockPos> pendingThetaPath = null;
    private boolean thetaPathRequested = false;
    private BlockPos deferredThetaTo = null;

    private volatile BlockPos currentTarget = null;
    
    private volatile NavigationState state = NavigationState.IDLE;

    private volatile List<BlockPos> currentPath = new ArrayList<>();
    private int currentPathIndex = 0;
    private int stuckTicks = 0;

    private int totalNavigationTicks = 0;

    private net.minecraft.core.BlockPos lastPosition = null;
    private double lastDistanceToTarget = Double.MAX_VALUE;
    private double lastDistanceToWaypoint = Double.MAX_VALUE;
    private int lastProgressPathIndex = 0;
    private int noProgressTicks = 0;

    private long progressRevision = 0;

    private final NavigationRetryGate invalidWaypointRetries = new NavigationRetryGate();
    private long lastReplanLogTick = Long.MIN_VALUE;
    private long lastSlowNavigationTick = Long.MIN_VALUE;
    private boolean localMineFloorRoute;
    private ConstructionWorkStand.Stand constructionStand;
    private long lastProcessedGameTick = Long.MIN_VALUE;
    private boolean lastTickResult;
    private double activeSpeed = 1.0;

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

    private int climbingLadderEndIndex = -1;

    private boolean pathfindingAllowed = true;
    private int pathValidationCounter = 0;
    private int doorCheckCounter = 0;

    private long lastCollisionRerouteTick = -60;

    private RingScanner ringScanner = null;

    private TerrainBridgeBuilder terrainBridgeBuilder = null;
    private BridgeRecoveryBinding terrainBridgeBinding;

    /** Runs the navigation update at most once per game tick. */
    public boolean tick() {
        long gameTick = level.getGameTime();
        // Repeat calls within the same game tick return the previous result, so several callers
        // can drive tick() without advancing counters such as stuckTicks or totalNavigationTicks
        // twice.
        if (lastProcessedGameTick == gameTick) {
            return lastTickResult;
        }
        // A construction route that is no longer current is dropped before any movement, except
        // while a ladder climb is running, which must finish first; tickInternal repeats this
        // check after the climb has been ticked.
        if (constructionStand != null && !constructionRouteCurrent()
                && (context == null || !context.isClimbingLadder())) {
            reset();
            lastProcessedGameTick = gameTick;
            lastTickResult = false;
            return false;
        }
        yieldWetConstructionDirectMove();
        invalidateDirectMoveIntent();
        // The tick is marked processed before running the update so a re-entrant call from inside
        // tickInternal returns the cached result instead of recursing; the finally block marks it
        // again in case tickInternal throws.
        lastProcessedGameTick = gameTick;
        long started = System.nanoTime();
        try {
            lastTickResult = tickInternal();
        } finally {
            lastProcessedGameTick = gameTick;
            long elapsed = System.nanoTime() - started;
            // A tick taking 50 ms or more (the whole server tick budget at 20 ticks per second) is
            // logged, but at most once per 200 game ticks per manager, so a persistently slow
            // entity cannot flood the log.
            if (elapsed >= 50_000_000L && logIntervalElapsed(gameTick, lastSlowNavigationTick, 200)) {
                lastSlowNavigationTick = gameTick;
                LOGGER.warn("[Navigation] slow tick entity={} id={} dimension={} at={} ms={} {}",
                        getEntityName(), entity.getId(), level.dimension().location(),
                        entity.blockPosition(), elapsed / 1_000_000L, getDiagnosticSummary());
            }
        }
        return lastTickResult;
    }

    private boolean tickInternal() {
        /* A ladder climb in progress owns movement until it completes. */
        if (context != null && context.isClimbingLadder()) {
            context.tick();
            if (context.isClimbingLadder()) {
                return false;
            }
        }
        if (constructionStand != null && !constructionRouteCurrent()) {
            reset();
            return false;
        }
        if (state == NavigationState.IDLE || state == NavigationState.ARRIVED || state == NavigationState.FAILED) {
            return state == NavigationState.ARRIVED;
        }

        // While another owner holds the bridge, this manager does nothing, not even footing
        // recovery, so it does not fight the builder.
        if (state == NavigationState.BUILDING_BRIDGE && !terrainBridgeOwnerCurrent()) {
            return false;
        }

        if (state != NavigationState.BUILDING_BRIDGE && tryRecoverUnsupportedFooting()) {
            return false;
        }

        if (thetaStarPathfinder.isSearching || pendingThetaPath != null || deferredThetaTo != null) {
            tickThetaPathfinder();
        }

        if (state == NavigationState.BUILDING_BRIDGE) {
            if (terrainBridgeBuilder != null && level instanceof ServerLevel serverLevel) {
                if (terrainBridgeBuilder.tickBuild(serverLevel)) {
                    boolean failed = terrainBridgeBuilder.failed();
                    terrainBridgeBuilder = null;
                    terrainBridgeBinding = null;
                    state = NavigationState.NAVIGATING;
                    BlockPos resumeFrom = entity.blockPosition();
                    BlockPos resumeGoal = thetaSubGoal(resumeFrom, currentTarget);
                    // A failed bridge schedules a delayed retry; a finished one requests a fresh
                    // path at once from where the entity now stands.
                    if (failed) {
                        scheduleThetaRetry(resumeFrom, resumeGoal);
                    } else {
                        requestThetaPath(resumeFrom, resumeGoal);
                    }
                }
                return false;
            }
            /* No bridge builder to drive: continue as ordinary navigation. */
            state = NavigationState.NAVIGATING;
        }

        totalNavigationTicks++;
        // 2400 ticks is two minutes at 20 ticks per second; after that the navigation fails
        // outright.
        if (totalNavigationTicks > 2400) {
            LOGGER.warn("{} navigation timeout", getEntityName());
            stopLadderClimbing();
            onNavigationFailed();
            state = NavigationState.FAILED;
            return false;
        }

        BlockPos currentPos = entity.blockPosition();

        if (hasReachedCurrentTarget()) {
            if (constructionStand != null) stopConstructionDirectArrival();
            stopAtLocalMineFloorArrival();
            state = NavigationState.ARRIVED;
            LOGGER.debug("{} arrived at target {}", getEntityName(), currentTarget);
            onNavigationSuccess();
            return true;
        }

        doorCheckCounter++;
        if (doorCheckCounter >= 10) {
            doorCheckCounter = 0;
            ensureDoorsOpenAhead(currentPos);
        }

        EntityCollisionSystem collisionSystem = EntityCollisionSystem.getInstance();
        boolean isInCollisionResolution = collisionSystem.isEntityInCollisionResolution(entity.getId());

        if (isInCollisionResolution) {
            // Outside a ServerLevel the tick is 0, so the reroute spacing check compares against
            // the initial -60.
            long currentTick = (level instanceof ServerLevel sl) ? sl.getServer().getTickCount() : 0;
            CollisionResolver.CollisionAction action = collisionSystem.getActionForEntity(entity, currentTick);

            if (collisionSystem.needsReroute(entity.getId()) && currentTarget != null
                && currentTick - lastCollisionRerouteTick >= 60) {
                lastCollisionRerouteTick = currentTick;
                BlockPos rerouteGoal = thetaSubGoal(currentPos, currentTarget);
                if (!thetaPathRequested && !thetaStarPathfinder.isSearching) {
                    requestThetaPath(currentPos, rerouteGoal);
                } else {
                    scheduleThetaRetry(currentPos, rerouteGoal);
                }
            }

            switch (action.type) {
                case WAIT:
                    LOGGER.debug("[COLLISION] {} executing WAIT at {}", getEntityName(), currentPos);
                    enterCollisionHold(true);
                    return false;
                case STEP_ASIDE:
                    enterCollisionHold(false);
                    if (action.targetPos != null) {
                        LOGGER.debug("[COLLISION] {} executing STEP_ASIDE to {}", getEntityName(), action.targetPos);
                        entity.getMoveControl().setWantedPosition(
                            action.targetPos.getX() + 0.5,
                            action.targetPos.getY(),
                            action.targetPos.getZ() + 0.5,
                            0.8
                        );
                    }
                    return false;
                case BACK_UP:
                    enterCollisionHold(false);
                    if (action.targetPos != null) {
                        LOGGER.debug("[COLLISION] {} executing BACK_UP to {}", getEntityName(), action.targetPos);
                        entity.getMoveControl().setWantedPosition(
                            action.targetPos.getX() + 0.5,
                            action.targetPos.getY(),
                            action.targetPos.getZ() + 0.5,
                            0.7
                        );
                    }
                    return false;
                case CONTINUE:
                    exitCollisionHold();
                    break;
                default:
                    break;
            }
        } else {
            exitCollisionHold();
        }

        BlockPos obstacleRouteTarget = currentPathIndex < currentPath.size()
                ? currentPath.get(currentPathIndex) : currentTarget;
        NavigationObstacleClearer.tick(entity, obstacleRouteTarget);

        if (ringScanner != null) {
            ringScanner.tick(pathWorldAccess, level);
        }

        // Path validation starts after the first 60 navigation ticks and then runs every 15 ticks.
        if (totalNavigationTicks > 60) {
            pathValidationCounter++;
            if (pathValidationCounter >= 15) {
                pathValidationCounter = 0;
                validateUpcomingPath();
            }
        }

        if (currentPathIndex < currentPath.size()) {
            BlockPos currentWaypoint = currentPath.get(currentPathIndex);
            BlockPos ladderAnchor = ladderAnchorForVerticalWaypoint(currentPos, currentWaypoint);
            int rawWaypointYDiff = currentWaypoint.getY() - currentPos.getY();
            double rawHorizontalToWaypoint = java.lang.Math.sqrt(
                java.lang.Math.pow((double) currentWaypoint.getX() - (double) currentPos.getX(), 2)
                    + java.lang.Math.pow((double) currentWaypoint.getZ() - (double) currentPos.getZ(), 2));
            // A waypoint counts as vertical when a ladder anchor exists for it, or when it is more
            // than 2 blocks up or down and closer horizontally than vertically; for example 1
            // block across and 3 up is vertical, 3 across and 3 up is not.
            boolean typedVerticalWaypoint = ladderAnchor != null
                || (java.lang.Math.abs(rawWaypointYDiff) > 2
                    && rawHorizontalToWaypoint < java.lang.Math.abs(rawWaypointYDiff));
            // For a ladder waypoint the climb target is the last consecutive ladder waypoint in
            // the same column, so one climb covers the whole shaft instead of stopping at every
            // rung.
            int ladderEndIndex = ladderAnchor != null && isLadder(currentWaypoint)
                ? findLadderTraversalEnd(currentPos)
                : currentPathIndex;
            BlockPos climbWaypoint = currentPath.get(ladderEndIndex);
            int yDiff = climbWaypoint.getY() - currentPos.getY();
            double horizontalToWaypoint = java.lang.Math.sqrt(
                java.lang.Math.pow((double) climbWaypoint.getX() - (double) currentPos.getX(), 2)
                    + java.lang.Math.pow((double) climbWaypoint.getZ() - (double) currentPos.getZ(), 2));
            boolean mostlyVertical = horizontalToWaypoint < java.lang.Math.abs(yDiff);
            boolean towardsGoal = currentTarget == null
                || climbLeadsTowardsGoal(currentPos.getY(), currentTarget.getY(),
                    climbWaypoint.getY());

            if (typedVerticalWaypoint) {
                /* Vertical waypoints are only taken as a ladder climb; anything else rejects the route. */
                if (ladderAnchor != null && mostlyVertical && towardsGoal) {
                    double hDistToLadder = Math.sqrt(
                        Math.pow(currentPos.getX() - ladderAnchor.getX(), 2) +
                        Math.pow(currentPos.getZ() - ladderAnchor.getZ(), 2)
                    );
                    // The climb only starts within 1.5 blocks horizontally of the ladder;
                    // otherwise, or if the climb refuses to start, the route is rejected with a
                    // reason naming which check failed.
                    if (hDistToLadder < 1.5 && startLadderClimb(ladderAnchor, climbWaypoint.getY())) {
                        climbingLadderEndIndex = ladderEndIndex;
                        state = NavigationState.CLIMBING_LADDER;
                        return false;
                    }
                    rejectCurrentLadderRoute(ladderAnchor, climbWaypoint.getY(),
                        hDistToLadder >= 1.5 ? "entry-too-far" : "validation-failed");
                    return false;
                }
                rejectCurrentLadderRoute(currentWaypoint, climbWaypoint.getY(),
                    ladderAnchor == null ? "missing-rung" : "invalid-direction");
                return false;
            }

            yDiff = currentWaypoint.getY() - currentPos.getY();
            centreSupportedOrdinaryWaypoint(currentWaypoint);
            /* Nudge a body that is stuck above a nearby lower waypoint down onto it. */
            if (yDiff <= -1 && yDiff >= -3 && stuckTicks > 5) {
                double hDistSq = (currentPos.getX() - currentWaypoint.getX()) * (currentPos.getX() - currentWaypoint.getX())
                    + (currentPos.getZ() - currentWaypoint.getZ()) * (currentPos.getZ() - currentWaypoint.getZ());
                if (hDistSq < 9 && isSafeDirectBodyEntry(currentWaypoint)
                        && (constructionStand == null || isSafeConstructionWorkStep(currentWaypoint))) {
                    double dx = currentWaypoint.getX() + 0.5 - entity.getX();
                    double dz = currentWaypoint.getZ() + 0.5 - entity.getZ();
                    double len = Math.sqrt(dx * dx + dz * dz);
                    // Guards the division below; with the body already over the waypoint centre
                    // there is no direction to push in.
                    if (len > 0.01) {
                        double nudgeSpeed = 0.15;
                        entity.setDeltaMovement(dx / len * nudgeSpeed, entity.getDeltaMovement().y, dz / len * nudgeSpeed);
                        entity.getMoveControl().setWantedPosition(
                            currentWaypoint.getX() + 0.5,
                            currentWaypoint.getY(),
                            currentWaypoint.getZ() + 0.5,
                            1.0
                        );
                    }
                }
            }

            if (hasReachedWaypoint(currentWaypoint)) {
                currentPathIndex++;
                stuckTicks = 0;
                if (currentPathIndex < currentPath.size()) {
                    startMovingToWaypoint(activeSpeed);
                }
            }
        }

        if (lastPosition != null) {
            double dx = currentPos.getX() - lastPosition.getX();
            double dz = currentPos.getZ() - lastPosition.getZ();
            double horizontalDistSq = dx * dx + dz * dz;
            // Moving less than 0.5 blocks horizontally since the last tick counts as standing
            // still; 0.25 is that distance squared. Ticks spent in collision resolution are not
            // counted.
            if (horizontalDistSq < 0.25) {
                if (!isInCollisionResolution) {
                    stuckTicks++;
                    Vec3 vel = entity.getDeltaMovement();
                    double hVelSq = vel.x * vel.x + vel.z * vel.z;
                    boolean zeroVelocity = hVelSq < 0.0001 && entity.getNavigation().isInProgress();
                    // When the vanilla navigation claims to be moving but horizontal velocity is
                    // near zero the body is pinned, so stuck handling fires after 30 ticks instead
                    // of 60.
                    int effectiveMax = zeroVelocity ? 30 : 60;
                    if (stuckTicks > effectiveMax && !isStuckHandlingDisabled()) {
                        handleStuck();
                    }
                }
            } else {
                stuckTicks = 0;
            }
        }

        if (reportFrozenBody()) {
            return false;
        }

        if (currentTarget != null) {
            boolean madeProgress = false;

            if (currentPathIndex > lastProgressPathIndex) {
                madeProgress = true;
                lastProgressPathIndex = currentPathIndex;
            }

            if (!madeProgress && currentPathIndex < currentPath.size()) {
                BlockPos currentWaypoint = currentPath.get(currentPathIndex);
                double distToWaypoint = Math.sqrt(currentPos.distSqr(currentWaypoint));
                if (lastDistanceToWaypoint == Double.MAX_VALUE) {
                    lastDistanceToWaypoint = distToWaypoint;
                } else if (distToWaypoint < lastDistanceToWaypoint - 0.3) {
                    madeProgress = true;
                    lastDistanceToWaypoint = distToWaypoint;
                }
            }

            if (!madeProgress) {
                double currentDistToTarget = Math.sqrt(currentPos.distSqr(currentTarget));
                if (lastDistanceToTarget == Double.MAX_VALUE) {
                    lastDistanceToTarget = currentDistToTarget;
                } else if (currentDistToTarget < lastDistanceToTarget - 0.5) {
                    madeProgress = true;
                    lastDistanceToTarget = currentDistToTarget;
                }
            }

            if (madeProgress) {
                noProgressTicks = 0;
                // Saturates at Long.MAX_VALUE rather than wrapping to a negative value.
                if (progressRevision != Long.MAX_VALUE) {
                    progressRevision++;
                }
            } else {
                noProgressTicks++;
                // After more than 200 ticks without waypoint or distance progress the stuck
                // handler runs even if the body is moving, covering oscillation that the position
                // check misses.
                if (noProgressTicks > 200 && !isInCollisionResolution && !isStuckHandlingDisabled()) {
                    LOGGER.debug("{} no progress toward target for {} ticks, triggering stuck handler",
                        getEntityName(), noProgressTicks);
                    handleStuck();
                    noProgressTicks = 0;
                }
            }
        }

        lastPosition = currentPos;

        if (!entity.getNavigation().isInProgress()) {
            startMovingToWaypoint(activeSpeed);
        }
        return false;
    }

    private void ensureDoorsOpenAhead(BlockPos currentPos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos checkPos = currentPos.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;
                    BlockState checkState = level.getBlockState(checkPos);

                    if (isExitBlock(checkState) && checkState.hasProperty(BlockStateProperties.OPEN)) {
                        if (!(Boolean) checkState.getValue(BlockStateProperties.OPEN)) {
                            if (isDoorOnCurrentPath(checkPos)) {
                                openDoorAt(checkPos);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isDoorOnCurrentPath(BlockPos doorPos) {
        if (currentPath == null || currentPath.isEmpty()) {
            return false;
        }

        // Only the current waypoint and the next two are checked, and a door counts when within
        // 1.5 blocks of one of them, so doors beside the route stay shut.
        int lookAhead = Math.min(currentPathIndex + 3, currentPath.size());
        for (int i = Math.max(0, currentPathIndex); i < lookAhead; i++) {
            if (currentPath.get(i).closerThan(doorPos, 1.5)) {
                return true;
            }
        }
        return false;
    }

    private void validateUpcomingPath() {
        // A local mine floor route is a single step to currentTarget; it is rechecked as a whole
        // and reset if that step is no longer safe, instead of being replanned.
        if (localMineFloorRoute) {
            if (!(level instanceof ServerLevel server)
                    || !(entity instanceof RentalCitizenEntity rental)
                    || rental.getOwnerUUID() == null || currentTarget == null
                    || !isSafeLocalMineWorkStep(server, rental.getOwnerUUID(), currentTarget)) {
                logRejectedLocalMineStep(currentTarget);
                reset();
            }
            return;
        }
        if (currentPath == null || currentPath.isEmpty() || currentTarget == null) {
            PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
            return;
        }

        int endCheck = Math.min(currentPathIndex + 5, currentPath.size());
        for (int i = Math.max(0, currentPathIndex); i < endCheck; i++) {
            BlockPos wp = currentPath.get(i);
            /* A waypoint that is not walkable is still fine when it is a usable
             * stair or ladder, or a door that can be opened. */
            if (isWalkablePosition(wp)) continue;
            BlockState wpState = level.isLoaded(wp) ? level.getBlockState(wp) : null;
            if (wpState != null && isUsableVerticalWaypoint(wp, wpState)) continue;
            if (wpState != null && isExitBlock(wpState)) {
                openDoorAt(wp);
                continue;
            }
            /* Back off from repeated replans around the same blocked waypoint;
             * replans are limited by a shared budget. */
            long tick = level.getGameTime();
            // Retries are keyed by target and blocked waypoint, so backoff for one blocked block
            // does not stop replans around another.
            if (!invalidWaypointRetries.canAttempt(currentTarget.asLong(), wp.asLong(), tick)) {
                PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
                logReplanDecision(wp, "obstacle-backoff", tick);
                return;
            }
            PathfindingBudgetManager budget = PathfindingBudgetManager.getInstance();
            if (pathfindingAllowed && budget.tryAcquireReplan(entity.getUUID())) {
                invalidWaypointRetries.recordAttempt(currentTarget.asLong(), wp.asLong(), tick);
                BlockPos pos = entity.blockPosition();
                long started = System.nanoTime();
                try {
                    List<BlockPos> newPath = calculateSmartPath(pos, currentTarget);
                    // An empty replacement keeps the old route; it is never swapped for an empty
                    // path.
                    if (newPath == null || newPath.isEmpty()) {
                        logReplanDecision(wp, "no-replacement-kept-old-route", tick);
                        return;
                    }
                    newPath = validateAndFilterPath(newPath, pos);
                    /* Keep the old route when the replacement runs through the
                     * same blocked waypoint. */
                    if (newPath.contains(wp) && wpState != null
                            && !(wpState.getBlock() instanceof StairBlock)
                            && !(wpState.getBlock() instanceof LadderBlock)
                            && !isWalkablePosition(wp)) {
                        logReplanDecision(wp, "same-blocked-waypoint-kept-old-route", tick);
                        return;
                    }
                    if (!newPath.isEmpty()) {
                        currentPath = newPath;
                        currentPathIndex = 0;
                        startMovingToWaypoint(activeSpeed);
                        logReplanDecision(wp, "replacement-accepted", tick);
                    } else {
                        logReplanDecision(wp, "no-replacement-kept-old-route", tick);
                    }
                } finally {
                    budget.recordReplanTime(System.nanoTime() - started);
                }
            } else {
                if (pathfindingAllowed) {
                    /* Validate again on the next tick. */
                    pathValidationCounter = 14;
                    stuckTicks = 0;
                    noProgressTicks = 0;
                } else {
                    // Without permission to pathfind there is no point holding a queued replan.
                    budget.cancelReplan(entity.getUUID());
                }
                logReplanDecision(wp, "tick-budget-deferred", tick);
            }
            return;
        }
        // Reaching here means every checked waypoint is usable, so any queued replan for this
        // entity is withdrawn.
        PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
    }

    private boolean isUsableVerticalWaypoint(BlockPos waypoint, BlockState block) {
        // A ladder is usable when the block above is ladder or passable; a stair only when it is a
        // bottom-half stair with headroom above it.
        BlockPos head = waypoint.above();
        if (!level.isLoaded(head)) return false;
        BlockState headState = level.getBlockState(head);
        if (block.getBlock() instanceof LadderBlock) {
            return headState.getBlock() instanceof LadderBlock || isPassable(headState, head);
        }
        return block.getBlock() instanceof StairBlock
                && block.getValue(BlockStateProperties.HALF) == Half.BOTTOM
                && isPassable(headState, head);
    }

    private void logReplanDecision(BlockPos waypoint, String reason, long tick) {
        // Replan decisions are logged only at debug level and at most once per 100 ticks per
        // manager.
        if (!LOGGER.isDebugEnabled() || !logIntervalElapsed(tick, lastReplanLogTick, 100)) return;
        lastReplanLogTick = tick;
        LOGGER.debug("[Navigation] replan entity={} id={} waypoint={} block={} reason={} {}",
                getEntityName(), entity.getId(), waypoint,
                level.isLoaded(waypoint) ? level.getBlockState(waypoint) : "unloaded",
                reason, getDiagnosticSummary());
    }

    private int findLadderTraversalEnd(BlockPos currentPos) {
        int end = currentPathIndex;
        BlockPos first = currentPath.get(end);
        if (!isLadder(first)) return end;
        // Direction comes from the first rung relative to the entity; if they are level it is
        // taken from the first step, and the run ends at a change of direction or a change of
        // column.
        int direction = Integer.compare(first.getY(), currentPos.getY());
        int lastY = first.getY();
        for (int i = end + 1; i < currentPath.size(); i++) {
            BlockPos next = currentPath.get(i);
            if (next.getX() != first.getX() || next.getZ() != first.getZ()
                    || (!isLadder(next) && !isLadder(next.below()))) break;
            int stepDirection = Integer.compare(next.getY(), lastY);
            if (direction == 0) direction = stepDirection;
            if (stepDirection != 0 && stepDirection != direction) break;
            lastY = next.getY();
            end = i;
        }
        return end;
    }
}
