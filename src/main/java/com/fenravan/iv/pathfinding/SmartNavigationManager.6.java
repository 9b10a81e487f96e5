package com.fenravan.iv.pathfinding;

import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.pathfinding.terrain.SurfaceAnchorPlanner;
import com.fenravan.iv.pathfinding.terrain.TerrainBridgeBuilder;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {

    // ==================== Logger ====================
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);

    private final PathfinderMob entity;
    private final Level level;
    private final IndoorNavigationSystem indoorNav;
    private final NavigationContext context;
    private final ThetaStarPathfinder thetaStarPathfinder;
    private boolean thetaPathRequested = false;
    private volatile BlockPos currentTarget = null;
    private volatile NavigationState state = NavigationState.IDLE;
    private volatile List<BlockPos> currentPath = new ArrayList<>();
    private int currentPathIndex = 0;
    private int stuckTicks = 0;
    private double lastDistanceToTarget = Double.MAX_VALUE;
    private double lastDistanceToWaypoint = Double.MAX_VALUE;
    private int lastProgressPathIndex = 0;
    private int noProgressTicks = 0;
    private String lastPlanningStage = "none";
    private String stageSwitchLastStage = "none";
    private BlockPos stageSwitchTarget;
    private int stageSwitchCount;
    private long lastStageSwitchLogTick = Long.MIN_VALUE;

    // ==================== Navigation States ====================
    public enum NavigationState {
        IDLE,              // Not navigating
        NAVIGATING,        // Moving along path
        EXITING_BUILDING,  // Going to nearest door
        ENTERING_BUILDING, // Entering target building
        CLIMBING_STAIRS,   // On stairs going up
        DESCENDING_STAIRS, // On stairs going down
        CLIMBING_LADDER,   // Climbing ladder vertically
        BUILDING_BRIDGE,   // Building bridge to reach elevated destination
        ARRIVED,           // Reached destination
        FAILED             // Navigation failed
    }

    // ==================== Time-based throttle cache (per-entity) ====================
    // Ladder scan cache: 10 ticks
    private BlockPos cachedNearbyLadder = null;
    private BlockPos cachedLadderSearchCenter = null;
    private long lastLadderScanTick = 0;
    private boolean collisionHoldActive = false;
    private TerrainBridgeBuilder terrainBridgeBuilder = null;
    private boolean localMineFloorRoute = false;
    private ConstructionWorkStand.Stand constructionStand = null;
    private Object constructionVanillaPath = null;
    private long lastProcessedGameTick = Long.MIN_VALUE;

    private double activeSpeed = 1.0;
    private DirectMoveIntent directMoveIntent = null;
    private int waypointRetryCount = 0;
    private long lastLocalDetourLogTick = Long.MIN_VALUE;
    private long lastRouteExtensionTick = Long.MIN_VALUE;

    /**
     * 计算经过梯子的已验证路径：先水平接近梯子入口，再攀爬到目标层，
     * 最后接续到目标位置。
     *
     * @param start 起始位置
     * @param goal 目标位置
     * @param ladderPos 梯子方块位置
     * @param requireContinuation 是否需要从梯子出口计算到目标的后续路径
     * @return 验证后的梯子路径，无法验证则返回null
     */
    private List<BlockPos> calculateVerifiedLadderPath(BlockPos start, BlockPos goal,
                                                       BlockPos ladderPos, boolean requireContinuation) {
        if (context == null || start == null || goal == null) {
            return null;
        }

        LadderClimbingSystem ladderSystem = context.getLadderClimbing();
        LadderClimbingSystem.LadderColumn column = ladderSystem.scanLadderColumn(ladderPos);
        if (column == null) {
            return null;
        }
        LadderRouteSegment segment = LadderRouteSegment.select(
                start.getY(), goal.getY(), column.minY, column.maxY);
        if (segment == null) {
            return null;
        }

        LadderClimbingSystem.ClimbValidation validation =
                ladderSystem.validateClimb(ladderPos, segment.targetY(), start.getY());
        if (!validation.valid) {
            return null;
        }
        BlockPos ladderEntry = validation.entryPoint;
        List<BlockPos> approach = calculateLadderApproach(start, ladderEntry);
        if (approach == null || approach.isEmpty()) {
            return null;
        }
        List<BlockPos> remainder = requireContinuation
                ? indoorNav.calculateLocalPathFrom(validation.exitPoint, goal)
                : List.of(validation.exitPoint);
        if (remainder == null || remainder.isEmpty()) {
            return null;
        }
        // A continuation that passes the ladder's column at a height where the segment reverses
        // would send the body back over the climb, so the whole ladder route is rejected.
        for (BlockPos point : remainder) {
            if (point.getX() == ladderEntry.getX() && point.getZ() == ladderEntry.getZ()
                    && segment.reversesAt(point.getY())) {
                return null;
            }
        }

        List<BlockPos> path = new ArrayList<>(approach);
        // The path runs from the current cell onward, so a leading node equal to start is dropped.
        if (!path.isEmpty() && path.get(0).equals(start)) {
            path.remove(0);
        }
        // The entry point is moved to the arrival height so that the climb appears as a single
        // vertical step from the approach to the exit level.
        BlockPos entryAtArrival = new BlockPos(
                ladderEntry.getX(), segment.targetY(), ladderEntry.getZ());
        if (path.isEmpty() || !path.get(path.size() - 1).equals(entryAtArrival)) {
            path.add(entryAtArrival);
        }
        // Consecutive duplicates are skipped so that each waypoint in the joined path differs from
        // the one before it.
        for (BlockPos point : remainder) {
            if (!path.get(path.size() - 1).equals(point)) {
                path.add(point);
            }
        }
        return path;
    }

    private List<BlockPos> calculateLadderApproach(BlockPos start, BlockPos ladderPos) {
        if (isAdjacentLadderEntry(start, ladderPos)) {
            return List.of(start);
        }

        List<BlockPos> candidates = new ArrayList<>(4);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = new BlockPos(
                    ladderPos.getX() + side.getStepX(),
                    start.getY(),
                    ladderPos.getZ() + side.getStepZ());
            // Only loaded cells are tried, because reading block state in an unloaded chunk is not
            // valid here; the candidates keep start's Y, not the ladder's.
            if (level.isLoaded(candidate)) {
                candidates.add(candidate);
            }
        }
        // Nearer sides are tried first, so the first usable route found is the one closest to
        // start.
        candidates.sort(Comparator.comparingDouble(start::distSqr));

        for (BlockPos candidate : candidates) {
            List<BlockPos> approach = indoorNav.calculateLocalPathFrom(start, candidate);
            if (isUsableRoute(approach, start, candidate)) {
                return approach;
            }
        }
        return null;
    }

    private static boolean isAdjacentLadderEntry(BlockPos start, BlockPos ladderPos) {
        // The difference is taken in long before Math.abs, so extreme coordinates cannot overflow
        // or wrap.
        if (start == null || ladderPos == null || Math.abs((long) start.getY()
                - ladderPos.getY()) > 1) {
            return false;
        }
        long dx = (long) start.getX() - ladderPos.getX();
        long dz = (long) start.getZ() - ladderPos.getZ();
        // A squared distance of 2 or less covers the four side neighbours and the four diagonal
        // neighbours within one block of height.
        return dx * dx + dz * dz <= 2L;
    }

    /**
     * 在位置周围查找最近的梯子
     *
     * @param pos 中心位置
     * @return 梯子方块位置，无则返回null
     */
    private BlockPos findAdjacentLadder(BlockPos pos) {
        // 3x3x3立方体内搜索梯子
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int offsetY = -1; offsetY <= 1; offsetY++) {
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                    BlockPos scan = pos.offset(offsetX, offsetY, offsetZ);
                    if (level.isLoaded(scan)
                            && level.getBlockState(scan).getBlock() instanceof LadderBlock) {
                        double distance = pos.distSqr(scan);
                        if (distance < nearestDistance) {
                            nearest = scan;
                            nearestDistance = distance;
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * 查找最近的梯子方块（带缓存）
     */
    private BlockPos findNearbyLadder(BlockPos pos, int radius) {
        long currentTick = level.getGameTime();

        // Cache hit check (within 2 blocks and within 10 ticks)
        if (cachedLadderSearchCenter != null &&
            cachedLadderSearchCenter.closerThan(pos, 2.0) &&
            currentTick - lastLadderScanTick < 10) {
            // A cached ladder that has become unloaded or is no longer a ladder is dropped. A
            // cached miss is never rescanned inside the window.
            if (cachedNearbyLadder != null && (!level.isLoaded(cachedNearbyLadder) ||
                !(level.getBlockState(cachedNearbyLadder).getBlock() instanceof LadderBlock))) {
                cachedNearbyLadder = null;
            }
            return cachedNearbyLadder;
        }

        // Cache miss, scan for ladder
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    if (level.isLoaded(checkPos) && level.getBlockState(checkPos).getBlock() instanceof LadderBlock) {
                        double dist = pos.distSqr(checkPos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = checkPos;
                        }
                    }
                }
            }
        }

    // Update cache
    cachedNearbyLadder = nearest;
    cachedLadderSearchCenter = pos;
    lastLadderScanTick = currentTick;

    return nearest;
}

/**
 * 计算直接路径
 * 远距离时使用地表锚点或 Theta* 子目标；近距离时经过路径上的门后到达goal
 *
 * @param start 起始位置
 * @param goal 目标位置
 * @return 路径点列表
 */
private List<BlockPos> calculateDirectPath(BlockPos start, BlockPos goal) {
    // Chebyshev distance: the larger of the X and Z gaps decides whether the route counts as long.
    int horizontalDistance = Math.max(
            Math.abs(goal.getX() - start.getX()),
            Math.abs(goal.getZ() - start.getZ()));
    if (horizontalDistance > 40) {
        if (level instanceof ServerLevel serverLevel) {
            List<BlockPos> anchors = SurfaceAnchorPlanner.planSurfaceAnchors(
                    serverLevel, start, goal);
            if (anchors != null) return anchors;
        }
        // 没有地表锚点时退回到已加载的 Theta* 子目标
        BlockPos theta = thetaSubGoal(start, goal);
        // A sub-goal equal to start would give a path that goes nowhere, so it counts as no
        // result, and so does one whose segment is not loaded.
        if (theta != null && !theta.equals(start)
                && isLoadedRouteSegment(start, theta)) return List.of(theta);
        return Collections.emptyList();
    }

    // 步骤1: 检查路径上是否有门
    List<BlockPos> path = new ArrayList<>();
    BlockPos doorOnPath = findDoorBetween(start, goal);
    if (doorOnPath != null) {
        // 找到门，构建：start → 门前方 → 门 → 门后方 → goal
        BlockPos approach = findApproachPosition(doorOnPath);
        if (approach != null) {
            path.add(approach);
        }
        // The door is opened while planning so that it is already open when the body reaches the
        // door node.
        openDoorAt(doorOnPath);
        path.add(doorOnPath);
        BlockPos through = findPositionThroughDoor(doorOnPath, start);
        if (through != null) {
            path.add(through);
        }
    }

    // 步骤2: 最后到达目标
    path.add(goal);
    return path;
}

private void recordPlanningStageSwitch(BlockPos intendedTarget) {
    if (intendedTarget == null) {
        return;
    }
    // A new target resets the count. Only changes of stage toward the same target count, and a
    // warning is logged once 4 changes have happened, at most once every 100 ticks.
    if (!intendedTarget.equals(stageSwitchTarget)) {
        stageSwitchTarget = intendedTarget.immutable();
        stageSwitchLastStage = lastPlanningStage;
        stageSwitchCount = 0;
        return;
    }
    if (lastPlanningStage.equals(stageSwitchLastStage)) {
        return;
    }
    String previous = stageSwitchLastStage;
    stageSwitchLastStage = lastPlanningStage;
    stageSwitchCount++;
    long tick = level.getGameTime();
    if (stageSwitchCount >= 4 && logIntervalElapsed(tick, lastStageSwitchLogTick, 100)) {
        lastStageSwitchLogTick = tick;
        LOGGER.warn("[Navigation] stage switch entity={} id={} target={} {} -> {} "
                        + "switches={} body={} state={}",
                getEntityName(), entity.getId(), intendedTarget, previous,
                lastPlanningStage, stageSwitchCount, entity.position(), state);
    }
}

private boolean startPathExecution(List<BlockPos> path, double speed) {
    return startPathExecution(path, speed, null);
}

private boolean startPathExecution(List<BlockPos> path, double speed, BlockPos originalTarget) {
    if (path == null || path.isEmpty()) {
        state = NavigationState.FAILED;
        recordFailedPlan(originalTarget);
        return false;
    }
    BlockPos intendedTarget = originalTarget != null
            ? originalTarget : path.get(path.size() - 1);
    recordPlanningStageSwitch(intendedTarget);
    // Only the part of the path in loaded chunks is executed, and that prefix must still be usable
    // from the body's cell toward the intended target.
    List<BlockPos> loadedPrefix = loadedPathPrefix(path, entity.blockPosition());
    if (!isUsableRoute(loadedPrefix, entity.blockPosition(), intendedTarget)) {
        state = NavigationState.FAILED;
        recordFailedPlan(intendedTarget);
        return false;
    }
    // The path is usable only once the node equal to the body's own cell is removed; without that,
    // index 0 would count as reached at once.
    loadedPrefix = withoutLeadingOwnCell(loadedPrefix);
    BlockPos start = entity.blockPosition();
    double directDistance = intendedTarget == null
            ? Double.MAX_VALUE
            : Math.sqrt(start.distSqr(intendedTarget));
    // For targets within 16 blocks, a point more than 8 blocks farther from the target than the
    // body is now counts as a detour and is logged at most once every 200 ticks. Nothing about the
    // path is changed.
    if (directDistance <= 16.0) {
        boolean detourToFar = loadedPrefix.stream().anyMatch(
                point -> Math.sqrt(point.distSqr(intendedTarget))
                        > directDistance + 8.0);
        if (detourToFar && logIntervalElapsed(level.getGameTime(),
                lastLocalDetourLogTick, 200)) {
            lastLocalDetourLogTick = level.getGameTime();
            LOGGER.warn("[Navigation] local route detour entity={} id={} from={} "
                            + "goal={} stage={} points={} firstWaypoints={}",
                    getEntityName(), entity.getId(), start, intendedTarget,
                    lastPlanningStage, loadedPrefix.size(),
                    loadedPrefix.stream().limit(16).toList());
        }
    }
    currentPath = loadedPrefix;
    currentPathIndex = 0;
    state = NavigationState.NAVIGATING;
    activeSpeed = sanitizeNavigationSpeed(speed);
    // The tick marker is reset so that the new path is processed on the very next tick.
    lastProcessedGameTick = Long.MIN_VALUE;
    currentTarget = intendedTarget;
    stuckTicks = 0;
    noProgressTicks = 0;
    lastDistanceToTarget = Double.MAX_VALUE;
    lastDistanceToWaypoint = Double.MAX_VALUE;
    lastProgressPathIndex = 0;
    startMovingToWaypoint(activeSpeed);
    return true;
}

/** Applies the exact foot-arrival predicate to one path node. */
private boolean hasReachedWaypoint(BlockPos waypoint) {
    if (isConstructionEndpoint(waypoint)) return hasReachedConstructionStand();
    if (localMineFloorRoute) return hasReachedLocalMineWorkStep(waypoint);
    return WaypointArrivalPolicy.hasReached(entity.getX(), entity.getY(), entity.getZ(),
            waypoint.getX(), waypointFeetY(waypoint), waypoint.getZ());
}

private double waypointFeetY(BlockPos waypoint) {
    if (isConstructionEndpoint(waypoint)) return constructionStand.feet().y;
    // An unloaded waypoint yields NaN, which cannot compare as within range, so an unloaded node
    // is never treated as reached.
    if (!level.isLoaded(waypoint)) return Double.NaN;
    BlockState state = level.getBlockState(waypoint);
    Block block = state.getBlock();
    // Doors, gates, trapdoors and ladders are passed through, not stood on, so their collision
    // shape must not raise the feet height.
    if (block instanceof DoorBlock || block instanceof AbstractSwingDoorBlock
            || block instanceof FenceGateBlock || block instanceof TrapDoorBlock
            || block instanceof net.minecraft.world.level.block.LadderBlock) {
        return waypoint.getY();
    }

    double supportHeight = 0.0;
    for (AABB part : state.getCollisionShape(level, waypoint).toAabbs()) {
        // Only collision boxes that straddle the block's horizontal centre (x and z both crossing
        // 0.5) count as support, because the body's feet land at the centre of the cell.
        if (part.minX >= 0.5 || part.maxX <= 0.5
                || part.minZ >= 0.5 || part.maxZ <= 0.5) continue;
        // A box reaching the top of the cell means the cell is solid at the centre, so the feet
        // height falls back to the block's own Y rather than one block above it.
        if (part.maxY >= 1.0) return waypoint.getY();
        supportHeight = Math.max(supportHeight, part.maxY);
    }
    // Partial support raises the feet height, e.g. a bottom slab with maxY 0.5 at Y=64 gives 64.5.
    return waypoint.getY() + supportHeight;
}

/**
 * 开始向当前路径点移动
 */
private void startMovingToWaypoint(double speed) {
    // Bounds check
    if (currentPathIndex >= currentPath.size()) {
        if (!processFluidWaypoints(entity.blockPosition())) {
            finishOrExtendRoute();
        }
        return;
    }

    BlockPos start = entity.blockPosition();
    BlockPos waypoint = currentPath.get(currentPathIndex);
    // 宽容到达：如果已经足够接近当前点，直接切换到下一个点
    if (hasReachedWaypoint(waypoint) && currentPathIndex < currentPath.size() - 1) {
        currentPathIndex++;
        if (currentPathIndex >= currentPath.size()) {
            finishOrExtendRoute();
            return;
        }
        waypoint = currentPath.get(currentPathIndex);
        waypointRetryCount = 0;
    }

    if (hasReachedCurrentTarget()) {
        if (constructionStand != null) stopConstructionDirectArrival();
        stopAtLocalMineFloorArrival();
        state = NavigationState.ARRIVED;
        return;
    }

    if (localMineFloorRoute) {
        if (settleIntoLocalMineFloorCell(waypoint)) return;
        driveDirectlyTo(waypoint, speed);
        return;
    }

    // Phase 0: 打开路径点处的门
    openDoorAt(waypoint);

    double distSq = start.distSqr(waypoint);
    // Phase1: 近距离 leg 直接移动
    // 平方距离 <9（3 格内）且视线通畅时，跳过寻路直接移动到达。
    {
        // A squared distance under 9 means the target is less than 3 blocks away.
        boolean shortLeg = distSq < 9.0;
        if (shortLeg) {
            boolean safeDirectLeg = hasDirectLineOfSight(start, waypoint);
            if (safeDirectLeg && (constructionStand == null
                    || isSafeConstructionWorkStep(waypoint))) {
                driveDirectlyTo(waypoint, speed);
                return;
            }
            // 尝试对齐普通出发位置；不行则推迟不安全的普通路段。
            if (tryAlignOrdinaryDeparture(start, waypoint, speed)) return;
            // An ordinary unsafe short leg is deferred rather than handed to vanilla pathing.
            // Construction work steps fall through to vanilla instead.
            if (constructionStand == null) {
                deferUnsafeOrdinaryLeg(start, waypoint);
                return;
            }
            // 工作步未证明可行时交给 vanilla 判定，不能绕过工作位运动学。
        }
    }

    // Phase 2: 使用 MC 原生导航系统
    boolean canSubmitRoute = entity.onGround()
            || entity.isInLiquid()
            || entity.isPassenger();
    if (canSubmitRoute) {
        // 直接使用 MC 原生 moveTo
        // speedModifier参数：控制移动速度
        if (entity.getNavigation().moveTo(
                waypoint.getX() + 0.5,
                waypoint.getY(),
                waypoint.getZ() + 0.5,
                constructionStand == null ? 1 : 0,  // 施工站位要求精确到达
                speed)) {
            if (constructionStand != null) {
                constructionVanillaPath = entity.getNavigation().getPath();
            }
            return;  // MC 接受了路径
        }

        // 原版寻路失败时，尝试一次用本地路径拼接绕行。
        if (waypointRetryCount == 0) {
            waypointRetryCount = 1;
            List<BlockPos> connector = indoorNav.calculateLocalPathFrom(start, waypoint);
            if (connector != null && !connector.isEmpty()) {
                List<BlockPos> loaded = loadedPathPrefix(connector, start);
                if (loaded.size() == connector.size()) {
                    List<BlockPos> replaced = WaypointDetourSplicer.splice(
                            currentPath, currentPathIndex, loaded, start,
                            256);
                    if (replaced != null) {
                        currentPath = replaced;
                        return;
                    }
                }
            }
        }
        if (!thetaPathRequested && !thetaStarPathfinder.isSearching) {
            requestThetaPath(start, waypoint);
        }
    }

    // Direct steering is the fallback when no route could be submitted, or for a short leg whose
    // vanilla submission was not accepted.
    if ((!canSubmitRoute || distSq < 9.0)
            && isSafeDirectBodyEntry(waypoint)
            && (constructionStand == null
                    || isSafeConstructionWorkStep(waypoint))) {
        driveDirectlyTo(waypoint, speed);
    }
}

/** Keeps heading for the original target when the route runs out, extending it at most once per 20 ticks. */
private void finishOrExtendRoute() {
    if (state != NavigationState.NAVIGATING) return;
    BlockPos start = entity.blockPosition();
    // 只有真实终点关闭任务；局部终点只允许继续接近原终点。
    if (currentTarget == null || hasReachedCurrentTarget()) {
        if (constructionStand != null) stopConstructionDirectArrival();
        stopAtLocalMineFloorArrival();
        state = NavigationState.ARRIVED;
        return;
    }
    double remainingSq = start.distSqr(currentTarget);
    // Within 2.5 blocks (6.25 squared) a safe, loaded target is steered to directly instead of
    // planning again.
    if (remainingSq <= 6.25 && isLoadedRouteSegment(start, currentTarget)
            && (localMineFloorRoute || (constructionStand != null
                    ? isSafeConstructionWorkStep(currentTarget)
                    : isSafeDirectBodyEntry(currentTarget)))) {
        driveDirectlyTo(currentTarget, activeSpeed);
        state = NavigationState.NAVIGATING;
        return;
    }

    long tick = level.getGameTime();
    // Within 20 ticks of the last extension no new plan is made, so a target that cannot be
    // reached does not trigger a full path search every tick.
    if (lastRouteExtensionTick != Long.MIN_VALUE
            && tick - lastRouteExtensionTick < 20L) {
        if (isLoadedRouteSegment(start, currentTarget)
                && (localMineFloorRoute || (constructionStand != null
                ? isSafeConstructionWorkStep(currentTarget)
                : isSafeDirectBodyEntry(currentTarget)))) {
            driveDirectlyTo(currentTarget, activeSpeed);
        }
        state = NavigationState.NAVIGATING;
        return;
    }
    lastRouteExtensionTick = tick;
    List<BlockPos> continuation = calculateSmartPath(start, currentTarget);
    if (continuation != null && !continuation.isEmpty()) {
        LOGGER.debug("{} route exhausted {} blocks short of {}, extending",
                getEntityName(), (int) Math.sqrt(remainingSq), currentTarget);
        applyNewPath(continuation);
        return;
    }
    // When no continuation is found, a Theta* search starts only if none is already pending or
    // running.
    if (!thetaPathRequested && !thetaStarPathfinder.isSearching) {
        requestThetaPath(start, thetaSubGoal(start, currentTarget));
    }
    state = NavigationState.NAVIGATING;
}

/**
 * 直接驱动 MoveControl 向路径点移动（用于近距离 leg 短路）。
 * setLookAt + setWantedPosition 设置目标位置，不经过 Pathfinder。
 */
private void driveDirectlyTo(BlockPos waypoint, double speed) {
    invalidateDirectMoveIntent();
    // An unsafe construction step is refused before any control is set, so the previous wanted
    // position stays in force.
    if (constructionStand != null && !isSafeConstructionWorkStep(waypoint)) return;
    double controlledSpeed = localMineSteeringSpeed(waypoint, speed);
    double targetX = isConstructionEndpoint(waypoint)
            ? constructionStand.feet().x : waypoint.getX() + 0.5;
    double targetY = isConstructionEndpoint(waypoint)
            ? constructionStand.feet().y : waypoint.getY();
    double targetZ = isConstructionEndpoint(waypoint)
            ? constructionStand.feet().z : waypoint.getZ() + 0.5;
    // The look target is one block above the waypoint, at roughly head height, while the move
    // target is the feet position.
    entity.getLookControl().setLookAt(waypoint.getX() + 0.5, waypoint.getY() + 1, waypoint.getZ() + 0.5);
    entity.getMoveControl().setWantedPosition(targetX, targetY, targetZ, controlledSpeed);
    // The intent is recorded only for a citizen whose move control accepted the target and while
    // no other mover owns the body; the command revision lets a later check see whether the move
    // has been overridden.
    if (entity instanceof RentalCitizenEntity citizen && entity.getMoveControl().hasWanted()
            && canRetainDirectMoveIntent()) {
        directMoveIntent = new DirectMoveIntent(level.getGameTime(),
                citizen.getManagedMoveCommandRevision(), state, currentTarget,
                currentPath, currentPathIndex, directMovePathWaypoint(), waypoint,
                entity.getMoveControl(), activeSpeed);
    }
}

private double localMineSteeringSpeed(BlockPos waypoint, double requestedSpeed) {
    if (!localMineFloorRoute && !isConstructionEndpoint(waypoint)) return requestedSpeed;
    double targetX = isConstructionEndpoint(waypoint) ? constructionStand.feet().x
            : waypoint.getX() + 0.5;
    double targetZ = isConstructionEndpoint(waypoint) ? constructionStand.feet().z
            : waypoint.getZ() + 0.5;
    double distance = Math.hypot(targetX - entity.getX(), targetZ - entity.getZ());
    // 最后一格内按距离平方根降速，但不低于 0.12。
    double approachCap = requestedSpeed * Math.sqrt(Math.min(1.0, distance));
    // The 0.12 floor keeps the body moving near the target, and the outer min keeps the result at
    // or below the requested speed even when 0.12 is larger than it.
    return Math.min(requestedSpeed, Math.max(0.12, approachCap));
}

/** Clears the recorded direct move intent. */
public void invalidateDirectMoveIntent() {
    directMoveIntent = null;
}

private BlockPos directMovePathWaypoint() {
    // Returns null when the index is outside the path, e.g. after the last node.
    return currentPathIndex >= 0 && currentPathIndex < currentPath.size()
            ? currentPath.get(currentPathIndex) : null;
}

private boolean canRetainDirectMoveIntent() {
    return isNavigating()
            && currentTarget != null
            && state != NavigationState.CLIMBING_LADDER
            && state != NavigationState.BUILDING_BRIDGE
            && terrainBridgeBuilder == null
            && !collisionHoldActive
            && (context == null || !context.isClimbingLadder())
            && !entity.getNavigation().isInProgress()
            && !EntityCollisionSystem.getInstance()
                    .isEntityInCollisionResolution(entity.getId())
            && !NavigationObstacleClearer.isClearing(entity);
    }
}
