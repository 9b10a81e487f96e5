package com.fenravan.iv.pathfinding;
import com.fenravan.iv.pathfinding.collision.CorridorAnalyzer;
import com.fenravan.iv.pathfinding.terrain.BiomeWaypointPlanner;
import com.fenravan.iv.pathfinding.terrain.FluidObstacleHandler;
import com.fenravan.iv.pathfinding.terrain.SurfaceAnchorPlanner;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);

    private final PathfinderMob entity;
    private final Level level;
    private final ThetaStarPathfinder thetaStarPathfinder;
    private final PathWorldAccess pathWorldAccess;

    private List<BlockPos> pendingThetaPath = null;
    private boolean thetaPathRequested = false;
    private BlockPos deferredThetaFrom = null;
    private BlockPos deferredThetaTo = null;
    private int deferredThetaDelayTicks = 0;
    private BlockPos lastThetaRequestFrom = null;
    private BlockPos lastThetaRequestTo = null;
    private long lastThetaRequestTick = Long.MIN_VALUE;

    private volatile BlockPos currentTarget = null;

    private volatile NavigationState state = NavigationState.IDLE;

    private volatile List<BlockPos> currentPath = new ArrayList<>();
    private int currentPathIndex = 0;
    private int stuckTicks = 0;
    private double activeSpeed = 1.0;

    private int consecutivePartialPaths = 0;
    private double lastPartialPathRemainingDist = Double.MAX_VALUE;

    private boolean pathfindingAllowed = true;

    private CorridorAnalyzer.CorridorAnalysis cachedCorridorAnalysis = null;

    private List<BlockPos> fluidWaypoints = null;
    private int currentFluidWaypointIndex = 0;

    public enum RoomType {
        KITCHEN,
        BEDROOM,
        BATHROOM,
        LIVING_ROOM,
        STORAGE,
        ENTRANCE,
        STAIRWELL,
        UNKNOWN
    }

    /**
     * Scans a (2r+1) square column from 5 below to 10 above center, skipping unloaded cells.
     * Returns the closest bed by squared distance, or null.
     */
    private BlockPos findNearestBed(BlockPos center, int radius) {
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -5; dy <= 10; dy++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;

                    BlockState state = level.getBlockState(checkPos);
                    if (state.getBlock() instanceof BedBlock) {
                        double dist = center.distSqr(checkPos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = checkPos;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Returns the first matching cell in scan order, not the nearest, within 24 blocks
     * horizontally and -5 to +15 vertically.
     */
    private BlockPos findRoomOfType(BlockPos buildingCenter, RoomType roomType) {
        int radius = 24;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -5; dy <= 15; dy++) {
                    BlockPos checkPos = buildingCenter.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;

                    if (matchesRoomType(checkPos, roomType)) {
                        return checkPos;
                    }
                }
            }
        }

        return null;
    }

    private boolean matchesRoomType(BlockPos pos, RoomType roomType) {
        if (pos == null || !level.isLoaded(pos)) return false;

        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();

        switch (roomType) {
            case KITCHEN:
                return block == Blocks.FURNACE
                    || block == Blocks.SMOKER
                    || block == Blocks.BLAST_FURNACE
                    || block == Blocks.CRAFTING_TABLE;
            case BEDROOM:
                return block instanceof BedBlock;
            case BATHROOM:
                return block == Blocks.CAULDRON
                    || block == Blocks.WATER_CAULDRON;
            case STORAGE:
                return block == Blocks.CHEST
                    || block == Blocks.BARREL
                    || block == Blocks.TRAPPED_CHEST;
            case ENTRANCE:
                return block instanceof DoorBlock
                    || block instanceof AbstractSwingDoorBlock;
            case STAIRWELL:
                return block instanceof StairBlock;
            default:
                return false;
        }
    }

    @Override
    public void onPathFound(List<BlockPos> path) {
        if (path != null && !path.isEmpty()) {
            pendingThetaPath = new ArrayList<>(path);
            consecutivePartialPaths = 0;
            lastPartialPathRemainingDist = Double.MAX_VALUE;
            LOGGER.debug("{} Theta* path found with {} waypoints", getEntityName(), path.size());
        }
        // Cleared even for a null or empty path so that a new request is not blocked forever.
        thetaPathRequested = false;
    }

    @Override
    public void onPartialPathFound(List<BlockPos> path, double remainingDistance) {
        thetaPathRequested = false;
        if (path == null || path.isEmpty()) {
            onPathFailed();
            return;
        }

        // Progress means the remaining distance shrank by more than 2 blocks against the best seen
        // so far; a drop from 50 to 49 does not count.
        boolean madeProgress = remainingDistance < lastPartialPathRemainingDist - 2.0;
        if (madeProgress) {
            // The counter is set to 1, not 0, because this accepted partial path itself counts
            // toward the three-in-a-row limit.
            consecutivePartialPaths = 1;
            lastPartialPathRemainingDist = remainingDistance;
            pendingThetaPath = new ArrayList<>(path);
            LOGGER.debug("{} Theta* partial path accepted ({} waypoints, {} blocks remaining)",
                getEntityName(), path.size(), (int)remainingDistance);
        } else {
            consecutivePartialPaths++;
            LOGGER.debug("{} Theta* partial path #{} without progress ({} remaining, last {})",
                getEntityName(), consecutivePartialPaths, (int)remainingDistance, (int)lastPartialPathRemainingDist);
            // Three partial paths in a row without progress are treated as oscillation. The path
            // is dropped and the progress tracking is reset so a later search starts fresh.
            if (consecutivePartialPaths >= 3) {
                LOGGER.debug("{} oscillation detected - {} consecutive partial paths without progress, rejecting",
                    getEntityName(), consecutivePartialPaths);
                pendingThetaPath = null;
                consecutivePartialPaths = 0;
                lastPartialPathRemainingDist = Double.MAX_VALUE;
                return;
            }
            // The best remaining distance is kept, so later results must beat the best seen and
            // not just the last one.
            lastPartialPathRemainingDist = Math.min(remainingDistance, lastPartialPathRemainingDist);
            pendingThetaPath = new ArrayList<>(path);
        }
    }

    @Override
    public void onPathFailed() {
        pendingThetaPath = null;
        thetaPathRequested = false;
        LOGGER.debug("{} Theta* pathfinding failed", getEntityName());
        if (currentTarget == null) return;

        BlockPos currentPos = entity.blockPosition();
        // A terrain bridge is tried first; fluid handling runs only for workers and only when no
        // bridge started.
        if (tryStartTerrainBridge(currentTarget, captureBridgeRecoveryBinding())) return;

        if (entity instanceof BaseWorkerEntity worker) {
            FluidObstacleHandler.FluidAnalysis fluid = FluidObstacleHandler.analyzeFluid(level, currentPos, currentTarget, 30);
            if (fluid != null) {
                FluidObstacleHandler.FluidAction action = FluidObstacleHandler.decideAction(fluid, worker);
                switch (action) {
                    case BYPASS:
                        LOGGER.debug("{} small fluid detected (width {}), Theta* will bypass", getEntityName(), fluid.width);
                        // For a small fluid the retry targets a nearer sub-goal instead of the
                        // full target.
                        scheduleThetaRetry(currentPos, thetaSubGoal(currentPos, currentTarget));
                        return;
                    case BRIDGE:
                        // BRIDGE deliberately falls through into REROUTE.
                        LOGGER.debug("{} safe fluid bridge unavailable, trying reroute", getEntityName());
                    case REROUTE:
                        if (level instanceof ServerLevel sl) {
                            List<BlockPos> waypoints = BiomeWaypointPlanner.planAroundFluid(sl, currentPos, currentTarget);
                            if (waypoints != null && !waypoints.isEmpty()) {
                                LOGGER.debug("{} rerouting around fluid with {} waypoints", getEntityName(), waypoints.size());
                                fluidWaypoints = waypoints;
                                currentFluidWaypointIndex = 0;
                                // The retry aims at the first fluid waypoint;
                                // processFluidWaypoints advances through the rest.
                                scheduleThetaRetry(currentPos, waypoints.get(0));
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        LOGGER.debug("{} path failed, no fluid workaround available", getEntityName());
    }

    public void setPathfindingAllowed(boolean allowed) {
        this.pathfindingAllowed = allowed;
    }

    private void scheduleThetaRetry(BlockPos from, BlockPos to) {
        if (from == null || to == null) return;
        deferredThetaFrom = from.immutable();
        deferredThetaTo = to.immutable();
        // A one-tick delay stops a failure callback from starting a new search in the same tick.
        deferredThetaDelayTicks = 1;
    }

    private void requestThetaPath(BlockPos from, BlockPos to) {
        if (thetaPathRequested || thetaStarPathfinder.isSearching || from == null || to == null) return;
        if (!level.isLoaded(from)) return;
        to = thetaSubGoal(from, to);
        if (to == null || from.equals(to)) return;
        // The sub-goal can differ from the requested target, so loading and the segment between
        // them are checked again after substitution.
        if (from == null || to == null || !level.isLoaded(from) || !level.isLoaded(to) || !isLoadedRouteSegment(from, to)) return;

        // With pathfinding disallowed the entity falls back to vanilla navigation, but not when a
        // bed lies on the direct line to the sub-goal.
        if (!pathfindingAllowed) {
            if (hasBedInDirectPath(from, to)) return;
            entity.getNavigation().moveTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5, 1.0);
            return;
        }

        long now = level.getGameTime();
        // Identical from/to requests within 20 game ticks are dropped; the now >= last check keeps
        // a clock that went backwards from suppressing requests.
        if (lastThetaRequestFrom != null && lastThetaRequestTo != null
                && lastThetaRequestFrom.equals(from) && lastThetaRequestTo.equals(to)
                && now >= lastThetaRequestTick && now - lastThetaRequestTick < 20L) {
            return;
        }
        PathfindingBudgetManager.Priority priority = determinePathfindingPriority();
        // When the shared budget is exhausted the request is not lost; it is deferred and retried
        // after at least one tick.
        if (!PathfindingBudgetManager.getInstance().tryAcquire(priority)) {
            scheduleThetaRetry(from, to);
            return;
        }

        // Request bookkeeping is recorded only once the budget is granted, so a denied request
        // does not start the 20-tick duplicate window.
        lastThetaRequestFrom = from.immutable();
        lastThetaRequestTo = to.immutable();
        lastThetaRequestTick = now;
        thetaPathRequested = true;
        // Clearing any older pending path keeps a stale result from being applied after this new
        // search has been started.
        pendingThetaPath = null;
        pathWorldAccess.canOpenDoors = true;
        pathWorldAccess.canUseLadders = true;
        thetaStarPathfinder.findPath(pathWorldAccess,
            from.getX(), from.getY(), from.getZ(), to, 60,
            this, false);
    }

    /**
     * Returns a goal within 40 blocks of from. Order of preference: the goal itself, the current
     * path's next waypoint, a surface anchor, then a walkable cell near a 40-block projection
     * toward the goal. May return null.
     */
    private BlockPos thetaSubGoal(BlockPos from, BlockPos goal) {
        if (from == null || goal == null) return goal;
        double reachSq = 40.0 * 40.0;
        if (from.distSqr(goal) <= reachSq) return goal;
        // The existing path is reused only while it is still aimed at the current target, so a
        // retry toward a fluid waypoint does not follow it.
        if (Objects.equals(goal, currentTarget) && currentPathIndex >= 0 && currentPathIndex < currentPath.size()) {
            BlockPos next = currentPath.get(currentPathIndex);
            if (next != null && from.distSqr(next) > 1.0 && from.distSqr(next) <= reachSq
                    && isLoadedRouteSegment(from, next)) {
                return next;
            }
        }
        if (level instanceof ServerLevel serverLevel) {
            List<BlockPos> anchors = SurfaceAnchorPlanner.planSurfaceAnchors(serverLevel, from, goal);
            if (anchors != null) {
                for (BlockPos anchor : anchors) {
                    if (anchor == null || from.distSqr(anchor) <= 1.0 || from.distSqr(anchor) > reachSq
                            || !isLoadedRouteSegment(from, anchor)) {
                        continue;
                    }
                    return anchor;
                }
            }
        }

        BoundedNavigationProjection.Point projected = BoundedNavigationProjection.project(
            from.getX(), from.getY(), from.getZ(), goal.getX(), goal.getY(), goal.getZ(), 40);
        BlockPos center = new BlockPos(projected.x(), projected.y(), projected.z());
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos candidate = center.offset(dx, dy, dz);
                    if (level.isOutsideBuildHeight(candidate) || !level.isLoaded(candidate)) continue;
                    if (from.distSqr(candidate) > reachSq || from.distSqr(candidate) <= 1.0) continue;
                    if (!isWalkable(candidate) && !isUsableVerticalWaypoint(candidate, level.getBlockState(candidate))) continue;
                    // Distance from the projected point dominates (weight 4); distance to the
                    // goal, scaled by 40 squared, only breaks ties. A cell 1 block off center that
                    // is 40 blocks from the goal scores 4 + 1 = 5.
                    double score = candidate.distSqr(center) * 4.0 + candidate.distSqr(goal) / reachSq;
                    if (score < bestScore && isLoadedRouteSegment(from, candidate)) {
                        best = candidate;
                        bestScore = score;
                    }
                }
            }
        }

        if (best != null) {
            return best;
        }

        // Last resort: the raw projected point even if not walkable, provided it is inside build
        // height, distinct from from, and its segment is loaded.
        return !level.isOutsideBuildHeight(center) && !from.equals(center) && isLoadedRouteSegment(from, center) ? center : null;
    }

    private PathfindingBudgetManager.Priority determinePathfindingPriority() {
        if (entity instanceof BaseSoldierEntity soldier && soldier.getTarget() != null) {
            return PathfindingBudgetManager.Priority.COMBAT;
        }
        // Stuck for over 60 ticks means urgent priority; a soldier with a target outranks this.
        if (stuckTicks > 60) {
            return PathfindingBudgetManager.Priority.URGENT;
        }
        return PathfindingBudgetManager.Priority.NORMAL;
    }

    private void tickThetaPathfinder() {
        if (thetaStarPathfinder.isSearching) {
            PathfindingBudgetManager.Priority priority = determinePathfindingPriority();
            // Search iterations also draw on the shared budget each tick; without a grant the
            // search just pauses this tick.
            if (PathfindingBudgetManager.getInstance().tryAcquire(priority)) {
                thetaStarPathfinder.doSearchIterations(10);
            }
        }

        // Deferred retries wait until the current search finishes. The retry starts from where the
        // entity stands now, not from the stored from.
        if (!thetaStarPathfinder.isSearching && deferredThetaTo != null) {
            if (deferredThetaDelayTicks > 0) {
                deferredThetaDelayTicks--;
            } else {
                BlockPos retryTo = deferredThetaTo;
                deferredThetaFrom = null;
                deferredThetaTo = null;
                requestThetaPath(entity.blockPosition(), retryTo);
            }
        }

        if (pendingThetaPath != null && !pendingThetaPath.isEmpty()) {
            // A pending path is cut to its loaded prefix from the entity's position, and the
            // entity's own cell is dropped. If the rest is unusable, the current path is cleared
            // instead of kept.
            List<BlockPos> thetaPrefix = withoutLeadingOwnCell(loadedPathPrefix(pendingThetaPath, entity.blockPosition()));
            currentPath = isUsableRoute(thetaPrefix, entity.blockPosition(), currentTarget)
                ? thetaPrefix
                : new ArrayList<>();
            currentPathIndex = 0;
            pendingThetaPath = null;
            analyzeCorridorForCurrentPath();
            if (!currentPath.isEmpty()) {
                startMovingToWaypoint(activeSpeed);
            }
        }
    }

    /**
     * Scans square rings of radius 1 to 8 around center at center's y, five cells per tick. A door
     * or ladder ends the scan at once and wins over any walkable cell.
     */
    private static class RingScanner {
        final BlockPos center;
        final BlockPos target;
        int currentRing = 1;
        int ringPosition = 0;
        int blocksThisTick = 0;
        static final int BLOCKS_PER_TICK = 5;
        static final int MAX_RING = 8;

        BlockPos bestFound = null;
        double bestScore = Double.MAX_VALUE;
        boolean complete = false;
        boolean foundDoor = false;
        BlockPos doorPos = null;

        RingScanner(BlockPos center, BlockPos target) {
            this.center = center;
            this.target = target;
        }

        boolean tick(PathWorldAccess world, Level level) {
            if (complete) return true;

            blocksThisTick = 0;
            while (blocksThisTick < BLOCKS_PER_TICK && !complete) {
                BlockPos checkPos = getRingPosition(currentRing, ringPosition);
                if (checkPos != null) {
                    evaluatePosition(world, level, checkPos);
                }

                blocksThisTick++;
                ringPosition++;

                // A ring of radius r has 8r cells on its perimeter, four sides of 2r each; ring 1
                // is the 8 neighbours.
                int ringPerimeter = 8 * currentRing;
                if (ringPosition >= ringPerimeter) {
                    ringPosition = 0;
                    currentRing++;
                    if (currentRing > MAX_RING) {
                        complete = true;
                    }
                }
            }

            if (foundDoor) {
                complete = true;
                return true;
            }

            return complete;
        }

        private void evaluatePosition(PathWorldAccess world, Level level, BlockPos pos) {
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();

            if (world.isDoor(pos) || world.isLadder(pos)) {
                doorPos = pos;
                foundDoor = true;
                return;
            }

            // A solid or blocked cell is nudged one block up or down if that is walkable, so
            // single steps in terrain are still found.
            if (!world.isWalkable(x, y, z)) {
                if (world.isWalkable(x, y + 1, z)) {
                    pos = pos.above();
                } else if (world.isWalkable(x, y - 1, z)) {
                    pos = pos.below();
                } else {
                    return;
                }
            }

            if (target != null) {
                double score = pos.distSqr(target);
                if (score < bestScore) {
                    bestScore = score;
                    bestFound = pos;
                }
            } else if (bestFound == null) {
                bestFound = pos;
            }
        }

        private BlockPos getRingPosition(int ring, int pos) {
            // side 0 to 3 picks the edge and offset is the position along it. Each side starts at
            // a corner and stops one short of the next, so no corner is visited twice.
            int side = pos / (2 * ring);
            int offset = pos % (2 * ring);
            int cx = center.getX();
            int cy = center.getY();
            int cz = center.getZ();

            return switch (side) {
                case 0 -> new BlockPos(cx - ring + offset, cy, cz - ring);
                case 1 -> new BlockPos(cx + ring, cy, cz - ring + offset);
                case 2 -> new BlockPos(cx + ring - offset, cy, cz + ring);
                case 3 -> new BlockPos(cx - ring, cy, cz + ring - offset);
                default -> null;
            };
        }

        BlockPos getResult() {
            if (doorPos != null) return doorPos;
            return bestFound;
        }

        boolean hasDoor() {
            return foundDoor;
        }
    }

    private void analyzeCorridorForCurrentPath() {
        if (currentPath == null || currentPath.size() < 2) {
            cachedCorridorAnalysis = null;
            return;
        }

        // Corridor analysis covers at most the first 30 waypoints.
        int limit = Math.min(currentPath.size(), 30);
        cachedCorridorAnalysis = CorridorAnalyzer.analyzePath(
            pathWorldAccess, currentPath, 0, limit);
    }

    public CorridorAnalyzer.CorridorAnalysis getCachedCorridorAnalysis() {
        return cachedCorridorAnalysis;
    }

    private boolean processFluidWaypoints(BlockPos currentPos) {
        if (fluidWaypoints == null || fluidWaypoints.isEmpty()) {
            return false;
        }

        if (currentFluidWaypointIndex >= fluidWaypoints.size()) {
            fluidWaypoints = null;
            return false;
        }

        BlockPos waypoint = fluidWaypoints.get(currentFluidWaypointIndex);

        double waypointDx = currentPos.getX() - waypoint.getX();
        double waypointDz = currentPos.getZ() - waypoint.getZ();
        // A waypoint counts as reached within 6 blocks horizontally; height is ignored.
        if (waypointDx * waypointDx + waypointDz * waypointDz < 36.0) {
            currentFluidWaypointIndex++;
            if (currentFluidWaypointIndex >= fluidWaypoints.size()) {
                fluidWaypoints = null;
                return false;
            }
            waypoint = fluidWaypoints.get(currentFluidWaypointIndex);
        }

        // A new search is requested only when no current path remains; requestThetaPath filters
        // out repeats.
        if (currentPath == null || currentPath.isEmpty() || currentPathIndex >= currentPath.size()) {
            requestThetaPath(currentPos, waypoint);
        }

        return true;
    }

}
