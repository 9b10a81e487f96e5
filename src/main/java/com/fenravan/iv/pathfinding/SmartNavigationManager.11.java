package com.fenravan.iv.pathfinding;

import com.fenravan.iv.pathfinding.terrain.TerrainBridgeBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);


    private final PathfinderMob entity;


    private final Level level;


    private final BuildingStructureAnalyzer buildingAnalyzer;


    private final NavigationContext context;


    private final ThetaStarPathfinder thetaStarPathfinder;


    private final PathWorldAccess pathWorldAccess;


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


    private BlockPos lastPosition = null;


    private double lastDistanceToTarget = Double.MAX_VALUE;


    private double lastDistanceToWaypoint = Double.MAX_VALUE;


    private int lastProgressPathIndex = 0;


    private int noProgressTicks = 0;


    private boolean localMineFloorRoute;


    private ConstructionWorkStand.Stand constructionStand;


    private UUID constructionOwner;


    private BooleanSupplier constructionTaskCurrent;


    private BooleanSupplier constructionArrivalReady;


    private Predicate<BlockPos> constructionMayModify;

    private Object constructionVanillaPath;

    private long lastProcessedGameTick = Long.MIN_VALUE;

    private boolean lastTickResult = false;


    private double activeSpeed = 1.0;


    private BuildingStructureAnalyzer.BuildingData cachedStartBuilding = null;


    private long lastBuildingAnalysisTime = 0;


    private RouteCacheManager.RouteType currentRouteType = null;


    private BlockPos routeStartPos = null;


    private boolean usingCachedRoute = false;


    private int waypointRetryCount = 0;

    private long lastRouteExtensionTick = Long.MIN_VALUE;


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



    private BlockPos climbingLadderPos = null;



    private int climbingLadderTargetY = 0;



    private int climbingLadderEndIndex = -1;





    private int consecutivePartialPaths = 0;



    private double lastPartialPathRemainingDist = Double.MAX_VALUE;



    private int pathValidationCounter = 0;



    private int doorCheckCounter = 0;



    private int totalStuckRecoveryAttempts = 0;



    private long lastTeleportTime = 0;


    private boolean collisionHoldActive = false;


    private TerrainBridgeBuilder terrainBridgeBuilder = null;


    /**
     * Try to move the entity away from a wall it's facing to give itself
     * room to turn. Only backs away when the wall is directly in front and
     * the space behind is walkable.
     */
    private boolean attemptBackAwayFromWall(BlockPos currentPos) {
        // The nearest horizontal direction to the yaw is treated as straight ahead.
        float yRot = entity.getYRot();
        Direction facing = Direction.fromYRot(yRot);
        BlockPos inFront = currentPos.relative(facing);

        // Only back away if there's actually a solid block in the facing direction
        if (!level.isLoaded(inFront)) {
            return false;
        }
        if (!level.getBlockState(inFront).isSolid()) {
            return false;
        }

        // A walkable spot on top of the block in front means it can be stepped onto
        BlockPos aboveFront = inFront.above();
        // A block that can be stepped up onto is not a wall, so no back-away is done.
        if (pathWorldAccess.isWalkable(aboveFront.getX(), aboveFront.getY(), aboveFront.getZ())) {
            return false;
        }

        // Check which sides are blocked to detect a corner
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        BlockPos leftPos = currentPos.relative(left);
        BlockPos rightPos = currentPos.relative(right);
        boolean leftBlocked = level.isLoaded(leftPos) && level.getBlockState(leftPos).isSolid();
        boolean rightBlocked = level.isLoaded(rightPos) && level.getBlockState(rightPos).isSolid();

        // Try backing away in the opposite direction
        Direction backDir = facing.getOpposite();
        // Takes the first walkable spot 1 to 3 blocks behind. Later positions are not checked once
        // one is found.
        for (int dist = 1; dist <= 3; dist++) {
            BlockPos backPos = currentPos.relative(backDir, dist);
            if (pathWorldAccess.isWalkable(backPos.getX(), backPos.getY(), backPos.getZ())) {
                LOGGER.debug("{} backing away from wall (facing={}, corner={}) to {}",
                        getEntityName(), facing, leftBlocked || rightBlocked, backPos);
                entity.getNavigation().moveTo(backPos.getX() + 0.5, backPos.getY(), backPos.getZ() + 0.5, 1.0);

                // Also try turning toward the unblocked side
                if (leftBlocked || rightBlocked) {
                    // When both sides are blocked this still picks the right side, so the diagonal
                    // walkability check decides.
                    Direction sideDir = leftBlocked ? right : left;
                    BlockPos diagonalPos = currentPos.relative(backDir, dist).relative(sideDir);
                    if (pathWorldAccess.isWalkable(diagonalPos.getX(), diagonalPos.getY(), diagonalPos.getZ())) {
                        // This second moveTo replaces the straight back-away target set just
                        // above.
                        entity.getNavigation().moveTo(diagonalPos.getX() + 0.5, diagonalPos.getY(), diagonalPos.getZ() + 0.5, 1.0);
                    }
                }
                return true;
            }
        }
        return false;
    }



    private boolean attemptDoorEscape(BlockPos currentPos) {
        // Searches for a door within 3 blocks. It is opened even if no position beyond it is
        // found, and the method then returns false.
        BlockPos nearbyDoor = findNearbyDoor(currentPos, 3);
        if (nearbyDoor != null) {
            openDoorAt(nearbyDoor);
            BlockPos through = findPositionThroughDoor(nearbyDoor, currentPos);
            if (through != null) {
                entity.getNavigation().moveTo(through.getX() + 0.5, through.getY(), through.getZ() + 0.5, 1.0);
                return true;
            }
        }
        return false;
    }



    private boolean attemptLadderEscape(BlockPos currentPos, int yDiff) {
        // Ladder search radius is 6. yDiff is not used here.
        BlockPos nearbyLadder = findNearbyLadder(currentPos, 6);
        if (nearbyLadder != null) {
            LOGGER.debug("{} found ladder at {} for vertical movement", getEntityName(), nearbyLadder);
            List<BlockPos> ladderPath = calculateDirectLadderPath(currentPos, currentTarget, nearbyLadder);
            if (ladderPath != null && !ladderPath.isEmpty()) {
                applyNewPath(ladderPath);
                return true;
            }
        }
        return false;
    }



    /**
     * Returns false at once when a clear 4-block corridor exists in any direction, because plain
     * navigation can then leave without building analysis. Ladders are tried before stairs, and
     * both are used only for a vertical gap of 2 or more blocks.
     */
    private boolean attemptBuildingEscape(BlockPos currentPos, int yDiff) {
        boolean inBuilding = isInsideBuilding(currentPos);

        if (inBuilding && hasDirectPathToward(currentPos, currentTarget)) {
            inBuilding = false;
        }
        if (!inBuilding) return false;

        LOGGER.debug("{} is inside building, analyzing structure for escape route", getEntityName());
        BuildingStructureAnalyzer.BuildingData building = analyzeBuilding(currentPos, 24);
        if (building == null) return false;

        // Use ladder if available and significant Y difference
        if (!building.ladders.isEmpty() && Math.abs(yDiff) >= 2) {
            List<BlockPos> ladderPath = calculateLadderPath(currentPos, currentTarget, building);
            if (ladderPath != null && !ladderPath.isEmpty()) {
                applyNewPath(ladderPath);
                return true;
            }
        }

        // Use staircase if available
        if (!building.staircases.isEmpty() && Math.abs(yDiff) >= 2) {
            List<BlockPos> stairPath = calculateMultiFloorPath(currentPos, currentTarget, building);
            if (stairPath != null && !stairPath.isEmpty()) {
                applyNewPath(stairPath);
                return true;
            }
        }

        // Find nearest exit if target is outside the building
        if (!isInsideBuilding(currentTarget)) {
            BlockPos nearestExit = findBestExitFor(building, currentPos, currentTarget);
            if (nearestExit != null) {
                applyNewPath(createDoorEscapePath(nearestExit));
                return true;
            }

            // Wall-scan fallback: if building analysis found no exit, scan walls
            BlockPos wallScannedDoor = findDoorByWallScanning(currentPos, 40);
            if (wallScannedDoor != null) {
                LOGGER.debug("{} building analysis failed, found door by wall scan at {}", getEntityName(), wallScannedDoor);
                openDoorAt(wallScannedDoor);
                applyNewPath(createDoorEscapePath(wallScannedDoor));
                return true;
            }
        }

        return false;
    }



    /**
     * Teleports only when the target is within 64 blocks and loaded. Every failure branch sets
     * FAILED, so the caller sees a final state either way.
     */
    private void emergencyTeleport() {
        if (currentTarget == null) return;

        // Last resort teleport to get unstuck after all other recovery attempts failed
        BlockPos currentPos = entity.blockPosition();
        double distToTarget = Math.sqrt(currentPos.distSqr(currentTarget));

        // Only teleport if target is close (within 64 blocks) and not in unloaded chunks
        if (distToTarget > 64 || !level.isLoaded(currentTarget)) {
            LOGGER.warn("{} emergency teleport denied - target too far ({} blocks) or unloaded",
                getEntityName(), (int)distToTarget);
            state = NavigationState.FAILED;
            return;
        }

        // Find a safe landing spot near target
        BlockPos safeLanding = findSafeLandingNear(currentTarget, 5);
        if (safeLanding != null) {
            LOGGER.info("{} EMERGENCY TELEPORT from {} to {} (target was {}, stuck {} times)",
                getEntityName(), currentPos, safeLanding, currentTarget, totalStuckRecoveryAttempts);

            entity.setPos(safeLanding.getX() + 0.5, safeLanding.getY(), safeLanding.getZ() + 0.5);
            entity.setDeltaMovement(0, 0, 0);
            // Clears fall distance so the teleport does not deal fall damage from height built up
            // before it.
            entity.fallDistance = 0;

            // Reset the recovery attempt counter
            totalStuckRecoveryAttempts = 0;
            // The teleport time uses wall-clock milliseconds, not game ticks.
            lastTeleportTime = System.currentTimeMillis();

            // Mark as arrived if very close
            if (entity.blockPosition().closerThan(currentTarget, 1.0)) {
                state = NavigationState.ARRIVED;
                onNavigationSuccess();
            } else {
                // Recalculate path from new position
                List<BlockPos> newPath = calculateSmartPath(entity.blockPosition(), currentTarget);
                if (newPath != null && !newPath.isEmpty()) {
                    // The new path is filtered against the position after the teleport, not the
                    // stuck position.
                    currentPath = validateAndFilterPath(newPath, entity.blockPosition());
                    currentPathIndex = 0;
                    if (!currentPath.isEmpty()) {
                        startMovingToWaypoint(activeSpeed);
                    }
                }
            }
        } else {
            LOGGER.warn("{} emergency teleport failed - no safe landing near {}", getEntityName(), currentTarget);
            state = NavigationState.FAILED;
        }
    }



    /**
     * Checks the target first, then scans a box of side 2*radius+1 with up to 3 blocks of vertical
     * offset and keeps the closest safe spot. With radius 5 that is 11*11*7 = 847 candidates.
     * Returns null when none qualify.
     */
    private BlockPos findSafeLandingNear(BlockPos target, int radius) {
        if (isSafeTeleportLanding(target)) {
            return target;
        }

        double bestDist = Double.MAX_VALUE;
        BlockPos best = null;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -3; dy <= 3; dy++) { // Allow some vertical variance
                    BlockPos check = target.offset(dx, dy, dz);
                    if (isSafeTeleportLanding(check)) {
                        double dist = check.distSqr(target);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = check;
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Besides being walkable, the landing needs no fluid at foot or head level. The entity's
     * current bounding box, moved to the block center, must fit inside the world border without
     * colliding.
     */
    private boolean isSafeTeleportLanding(BlockPos pos) {
        if (!isWalkable(pos)) {
            return false;
        }
        if (!level.getBlockState(pos).getFluidState().isEmpty() || !level.getBlockState(pos.above()).getFluidState().isEmpty()) {
            return false;
        }

        double destinationX = pos.getX() + 0.5;
        double destinationY = pos.getY();
        double destinationZ = pos.getZ() + 0.5;
        AABB landingBox = entity.getBoundingBox().move(
            destinationX - entity.getX(),
            destinationY - entity.getY(),
            destinationZ - entity.getZ());
        return level.getWorldBorder().isWithinBounds(landingBox) && level.noCollision(entity, landingBox);
    }


    public void resetStuckCounters() {
        stuckTicks = 0;
        noProgressTicks = 0;
        lastDistanceToTarget = Double.MAX_VALUE;
        lastDistanceToWaypoint = Double.MAX_VALUE;
        lastProgressPathIndex = 0;
    }



    public void reset() {
        resetTerrainBridgeRecovery();
        // Read before cancelConstructionMovement and stopping navigation, since those change what
        // the vanilla navigation reports. A construction stand whose vanilla path has been
        // replaced by another in-progress path is left running at the end of the reset.
        boolean preserveForeignConstructionPath = constructionStand != null
                && entity.getNavigation().isInProgress()
                && entity.getNavigation().getPath() != constructionVanillaPath;
        cancelConstructionMovement();
        stopAtLocalMineFloorArrival();
        localMineFloorRoute = false;
        constructionStand = null;
        constructionOwner = null;
        constructionTaskCurrent = null;
        constructionArrivalReady = null;
        constructionMayModify = null;

        invalidateDirectMoveIntent();
        PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
        currentTarget = null;
        currentPath = new ArrayList<>();
        currentPathIndex = 0;
        state = NavigationState.IDLE;
        stuckTicks = 0;
        totalNavigationTicks = 0;
        lastPosition = null;
        lastDistanceToTarget = Double.MAX_VALUE;
        lastDistanceToWaypoint = Double.MAX_VALUE;
        lastProgressPathIndex = 0;
        noProgressTicks = 0;
        lastProcessedGameTick = Long.MIN_VALUE;
        lastTickResult = false;
        lastRouteExtensionTick = Long.MIN_VALUE;
        activeSpeed = 1.0;
        currentRouteType = null;
        routeStartPos = null;
        usingCachedRoute = false;
        waypointRetryCount = 0;


        // Cancels the pathfinder first so a late callback cannot deliver a path after the theta
        // fields below have been cleared.
        thetaStarPathfinder.cancel();
        thetaPathRequested = false;
        pendingThetaPath = null;
        deferredThetaFrom = null;
        deferredThetaTo = null;
        deferredThetaDelayTicks = 0;


        // The speed hold is released only when it was taken, so the release never runs without a
        // matching hold.
        if (collisionHoldActive) {
            releaseCollisionSpeedHold();
        }
        collisionHoldActive = false;
        NavigationObstacleClearer.cancel(entity);
        // The partly built bridge is rolled back before the builder is dropped; on a non-server
        // level the builder is discarded without rollback.
        if (terrainBridgeBuilder != null && level instanceof ServerLevel serverLevel) {
            terrainBridgeBuilder.abortAndRollback(serverLevel);
        }
        terrainBridgeBuilder = null;


        totalStuckRecoveryAttempts = 0;


        doorCheckCounter = 0;
        pathValidationCounter = 0;


        consecutivePartialPaths = 0;
        lastPartialPathRemainingDist = Double.MAX_VALUE;


        climbingLadderPos = null;
        climbingLadderTargetY = 0;
        climbingLadderEndIndex = -1;
        // Ladder state is cleared on both this manager and the shared context, because either one
        // alone could leave the entity attached to a ladder.
        stopLadderClimbing();
        if (context != null && context.isClimbingLadder()) {
            LadderClimbingSystem ladderSystem = context.getLadderClimbing();
            if (ladderSystem != null) {
                ladderSystem.abort();
            }
        }

        resetWallScan();

        // Stopping vanilla navigation here would cancel a path that belongs to another controller,
        // so it is skipped when that path is preserved.
        if (!preserveForeignConstructionPath) {
            entity.getNavigation().stop();
        }
    }

    /**
     * Non-finite speeds such as NaN or infinity become 1.0. Other values are clamped to the range
     * 0.05 to 2.0, so 3.5 becomes 2.0 and 0.0 becomes 0.05.
     */
    private static double sanitizeNavigationSpeed(double speed) {
        if (!Double.isFinite(speed)) {
            return 1.0;
        }
        return Math.max(0.05, Math.min(2.0, speed));
    }



    /**
     * Every active movement state counts as navigating. IDLE, ARRIVED and FAILED do not.
     */
    public boolean isNavigating() {
        return state == NavigationState.NAVIGATING
            || state == NavigationState.EXITING_BUILDING
            || state == NavigationState.ENTERING_BUILDING
            || state == NavigationState.CLIMBING_STAIRS
            || state == NavigationState.DESCENDING_STAIRS
            || state == NavigationState.CLIMBING_LADDER
            || state == NavigationState.BUILDING_BRIDGE;
    }



    public boolean hasArrived() {
        return state == NavigationState.ARRIVED;
    }



    public boolean hasFailed() {
        return state == NavigationState.FAILED;
    }



    public NavigationState getState() {
        return state;
    }



    public BlockPos getCurrentTarget() {
        return currentTarget;
    }



    /**
     * Reuses the cached analysis only when it is under 30 seconds old and its center is within the
     * requested radius of pos. Otherwise it reanalyzes and overwrites the single cache slot.
     */
    private BuildingStructureAnalyzer.BuildingData analyzeBuilding(BlockPos pos, int radius) {
        long now = System.currentTimeMillis();

        // Reuse the last analysis for 30 seconds while still near its center
        if (cachedStartBuilding != null
            && now - lastBuildingAnalysisTime < 30000L
            && cachedStartBuilding.center.closerThan(pos, radius)) {
            return cachedStartBuilding;
        }

        cachedStartBuilding = buildingAnalyzer.analyzeBuilding(pos, radius);
        lastBuildingAnalysisTime = now;
        return cachedStartBuilding;
    }




    /**
     * The getBlock result is discarded; only the doorway policy decides the result.
     */
    private boolean isExitBlock(BlockState state) {
        state.getBlock();
        return DoorTraversalPolicy.isHorizontalDoorway(state);
    }


    private boolean isExitBlockAt(BlockPos pos) {
        return pos != null && level.isLoaded(pos) && isExitBlock(level.getBlockState(pos));
    }



    /**
     * Needs passable foot and head space at pos, plus one loaded horizontal neighbor with no
     * sturdy downward face within 8 blocks above it.
     */
    private boolean isOpenAirExit(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;

        BlockState state = level.getBlockState(pos);
        BlockState stateAbove = level.getBlockState(pos.above());


        if (!state.isAir() && !isPassable(state, pos)) return false;
        if (!stateAbove.isAir() && !isPassable(stateAbove, pos.above())) return false;


        // An adjacent column with no roof above it counts as open air
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos outside = pos.relative(dir);
            if (!level.isLoaded(outside)) continue;

            boolean hasRoof = false;
            for (int y = 1; y <= 8; y++) {
                BlockState above = level.getBlockState(outside.above(y));
                if (above.isFaceSturdy(level, outside.above(y), Direction.DOWN)) {
                    hasRoof = true;
                    break;
                }
            }
            if (!hasRoof) {

                return true;
            }
        }

        return false;
    }



    /**
     * Requires a sturdy ceiling within 16 blocks and at least 3 of the 4 horizontal directions
     * closed within 4 blocks. A doorway counts as closed, so a room with one door still reads as
     * inside.
     */
    private boolean isInsideBuilding(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;


        // Tree blocks are ignored so that canopies don't count as roofs
        boolean hasRoof = false;
        int roofHeight = -1;
        for (int y = 1; y <= 16; y++) {
            BlockState above = level.getBlockState(pos.above(y));

            // Leaves and logs are skipped, so a player under a tree canopy is not treated as
            // roofed.
            if (above.is(BlockTags.LEAVES) || above.is(BlockTags.LOGS)) continue;

            if (above.isFaceSturdy(level, pos.above(y), Direction.DOWN)) {
                hasRoof = true;
                roofHeight = y;
                break;
            }
        }

        if (!hasRoof) {
            LOGGER.debug("isInsideBuilding: {} - no roof detected, NOT inside", pos);
            return false;
        }


        // Count horizontal directions closed off by a wall or doorway within 4 blocks
        int wallCount = 0;
        boolean northBlocked = false, southBlocked = false;
        boolean eastBlocked = false, westBlocked = false;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            boolean blocked = false;
            for (int dist = 1; dist <= 4; dist++) {
                BlockPos checkPos = pos.relative(dir, dist);
                // A direction reaching unloaded chunks stops scanning and counts as open.
                if (!level.isLoaded(checkPos)) break;

                BlockState state = level.getBlockState(checkPos);


                if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) continue;


                if (isExitBlock(state)) {
                    wallCount++;
                    blocked = true;
                    break;
                }


                if (state.isFaceSturdy(level, checkPos, dir.getOpposite()) &&
                    !isPassable(state, checkPos)) {
                    wallCount++;
                    blocked = true;
                    break;
                }


                // Catches walls that are not face-sturdy, such as fences or panes, when both the
                // foot and head blocks are non-air and at least one is impassable.
                BlockPos checkAbove = checkPos.above();
                BlockState stateAbove = level.getBlockState(checkAbove);
                if (!stateAbove.is(BlockTags.LEAVES) && !stateAbove.is(BlockTags.LOGS)) {
                    if ((!isPassable(state, checkPos) || !isPassable(stateAbove, checkAbove))
                        && !state.isAir() && !stateAbove.isAir()) {
                        wallCount++;
                        blocked = true;
                        break;
                    }
                }
            }
            switch (dir) {
                case NORTH: northBlocked = blocked; break;
                case SOUTH: southBlocked = blocked; break;
                case EAST: eastBlocked = blocked; break;
                case WEST: westBlocked = blocked; break;
            }
        }


        // With zero walls this returns early only to log differently; the wallCount of 3 or more
        // check below would give false too.
        if (wallCount == 0) {
            LOGGER.debug("isInsideBuilding: {} - no walls detected (N:{} S:{} E:{} W:{}), NOT inside",
                pos, northBlocked, southBlocked, eastBlocked, westBlocked);
            return false;
        }


        boolean result = wallCount >= 3;
        LOGGER.debug("isInsideBuilding: {} - roof at {}, walls:{}, N:{} S:{} E:{} W:{} -> {}",
            pos, roofHeight, wallCount, northBlocked, southBlocked, eastBlocked, westBlocked, result);
        return result;
    }




    /**
     * Looks only at the four horizontal directions from the start block and ignores target except
     * for logging. A direction counts only if 4 blocks of foot and head space are passable with no
     * doorway, and an unloaded block blocks that direction.
     */
    private boolean hasDirectPathToward(BlockPos from, BlockPos target) {
        if (from == null || !level.isLoaded(from)) return false;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            boolean pathClear = true;
            boolean hasDoor = false;


            for (int dist = 1; dist <= 4; dist++) {
                BlockPos checkPos = from.relative(dir, dist);
                BlockPos checkAbove = checkPos.above();

                if (!level.isLoaded(checkPos) || !level.isLoaded(checkAbove)) {
                    pathClear = false;
                    break;
                }

                BlockState state = level.getBlockState(checkPos);
                BlockState stateAbove = level.getBlockState(checkAbove);


                if (isExitBlock(state) || isExitBlock(stateAbove)) {
                    hasDoor = true;
                    pathClear = false;
                    break;
                }


                if (!isPassable(state, checkPos) && !state.isAir()) {
                    pathClear = false;
                    break;
                }
                if (!isPassable(stateAbove, checkAbove) && !stateAbove.isAir()) {
                    pathClear = false;
                    break;
                }
            }

            if (pathClear && !hasDoor) {
                LOGGER.debug("hasDirectPathToward: {} -> {} has clear exit in direction {} (no exit block)",
                    from, target, dir);
                return true;
            }
        }

        LOGGER.debug("hasDirectPathToward: {} -> {} no clear exit in any direction (all blocked or have exit blocks)",
            from, target);
        return false;
    }



    /**
     * Being trapped under a building counts as enclosed even when the inside-building test would
     * say no.
     */
    private boolean isEnclosed(BlockPos pos) {

        if (isTrappedUnderBuilding(pos)) return true;
        return isInsideBuilding(pos);
    }

}
