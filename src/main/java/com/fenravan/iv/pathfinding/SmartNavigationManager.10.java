package com.fenravan.iv.pathfinding;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigation manager for a pathfinding mob.
 * 
 * - Follows computed waypoint paths, with route caching
 * - Ladder climbing delegated to LadderClimbingSystem
 * - Stuck recovery: water escape, door escape, ladder/building escape, ring scan for exits
 * - Background Theta* search as fallback when other pathfinding fails
 * - Emergency teleport as last resort
 */
public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);

    private final PathfinderMob entity;
    private final Level level;

    private final PathWorldAccess pathWorldAccess;
    
    private final RouteCacheManager routeCache;
    private final NavigationContext context;  // Navigation subsystem coordinator

    private final ThetaStarPathfinder thetaStarPathfinder;
    private boolean thetaPathRequested = false;  // Tracks if we've requested one for current stuck episode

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

    private volatile BlockPos currentTarget = null;
    private volatile NavigationState state = NavigationState.IDLE;
    private volatile List<BlockPos> currentPath = new ArrayList<>();
    private int currentPathIndex = 0;
    private int stuckTicks = 0;
    private BlockPos lastPosition = null;
    private double lastDistanceToTarget = Double.MAX_VALUE;
    private double lastDistanceToWaypoint = Double.MAX_VALUE;
    private int noProgressTicks = 0;
    private String lastRouteRejection = "none";
    private long lastRecoveryLogTick = Long.MIN_VALUE;
    
    // Water escape state
    private int waterEscapeAttempts = 0;
    // Water-escape warnings are rate limited by both game ticks and wall-clock time.
    private long lastWaterEscapeLogTick = Long.MIN_VALUE;
    private long lastWaterEscapeLogNanos = Long.MIN_VALUE;
    private static final long WATER_ESCAPE_LOG_INTERVAL_NANOS =
            java.util.concurrent.TimeUnit.SECONDS.toNanos(5L);
    private boolean localMineFloorRoute;
    private double activeSpeed = 1.0; // Movement speed for path following

    private RouteCacheManager.RouteType currentRouteType = null;
    private BlockPos routeStartPos = null;      // Route key
    private boolean usingCachedRoute = false;

    private BlockPos lastFailedLadderClimbPos = null;
    private BlockPos climbingLadderPos = null;
    private int climbingLadderTargetY = 0;
    private int climbingLadderEndIndex = -1;  // Path index of the climb's last waypoint
    private int lastFailedLadderClimbTargetY = Integer.MIN_VALUE;
    private long ladderClimbFailCooldownTick = 0;
    private int totalStuckRecoveryAttempts = 0;
    private long lastTeleportTime = 0;

    private RingScanner ringScanner = null;

    /**
     * Returns the ladder block anchoring a vertical waypoint: the waypoint itself
     * if it is a ladder, or the block below it when moving up onto a ladder top.
     * Returns null for level waypoints or when no ladder is involved.
     */
    private BlockPos ladderAnchorForVerticalWaypoint(BlockPos currentPos, BlockPos waypoint) {
        // Only a change in Y counts as vertical. A null position or a level step never has a
        // ladder anchor.
        if (currentPos == null || waypoint == null || currentPos.getY() == waypoint.getY()) {
            return null;
        }
        if (isLadder(waypoint)) {
            return waypoint;
        }
        // Moving up onto a ladder top leaves the waypoint above the last ladder block, so the
        // block below is the anchor.
        if (waypoint.getY() > currentPos.getY() && isLadder(waypoint.below())) {
            return waypoint.below();
        }
        return null;
    }

    /**
     * Marks the ladder as failed, then tears down the route and every pending replan, so the same
     * ladder route is not picked again at once.
     */
    private void rejectCurrentLadderRoute(BlockPos ladderPos, int targetY, String reason) {
        long tick = entity.level().getGameTime();
        if (ladderPos != null) {
            lastFailedLadderClimbPos = ladderPos.immutable();
            lastFailedLadderClimbTargetY = targetY;
            ladderClimbFailCooldownTick = tick;
        }
        entity.getNavigation().stop();
        invalidateDirectMoveIntent();
        PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
        currentPath = new ArrayList<>();
        currentPathIndex = 0;
        state = NavigationState.FAILED;
        lastRouteRejection = "ladder-route-" + reason;
        recordFailedPlan(currentTarget);
        // The logged retry delay of 40 does not come from the 100-tick cooldown that
        // startLadderClimb checks.
        LOGGER.debug("{} invalidated typed ladder route to Y={} reason={} (retry after {}t)",
                getEntityName(), targetY, reason, 40);
    }

    private boolean startLadderClimb(BlockPos ladderPos, int targetY) {
        if (ladderPos == null) {
            return false;
        }
        if (context == null) {
            LOGGER.warn("{} cannot climb ladder: context is null", getEntityName());
            return false;
        }
        long currentTick = entity.level().getGameTime();
        // The failure cooldown matches on X, Z and target Y but ignores the ladder's own Y, so any
        // block of the same ladder column toward the same target is skipped for 100 ticks.
        if (lastFailedLadderClimbPos != null
                && lastFailedLadderClimbPos.getX() == ladderPos.getX()
                && lastFailedLadderClimbPos.getZ() == ladderPos.getZ()
                && lastFailedLadderClimbTargetY == targetY
                && (currentTick - ladderClimbFailCooldownTick) < 100L) {
            return false;
        }

        LadderClimbingSystem ladderSystem = context.getLadderClimbing();
        LadderClimbingSystem.ClimbValidation validation = ladderSystem.validateClimb(ladderPos, targetY);
        if (!validation.valid) {
            lastFailedLadderClimbPos = ladderPos.immutable();
            lastFailedLadderClimbTargetY = targetY;
            ladderClimbFailCooldownTick = currentTick;
            LOGGER.debug("{} ladder climb validation failed (cooldown {}t): {}",
                    getEntityName(), 100, validation.failureReason);
            return false;
        }
        // A passed validation clears the failure memory, so a later failure of this climb starts a
        // new cooldown.
        lastFailedLadderClimbPos = null;
        climbingLadderPos = ladderPos.immutable();
        climbingLadderTargetY = targetY;

        // If the ladder system will not start, all climb fields go back to their idle values
        // (null, 0, -1), the same ones onLadderClimbResult checks.
        if (!ladderSystem.startValidatedExistingLadder(validation, targetY)) {
            climbingLadderPos = null;
            climbingLadderTargetY = 0;
            climbingLadderEndIndex = -1;
            return false;
        }
        LOGGER.debug("{} starting ladder climb from Y={} to Y={}",
                getEntityName(), validation.entryPoint.getY(), targetY);
        return true;
    }
    
    void onLadderClimbResult(LadderClimbingSystem.ClimbResult result) {
        if (result == null || result.requiresContinuation() || climbingLadderPos == null) {
            // Only a finished climb is handled here; a null result, one still in progress, or one
            // arriving when no climb is tracked is ignored.
            return;
        }
        int finishedTargetY = climbingLadderTargetY;
        int actualY = entity.blockPosition().getY();
        // A climb that reports success but leaves the entity more than one block from the target Y
        // is treated as failed. Example: target Y=70, entity at Y=68, difference 2, so it fails.
        boolean failed = result.state() == LadderClimbingSystem.ClimbState.FAILED
                || Math.abs(actualY - finishedTargetY) > 1;
        BlockPos finishedLadder = climbingLadderPos;
        if (failed) {
            // Remember the failed climb so this ladder is not retried during the cooldown.
            lastFailedLadderClimbPos = finishedLadder;
            lastFailedLadderClimbTargetY = finishedTargetY;
            ladderClimbFailCooldownTick = entity.level().getGameTime();
            LOGGER.debug("{} ladder climb to Y={} ended at Y={} - not retrying for {} ticks",
                    getEntityName(), finishedTargetY, actualY, 100);
        } else if (climbingLadderEndIndex >= currentPathIndex) {
            currentPathIndex = Math.min(currentPath.size(), climbingLadderEndIndex + 1);
        }
        // Climb fields are cleared before rejectCurrentLadderRoute runs, so no path leaves a stale
        // climbingLadderPos behind.
        climbingLadderPos = null; climbingLadderTargetY = 0; climbingLadderEndIndex = -1;
        stuckTicks = 0;
        if (!failed) noProgressTicks = 0;
        // Progress baselines are reset so the height change from the climb is not read as progress
        // or as being stuck on the next tick.
        lastPosition = null; lastDistanceToTarget = Double.MAX_VALUE; lastDistanceToWaypoint = Double.MAX_VALUE;
        if (failed) {
            rejectCurrentLadderRoute(finishedLadder, finishedTargetY, "climb-failed");
            return;
        }
        // Only a CLIMBING_LADDER state is moved on; any other state set during the climb is kept.
        if (state == NavigationState.CLIMBING_LADDER) {
            state = currentTarget != null ? NavigationState.NAVIGATING : NavigationState.IDLE;
        }
    }

    // Legacy ladder climbing entry points, superseded by LadderClimbingSystem
    @SuppressWarnings("unused")
    private boolean tickLadderClimbing_REMOVED() {
        throw new UnsupportedOperationException("Legacy ladder climbing removed - use LadderClimbingSystem");
    }
    
    @Deprecated
    @SuppressWarnings("unused")
    private boolean legacyLadderClimbingRemoved() {
        throw new UnsupportedOperationException("Legacy ladder climbing removed - use LadderClimbingSystem");
    }
    
    private BlockPos findLadderExitPosition(BlockPos ladderPos, int direction) {
        net.minecraft.world.level.block.state.BlockState ladderState = level.getBlockState(ladderPos);
        net.minecraft.core.Direction ladderFacing = null;
        net.minecraft.core.Direction wallDirection = null;
        // When the given block is not a ladder, the nearest ladder within two blocks up or down in
        // the same column is used, checked from lowest to highest.
        if (!(ladderState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock)) {
            for (int dy = -2; dy <= 2; dy++) {
                BlockPos checkPos = ladderPos.offset(0, dy, 0);
                net.minecraft.world.level.block.state.BlockState checkState = level.getBlockState(checkPos);
                if (checkState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock) {
                    ladderPos = checkPos; ladderState = checkState; break;
                }
            }
        }
        if (ladderState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock
                && ladderState.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            ladderFacing = ladderState.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
            wallDirection = ladderFacing.getOpposite();
        }

        // When climbing up, prefer exits one level above the ladder, starting with the top of the wall.
        if (direction > 0) {
            // With no facing known, NORTH stands in for the wall side. The onto-wall check after
            // this needs a real facing, so it is skipped.
            BlockPos wallTop = ladderPos.above().relative(wallDirection != null ? wallDirection : net.minecraft.core.Direction.NORTH);
            if (isValidExitPosition(wallTop)) return wallTop;
            if (ladderFacing != null) {
                BlockPos ontoWall = ladderPos.relative(wallDirection).above();
                if (isValidExitPosition(ontoWall)) return ontoWall;
            }
            for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                if (dir == wallDirection) continue;
                BlockPos sideAbove = ladderPos.above().relative(dir);
                if (isValidExitPosition(sideAbove)) return sideAbove;
            }
        }
        if (ladderFacing != null) {
            BlockPos preferredExit = ladderPos.relative(ladderFacing);
            if (isValidExitPosition(preferredExit)) return preferredExit;
        }
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = ladderPos.relative(dir);
            if (isValidExitPosition(sidePos)) return sidePos;
        }
        BlockPos aboveOrBelow = direction > 0 ? ladderPos.above() : ladderPos.below();
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = aboveOrBelow.relative(dir);
            if (isValidExitPosition(sidePos)) return sidePos;
        }
        // The final search covers a 5x5x5 box and skips only the ladder's own column.
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos checkPos = ladderPos.offset(dx, dy, dz);
                    if (isValidExitPosition(checkPos)) return checkPos;
                }
            }
        }
        LOGGER.warn("{} could not find ladder exit position near {}", getEntityName(), ladderPos);
        // When nothing is found, the ladder position is returned rather than null, so callers
        // always get a position.
        return ladderPos;
    }
    private boolean isValidExitPosition(BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState groundState = level.getBlockState(pos.below());
        net.minecraft.world.level.block.state.BlockState feetState = level.getBlockState(pos);
        net.minecraft.world.level.block.state.BlockState headState = level.getBlockState(pos.above());
        // A ladder cell is not an exit
        if (feetState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock) return false;
        // Slabs and stairs count as ground even though their top face may not be full.
        boolean hasGround = groundState.isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)
                         || groundState.getBlock() instanceof net.minecraft.world.level.block.SlabBlock
                         || groundState.getBlock() instanceof net.minecraft.world.level.block.StairBlock;
        // Reject ladder blocks as ground support
        if (groundState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock) hasGround = false;
        // Open trapdoors count as passable even though their collision shape is not empty.
        boolean feetClear = feetState.isAir()
                || feetState.getCollisionShape(level, pos).isEmpty()
                || DoorTraversalPolicy.isOpenTrapdoorPassage(level, pos, feetState);
        boolean headClear = headState.isAir()
                || headState.getCollisionShape(level, pos.above()).isEmpty()
                || DoorTraversalPolicy.isOpenTrapdoorPassage(level, pos.above(), headState);
        return hasGround && feetClear && headClear;
    }
    private void stopLadderClimbing() {
        entity.setNoGravity(false);

        // Abort any climb still in progress
        if (context != null) {
            LadderClimbingSystem ladderSystem = context.getLadderClimbing();
            if (ladderSystem != null && ladderSystem.isClimbing()) {
                ladderSystem.abort();
            }
        }
    }
    public boolean isCurrentlyClimbingLadder() {
        return context != null && context.isClimbingLadder();
    }
    private boolean isLadder(BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        return ClimbableBlocks.isClimbable(level.getBlockState(pos));
    }
    private void onNavigationSuccess() {
        // A success with no route key or an empty path caches nothing, but the recovery counter is
        // still reset.
        if (currentRouteType != null && routeStartPos != null && currentTarget != null && !currentPath.isEmpty()) {
            
            if (usingCachedRoute) {
                // Mark the cached route as successful
                routeCache.markRouteSuccess(currentRouteType, routeStartPos, currentTarget);
                LOGGER.debug("Cached route {} marked as successful", currentRouteType);
            } else {
                // Cache this NEW route
                // Accept only a route that ends at the exact goal and is still
                // loaded from start to finish.
                if (currentPath.get(currentPath.size() - 1).equals(currentTarget)
                        && loadedPathPrefix(currentPath, routeStartPos).size() == currentPath.size()) {
                    routeCache.cacheRoute(currentRouteType, routeStartPos, currentTarget, currentPath, level);
                    LOGGER.debug("New route {} cached with {} waypoints", currentRouteType, currentPath.size());
                } else {
                    LOGGER.debug("Not caching partial/extended route {} from {} to {}",
                            currentRouteType, routeStartPos, currentTarget);
                }
            }
        }
        // Reset recovery attempts on success
        totalStuckRecoveryAttempts = 0;
    }
    private void onNavigationFailed() {
        if (currentRouteType != null && routeStartPos != null && currentTarget != null) {
            
            if (usingCachedRoute) {
                // Mark the cached route as failed
                routeCache.markRouteFailure(currentRouteType, routeStartPos, currentTarget);
                LOGGER.debug("Cached route {} marked as failed", currentRouteType);
            }
        }
    }
    private void applyNewPath(List<BlockPos> path) {
        localMineFloorRoute = false;
        // The path is cut at the first unloaded block and the entity's own cell is dropped, so a
        // path that only holds the current position ends up empty and counts as failed.
        List<BlockPos> executable = withoutLeadingOwnCell(
                loadedPathPrefix(path, entity.blockPosition()));
        if (!isUsableRoute(executable, entity.blockPosition(), currentTarget)) {
            executable = List.of();
        }
        currentPath = new ArrayList<>(executable);
        currentPathIndex = 0;
        if (currentPath.isEmpty()) {
            state = NavigationState.FAILED;
            recordFailedPlan(currentTarget);
            return;
        }
        startMovingToWaypoint(activeSpeed);
    }
    private List<BlockPos> createDoorEscapePath(BlockPos doorPos) {
        List<BlockPos> path = new ArrayList<>();
        path.add(doorPos);
        BlockPos outside = findPositionOutsideDoor(doorPos);
        if (outside != null) path.add(outside);
        if (currentTarget != null) path.add(currentTarget);
        return path;
    }
    /**
     * Recovery steps run in a fixed order, and the first one that succeeds ends the tick. Water
     * comes first, so an entity that is adrift never tries doors or ladders.
     */
    private void handleStuck() {
        long tick = level.getGameTime();
        if (logIntervalElapsed(tick, lastRecoveryLogTick, 200)) {
            lastRecoveryLogTick = tick;
            LOGGER.warn("[Navigation] recovery entity={} id={} dimension={} at={} attempt={} {}",
                    getEntityName(), entity.getId(), level.dimension().location(),
                    entity.blockPosition(), totalStuckRecoveryAttempts + 1, getDiagnosticSummary());
        }
        stuckTicks = 0;
        totalStuckRecoveryAttempts++;

        // A cached route that led to being stuck is marked failed once and no longer counts as
        // cached, so success later will not mark it successful.
        if (usingCachedRoute && currentRouteType != null && routeStartPos != null && currentTarget != null) {
            routeCache.markRouteFailure(currentRouteType, routeStartPos, currentTarget);
            usingCachedRoute = false;
        }
        BlockPos currentPos = entity.blockPosition();
        if (escapeOpenWater(currentPos)) return;
        if (attemptBackAwayFromWall(currentPos)) return;
        if (attemptDoorEscape(currentPos)) return;         // Open nearby door

        if (isTrappedUnderBuilding(currentPos)) {
            BlockPos wallDoor = findDoorByWallScanning(currentPos, 40);
            if (wallDoor != null) {
                LOGGER.debug("{} found door by wall scanning at {}", getEntityName(), wallDoor);
                openDoorAt(wallDoor);
                applyNewPath(createDoorEscapePath(wallDoor));
                return;
            }
        }
        if (currentTarget != null) {
            int yDiff = currentTarget.getY() - currentPos.getY();
            // Ladder escape is tried only when the goal is at least two blocks above or below.
            if (Math.abs(yDiff) >= 2 && attemptLadderEscape(currentPos, yDiff)) return;
            if (attemptBuildingEscape(currentPos, yDiff)) return;

            if (isEnclosed(currentPos)) {
                if (ringScanner == null) {
                    ringScanner = new RingScanner(currentPos, currentTarget);
                    LOGGER.debug("{} starting ring scan for exit", getEntityName());
                }
                // The ring scan is spread over several ticks. While it is still running, recovery
                // stops here and no new path is computed.
                if (!ringScanner.tick(pathWorldAccess, level)) return;

                BlockPos ringResult = ringScanner.getResult();
                if (ringResult != null) {
                    LOGGER.debug("{} ring scanner found {} (door: {})",
                        getEntityName(), ringResult, ringScanner.hasDoor());
                    if (ringScanner.hasDoor()) openDoorAt(ringResult);
                    List<BlockPos> escapePath = calculateSmartPath(currentPos, ringResult);
                    if (escapePath != null && !escapePath.isEmpty()) {
                        applyNewPath(escapePath);
                        ringScanner = null;
                        return;
                    }
                    // When no path to the exit exists, a direct move is made unless a bed lies in
                    // the way. The scanner is cleared either way, so the next stuck episode starts
                    // a fresh scan.
                    if (!hasBedInDirectPath(currentPos, ringResult)) {
                        entity.getNavigation().moveTo(
                            ringResult.getX() + 0.5, ringResult.getY(), ringResult.getZ() + 0.5, 1.0);
                    }
                    ringScanner = null;
                    return;
                }
                ringScanner = null;
            } else {
                ringScanner = null;
            }

            // Recompute the route; if that fails, request a background Theta* search.
            List<BlockPos> newPath = calculateSmartPath(currentPos, currentTarget);
            if (newPath != null && !newPath.isEmpty()) {
                applyNewPath(newPath);
            } else if (!thetaPathRequested && !thetaStarPathfinder.isSearching) {
                LOGGER.debug("{} all other pathfinding failed, trying Theta*", getEntityName());
                requestThetaPath(currentPos, thetaSubGoal(currentPos, currentTarget));
            }
        }
        
        // Last resort after repeated failed recoveries: emergency teleport
        if (totalStuckRecoveryAttempts >= 5 && currentTarget != null) {
            // Wall-clock time is used here, so the 30-second limit holds even if game ticks pause.
            long now = System.currentTimeMillis();
            // At most once per 30 seconds
            if (now - lastTeleportTime > 30000) {
                emergencyTeleport();
            }
        }
    }

    private boolean attemptWaterEscape(BlockPos currentPos) {
        // Only an entity that is in water and not on ground needs this. Wading on the bottom is
        // not treated as being adrift.
        if (!entity.isInWaterOrBubble() || entity.onGround()) return false;

        BlockPos best = null;
        double bestDistSq = Double.MAX_VALUE;
        // Rings grow outward from radius 1 to 12, and the search stops at the first ring with any
        // dry stand. Within that ring, the closest by 3D distance wins, over a vertical window of
        // 3 blocks up or down.
        for (int radius = 1; radius <= 12 && best == null; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only cells on the ring's border are checked. Inner cells were already
                    // covered by smaller radii.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    for (int dy = -3; dy <= 3; dy++) {
                        BlockPos candidate = currentPos.offset(dx, dy, dz);
                        if (!isDryStand(candidate)) continue;
                        double distSq = currentPos.distSqr(candidate);
                        if (distSq < bestDistSq) {
                            bestDistSq = distSq;
                            best = candidate;
                        }
                    }
                }
            }
        }
        if (best == null) return false;

        long escapeNow = level.getGameTime();
        waterEscapeAttempts++;
        // The log needs both 100 game ticks and 5 real seconds to pass, so a stalled or very fast
        // tick rate cannot flood the log.
        if (logIntervalElapsed(escapeNow, lastWaterEscapeLogTick, 100)
                && System.nanoTime() - lastWaterEscapeLogNanos
                >= WATER_ESCAPE_LOG_INTERVAL_NANOS) {
            lastWaterEscapeLogTick = escapeNow;
            lastWaterEscapeLogNanos = System.nanoTime();
            LOGGER.warn("[Navigation] water escape entity={} id={} adrift at={} waterDepth={} -> dry stand {} (goal {} kept, attempts={})",
                    getEntityName(), entity.getId(), currentPos, entity.getFluidHeight(net.minecraft.tags.FluidTags.WATER),
                    best, currentTarget, waterEscapeAttempts);
        }
        // The entity moves toward the dry spot, but currentTarget is kept, so normal navigation
        // picks up again once it is out of the water.
        entity.getNavigation().moveTo(best.getX() + 0.5, best.getY(), best.getZ() + 0.5, 1.0);
        return true;
    }

    /**
     * Escape open water without teleporting and keep the current goal.
     * Rental citizens first use their own water escape; otherwise the entity
     * moves toward the nearest dry standing spot.
     */
    private boolean escapeOpenWater(BlockPos currentPos) {
        if (entity instanceof RentalCitizenEntity rental) {
            RentalFollowWaterEscape escape = rental.getWaterEscape();
            // The rental escape is called with a null second argument. If it declines or is not
            // needed, the generic dry-stand search runs.
            if (escape.isNeeded(rental)
                    && escape.tick(rental, null, 1.0)) {
                return true;
            }
        }
        return attemptWaterEscape(currentPos);
    }

    private boolean isDryStand(BlockPos pos) {
        // Unloaded feet, head or floor blocks reject the spot, so a dry stand is never chosen at a
        // chunk edge without checking its blocks.
        if (!level.isLoaded(pos)) return false;
        BlockPos head = pos.above(), floor = pos.below();
        if (!level.isLoaded(head) || !level.isLoaded(floor)) return false;
        BlockState feet = level.getBlockState(pos), headState = level.getBlockState(head);
        BlockState floorState = level.getBlockState(floor);
        // Any fluid in the floor, feet or head block rejects the spot, so waterlogged blocks do
        // not count as dry.
        if (!feet.getFluidState().isEmpty() || !headState.getFluidState().isEmpty()
                || !floorState.getFluidState().isEmpty()) return false;
        if (!isPassable(feet, pos) || !isPassable(headState, head)) return false;
        return floorState.isFaceSturdy(level, floor, net.minecraft.core.Direction.UP);
    }
}
