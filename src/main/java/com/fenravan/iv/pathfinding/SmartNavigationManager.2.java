package com.fenravan.iv.pathfinding;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多阶段导航管理器
 * 整合路径规划 + 建筑检测 + 卡住检测
 * 
 * 职责：
 * - 检测实体是否在建筑内
 * - 如果在建筑内而目标在外，先走出建筑
 * - 目标在附近建筑内时，使用进入建筑的导航
 * - 正常情况下计算路径并逐个航点移动
 */
public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);
    
    private final PathfinderMob entity;
    private final Level level;
    
    /** 当前目标位置 */
    private volatile BlockPos currentTarget = null;

    /** 导航状态 */
    private volatile NavigationState state = NavigationState.IDLE;
    
    /** 当前路径 - volatile确保主线程可见 */
    private volatile List<BlockPos> currentPath = new ArrayList<>();

    /** 当前路径索引 */
    private int currentPathIndex = 0;

    /** 导航上下文（可为 null） */
    private final NavigationContext context;

    
    /** 连续无移动tick数 */
    private int stuckTicks = 0;

    /** 上次记录的目标距离（用于进度检测） */
    private double lastDistanceToTarget = Double.MAX_VALUE;

    /** 上次记录的航点距离（用于进度检测） */
    private double lastDistanceToWaypoint = Double.MAX_VALUE;

    /** 进度检测用的路径索引（只有前进时才更新） */
    private int lastProgressPathIndex = 0;

    /** 无进度 tick 数 */
    private int noProgressTicks = 0;

    /** 最近一次路径被拒绝的原因（用于日志） */
    private String lastRouteRejection = "none";
    private long lastRouteRejectionLogTick = Long.MIN_VALUE / 2;

    private String lastDirectBodyEntryCheck = "not-checked";
    private BlockPos lastDirectBodyEntryTarget;

    private String lastPlanningStage = "none";
    private boolean localMineFloorRoute;
    private ConstructionWorkStand.Stand constructionStand;
    private BooleanSupplier constructionArrivalReady;
    private Predicate<BlockPos> constructionMayModify;

    private String localMineStepRejection = "none";
    private long nextLocalMineStepDiagnosticTick = Long.MIN_VALUE;
    private long lastProcessedGameTick = Long.MIN_VALUE;

    private boolean hasReachedConstructionStand() {
        if (constructionStand == null || entity.isInLiquid()) {
            return false;
        }
        Vec3 foot = constructionStand.feet();
        return ConstructionArrivalPolicy.reached(entity.getX(), entity.getY(), entity.getZ(),
                entity.onGround(), foot.x, foot.y, foot.z)
                && (constructionArrivalReady == null || constructionArrivalReady.getAsBoolean());
    }

    private boolean isSafeConstructionWorkStep(BlockPos waypoint) {
        if (!constructionRouteCurrent() || entity.isInLiquid() || !entity.onGround()
                || !isSafeDirectBodyEntry(waypoint) || !(level instanceof ServerLevel server)) {
            return false;
        }

        double feetY = waypointFeetY(waypoint);
        // Feet must already be level with the waypoint to within 1/16 block; any step up or down
        // is refused, so a construction work step is only ever a flat horizontal move.
        if (Math.abs(feetY - entity.getY()) > 0.0625D) {
            lastDirectBodyEntryCheck = "construction-height-transition";
            lastDirectBodyEntryTarget = waypoint;
            return false;
        }

        // The final waypoint aims at the stand's exact feet position rather than the cell centre,
        // so the body ends where the stand arrival check measures it.
        double targetX = isConstructionEndpoint(waypoint)
                ? constructionStand.feet().x : waypoint.getX() + 0.5D;
        double targetZ = isConstructionEndpoint(waypoint)
                ? constructionStand.feet().z : waypoint.getZ() + 0.5D;
        AABB local = entity.getBoundingBox();
        AABB destination = local.move(
                targetX - entity.getX(), feetY - entity.getY(), targetZ - entity.getZ());
        // The sweep is the union of the current box and the box moved to the destination, so every
        // cell the body passes through on the straight move is covered.
        AABB sweep = local.minmax(destination);

        // Every cell of the movement sweep, plus a small margin below the feet,
        // must still be modifiable and free of fluids and hazardous blocks.
        int startX = Mth.floor(sweep.minX + 1.0E-7D);
        int endX = Mth.floor(sweep.maxX - 1.0E-7D);
        int startZ = Mth.floor(sweep.minZ + 1.0E-7D);
        int endZ = Mth.floor(sweep.maxZ - 1.0E-7D);
        // Going 1/16 below the feet also brings the floor cells under the body into the permission
        // and hazard check.
        int startY = Mth.floor(sweep.minY - 0.0625D);
        int endY = Mth.floor(sweep.maxY - 1.0E-7D);
        for (int bx = startX; bx <= endX; ++bx) {
            for (int bz = startZ; bz <= endZ; ++bz) {
                for (int by = startY; by <= endY; ++by) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    // A cell that may not be modified rejects the step and is recorded as the
                    // diagnostic target; hazardous blocks below return false without recording a
                    // reason.
                    if (!constructionMayModify.test(pos)) {
                        lastDirectBodyEntryCheck = "construction-permission";
                        lastDirectBodyEntryTarget = pos;
                        return false;
                    }
                    BlockState state = server.getBlockState(pos);
                    if (!state.getFluidState().isEmpty()
                            || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                            || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
                            || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)) {
                        return false;
                    }
                }
            }
        }

        double footTolerance = 0.0625D;
        AABB floorProbe = new AABB(
                sweep.minX + 1.0E-7D, feetY - footTolerance, sweep.minZ + 1.0E-7D,
                sweep.maxX - 1.0E-7D, feetY + 1.0E-7D, sweep.maxZ - 1.0E-7D);
        List<AABB> supports = new ArrayList<>();
        int supportCount = 0;
        for (VoxelShape shape : server.getBlockCollisions(entity, floorProbe)) {
            for (AABB support : shape.toAabbs()) {
                // Past 128 collision boxes the step is refused instead of analysed, which bounds
                // the work done on complex shapes.
                if (++supportCount > 128) {
                    return false;
                }
                double top = support.maxY;
                // Only boxes whose top is flush with the destination feet height count as floor;
                // lower or taller shapes in the probe are ignored.
                if (Math.abs(top - feetY) > 1.0E-5D) {
                    continue;
                }
                // A ladder is not counted as walking floor.
                BlockPos supportPos = BlockPos.containing(
                        (support.minX + support.maxX) * 0.5D,
                        support.maxY - 1.0E-5D,
                        (support.minZ + support.maxZ) * 0.5D);
                if (!server.getBlockState(supportPos).is(Blocks.LADDER)) {
                    supports.add(support);
                }
            }
        }
        double directionX = targetX - entity.getX();
        double directionZ = targetZ - entity.getZ();
        List<double[]> coverage = new ArrayList<>();
        for (AABB support : supports) {
            double[] interval = directFootingInterval(
                    support, local, directionX, directionZ);
            if (interval != null) {
                coverage.add(interval);
            }
        }
        // Intervals are sorted by start so one left-to-right pass can merge them and find any gap.
        coverage.sort(java.util.Comparator.comparingDouble(entry -> entry[0]));
        double covered = 0.0D;
        for (double[] interval : coverage) {
            // A gap larger than 1.0E-7 between the covered prefix and the next interval means part
            // of the move has no floor under it.
            if (interval[0] > covered + 1.0E-7D) {
                return false;
            }
            covered = Math.max(covered, interval[1]);
            // Coverage is expressed as a fraction of the move from 0 to 1; reaching 1.0 means the
            // feet are supported along the whole path.
            if (covered >= 1.0D) {
                return true;
            }
        }
        return false;
    }

    public boolean navigateLocalMineWorkStep(BlockPos target, double speed) {
        // Must run on the server thread and needs an owned rental citizen, since ownership and
        // lease checks key off the owner UUID. Calls during ladder climbing are refused.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || !(entity instanceof RentalCitizenEntity owned)
                || owned.getOwnerUUID() == null || target == null
                || !Double.isFinite(speed) || speed <= 0.0D
                || context != null && context.isClimbingLadder()) {
            return false;
        }
        BlockPos requested = target;
        // While an unfinished floor step is under way, the step in progress is kept and the new
        // request is held back, so one cell is finished before the next one is checked.
        if (localMineFloorRoute && isNavigating() && currentTarget != null
                && !hasReachedLocalMineWorkStep(currentTarget)) {
            target = currentTarget;
        }
        if (!isSafeLocalMineWorkStep(server, owned.getOwnerUUID(), target)) {
            BlockPos current = entity.blockPosition();
            boolean nearbyBlockedSweep = "body-sweep".equals(localMineStepRejection)
                    || "sweep-corner".equals(localMineStepRejection);
            // If a sweep is blocked near the requested cell, the miner may first settle into its
            // own cell; this applies only to a fresh request on the same Y level, not to a held
            // step.
            if (nearbyBlockedSweep && target.equals(requested)
                    && !hasReachedLocalMineWorkStep(current) && target.getY() == current.getY()
                    && isSafeLocalMineWorkStep(server, owned.getOwnerUUID(), current)) {
                target = current;
            } else {
                logRejectedLocalMineStep(requested);
                // A rejected step cancels any floor route in progress so the miner does not keep
                // walking toward an unsafe cell.
                if (localMineFloorRoute && isNavigating()) {
                    reset();
                    entity.getNavigation().stop();
                }
                return false;
            }
        }
        // The same one-cell floor route is already running, so restarting it would only reset
        // progress.
        if (target.equals(currentTarget)
                && isNavigating() && localMineFloorRoute
                && currentPath.size() == 1 && target.equals(currentPath.getFirst())) {
            return true;
        }
        reset();
        entity.getNavigation().stop();
        currentRouteType = RouteCacheManager.RouteType.CUSTOM;
        routeStartPos = entity.blockPosition();
        localMineFloorRoute = true;
        lastPlanningStage = "mine-local-step";
        // A mine step is always a single-waypoint path straight to the target cell.
        return startPathExecution(List.of(target.immutable()), speed, target);
    }

    public boolean hasReachedLocalMineWorkStep(BlockPos target) {
        if (target == null) {
            return false;
        }
        double dx = entity.getX() - (target.getX() + 0.5D);
        double dz = entity.getZ() - (target.getZ() + 0.5D);
        // About 0.01 blocks of horizontal error is allowed (0.0001 is the squared distance) and
        // 1/8 block vertically; non-finite coordinates never count as arrival.
        return Double.isFinite(dx) && Double.isFinite(dz)
                && dx * dx + dz * dz <= 0.0001D
                && Math.abs(entity.getY() - target.getY()) <= 0.125D;
    }

    public boolean isExecutingLocalMineFloorStep() {
        // True only while the body is still on the target's floor level, so a fall or ladder climb
        // ends the floor step.
        return localMineFloorRoute && isNavigating() && currentTarget != null
                && entity.blockPosition().getY() == currentTarget.getY()
                && Math.abs(entity.getY() - currentTarget.getY()) <= 0.125D
                && (context == null || !context.isClimbingLadder());
    }

    private long lastMineSettleLogTick = Long.MIN_VALUE;

    /**
     * 把已站在航点格内的矿工移到该格中心（同层）。只改 move-control 的目标与实体坐标；
     * 不提升、不下降。
     */
    private boolean settleIntoLocalMineFloorCell(BlockPos waypoint) {
        if (waypoint == null || !entity.onGround() || entity.isInLiquid() || entity.isPassenger()) {
            return false;
        }
        if (context != null && context.isClimbingLadder()) {
            return false;
        }
        // Only an off-centre body already inside the waypoint cell is moved; a body that is
        // already centred, or in another cell, is left alone.
        if (!entity.blockPosition().equals(waypoint)
                || Math.abs(entity.getY() - waypoint.getY()) > 0.125D
                || hasReachedLocalMineWorkStep(waypoint)) {
            return false;
        }
        double x = waypoint.getX() + 0.5D;
        double z = waypoint.getZ() + 0.5D;
        AABB settled = entity.getBoundingBox().move(x - entity.getX(), 0.0D, z - entity.getZ());
        // The shifted box is checked against the world border and collisions before the teleport,
        // because setPos does not check them.
        if (!level.getWorldBorder().isWithinBounds(settled)
                || !level.noCollision(entity, settled)) {
            return false;
        }
        entity.getNavigation().stop();
        entity.getMoveControl().setWantedPosition(x, entity.getY(), z, 0.0D);
        entity.setDeltaMovement(0.0D, entity.getDeltaMovement().y, 0.0D);
        entity.setPos(x, entity.getY(), z);
        invalidateDirectMoveIntent();
        long now = level.getGameTime();
        // Logs at most once every 100 ticks per navigator.
        if (lastMineSettleLogTick == Long.MIN_VALUE
                || now - lastMineSettleLogTick >= 100L) {
            lastMineSettleLogTick = now;
            LOGGER.info("[Navigation] settled into mine step entity={} id={} cell={}",
                    getEntityName(), entity.getId(), waypoint);
        }
        return true;
    }

    /**
     * 到达 floor route 的唯一一格后停下，清除剩余的水平速度。
     */
    private void stopAtLocalMineFloorArrival() {
        if (!isExecutingLocalMineFloorStep() || !hasReachedLocalMineWorkStep(currentTarget)
                || !entity.onGround() || entity.isInLiquid() || entity.isPassenger()) {
            return;
        }
        // If the direct move intent cannot be kept, the stop is skipped so the motion state stays
        // as it is.
        if (!canRetainDirectMoveIntent()) {
            return;
        }
        // Leave the movement alone while the build manager owns direct movement.
        if (entity instanceof RentalCitizenEntity owned) {
            RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(owned);
            if (manager != null && manager.ownsDirectMovement()) {
                return;
            }
        }
        // The direct intent is cleared before stopping, so the pending move is not replayed after
        // the halt.
        invalidateDirectMoveIntent();
        entity.getNavigation().stop();
        entity.getMoveControl().setWantedPosition(
                entity.getX(), entity.getY(), entity.getZ(), 0.0D);
        entity.setDeltaMovement(0.0D, entity.getDeltaMovement().y, 0.0D);
    }

    /** Construction endpoints use the stand arrival check; mine floor steps require the cell centre. */
    private boolean hasReachedCurrentTarget() {
        if (isConstructionEndpoint(currentTarget)) {
            return hasReachedConstructionStand();
        }
        // Ordinary routes count as arrived within one block of the target; mine floor routes need
        // the exact cell centre.
        return currentTarget != null
                && (localMineFloorRoute
                ? hasReachedLocalMineWorkStep(currentTarget)
                : entity.blockPosition().closerThan(currentTarget, 1.0D));
    }

    private void logRejectedLocalMineStep(BlockPos requested) {
        long now = level.getGameTime();
        // The next allowed log tick is stored, so rejected steps are logged at most once every 100
        // ticks.
        if (now < nextLocalMineStepDiagnosticTick) {
            return; // rate-limited
        }
        nextLocalMineStepDiagnosticTick = now + 100L;
        LOGGER.info("[Navigation] mine step rejected entity={} id={} from={} requested={} reason={} body={}",
                getEntityName(), entity.getId(), entity.blockPosition(), requested,
                localMineStepRejection, entity.getBoundingBox());
    }

    private boolean isSafeLocalMineWorkStep(ServerLevel server, UUID owner, BlockPos target) {
        localMineStepRejection = "preflight";
        // The falling-material check runs first; a failure there is the only case with its own
        // reason before the geometry checks.
        if (!FallingMaterialSafety.movement(server, entity, target).clear()) {
            localMineStepRejection = "falling-material-or-unknown-column";
            return false;
        }
        BlockPos start = entity.blockPosition();
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        double dx = target.getX() + 0.5D - x;
        double dz = target.getZ() + 0.5D - z;
        // Mine steps never change level: the target Y must equal the current block Y, and the feet
        // must be within 1/8 block of it.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || target.getY() != start.getY() || Math.abs(y - target.getY()) > 0.125D) {
            return false;
        }
        // The distance limit is 3 blocks horizontally, because 9.0 is the squared distance.
        if (dx * dx + dz * dz > 9.0D) {
            localMineStepRejection = "step-too-far";
            return false;
        }
        AABB bb = entity.getBoundingBox();
        // Boxes that are degenerate, non-finite or oversized are refused, which also keeps the
        // cell loops below to at most a few cells per axis.
        if (!Double.isFinite(bb.minX) || !Double.isFinite(bb.minY)
                || !Double.isFinite(bb.minZ) || !Double.isFinite(bb.maxX)
                || !Double.isFinite(bb.maxY) || !Double.isFinite(bb.maxZ)
                || bb.maxX <= bb.minX || bb.maxY <= bb.minY || bb.maxZ <= bb.minZ
                || bb.maxX - bb.minX > 2.0D || bb.maxZ - bb.minZ > 2.0D
                || bb.maxY - bb.minY > 3.0D) {
            return false;
        }
        AABB sweep = bb.minmax(bb.move(dx, target.getY() - y, dz));
        // One block of room above and below the sweep must lie inside build height, so the floor
        // row under target Y and the cells checked here stay in the world.
        if (sweep.minY - 1.0D < server.getMinBuildHeight()
                || sweep.maxY + 1.0D >= server.getMaxBuildHeight()
                || !server.getWorldBorder().isWithinBounds(sweep)) {
            return false;
        }
        // Every chunk under the sweep, plus a one-block margin, must already be loaded.
        int patternStartX = Mth.floor(sweep.minX - 1.0D) >> 4;
        int patternEndX = Mth.floor(sweep.maxX + 1.0D) >> 4;
        int patternStartZ = Mth.floor(sweep.minZ - 1.0D) >> 4;
        int patternEndZ = Mth.floor(sweep.maxZ + 1.0D) >> 4;
        for (int cx = patternStartX; cx <= patternEndX; cx++) {
            for (int cz = patternStartZ; cz <= patternEndZ; cz++) {
                if (server.getChunkSource().getChunkNow(cx, cz) == null) {
                    return false;
                }
            }
        }
        int startX = net.minecraft.util.Mth.floor(sweep.minX + 1.0E-7D);
        int endX = net.minecraft.util.Mth.floor(sweep.maxX - 1.0E-7D);
        int startZ = net.minecraft.util.Mth.floor(sweep.minZ + 1.0E-7D);
        int endZ = net.minecraft.util.Mth.floor(sweep.maxZ - 1.0E-7D);
        int startY = net.minecraft.util.Mth.floor(sweep.minY + 1.0E-7D);
        int endY = net.minecraft.util.Mth.floor(sweep.maxY - 1.0E-7D);
        // Each chunk the sweep touches must either have no owner or be owned by this owner, and
        // the owner's lease must also allow block changes.
        for (int cx = startX >> 4; cx <= endX >> 4; cx++) {
            for (int cz = startZ >> 4; cz <= endZ >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                UUID chunkOwner = ChunkOwnership.getChunkOwner(chunk);
                if ((chunkOwner != null && !chunkOwner.equals(owner))
                        || !ChunkLeaseManager.canModifyBlocks(chunk.toLong(), owner)) {
                    return false;
                }
            }
        }
        for (int bx = startX; bx <= endX; bx++) {
            for (int bz = startZ; bz <= endZ; bz++) {
                BlockPos floor = new BlockPos(bx, target.getY() - 1, bz);
                BlockState support = server.getBlockState(floor);
                // Every floor block under the sweep must be a sturdy top face with no fluid, no
                // block entity and no heat hazard.
                if (!support.getFluidState().isEmpty()
                        || !support.isFaceSturdy(server, floor, Direction.UP)
                        || server.getBlockEntity(floor) != null
                        || support.is(Blocks.MAGMA_BLOCK)
                        || support.is(Blocks.CAMPFIRE) || support.is(Blocks.SOUL_CAMPFIRE)) {
                    return false;
                }
                for (int by = startY; by <= endY; by++) {
                    BlockPos cell = new BlockPos(bx, by, bz);
                    BlockState state = server.getBlockState(cell);
                    // A ladder cell is passable only while it can survive where it stands.
                    boolean supportedLadder = state.is(Blocks.LADDER)
                            && state.canSurvive(server, cell);
                    if (!state.getFluidState().isEmpty()
                            || server.getBlockEntity(cell) != null) {
                        return false;
                    }
                    // Air, torches and ladders that can survive in place are the only passable
                    // contents; anything else blocks the step, with the reason split into the
                    // target cell versus a corner cell.
                    if (!state.isAir() && !state.is(Blocks.TORCH)
                            && !state.is(Blocks.WALL_TORCH) && !supportedLadder) {
                        localMineStepRejection = bx == target.getX() && bz == target.getZ()
                                ? "target-blocked" : "sweep-corner";
                        return false;
                    }
                }
            }
        }
        // The block-shape collision check comes after the per-cell checks; the body-sweep reason
        // it sets is one of the cases the caller may fall back from.
        if (!server.noCollision(entity, sweep)) {
            localMineStepRejection = "body-sweep";
            return false;
        }
        if (!server.getEntityCollisions(entity, sweep).isEmpty()) {
            localMineStepRejection = "entity-sweep";
            return false;
        }
        localMineStepRejection = "none";
        return true;
    }
    
    /** 最大航点偏差 */
    private static final int MAX_WAYPOINT_DEVIATION = 40;
    
    /** 目标点失败后的短冷却，避免在同一不可达坐标上每 tick 重算路径 */
    private static final int FAILED_PLAN_BACKOFF_TICKS = 40;

    /** 导航状态枚举 */
    public enum NavigationState {
        IDLE,               // 空闲
        NAVIGATING,         // 正常导航中
        EXITING_BUILDING,   // 寻找建筑出口中
        ENTERING_BUILDING,  // 导航到建筑内部
        CLIMBING_STAIRS,    // 攀爬楼梯
        DESCENDING_STAIRS,  // 下楼梯
        CLIMBING_LADDER,    // 攀爬梯子
        BUILDING_BRIDGE,    // 搭建桥梁
        ARRIVED,            // 已到达
        FAILED              // 失败
    }
    
    /** 当前路由类型（用于缓存） */
    private RouteCacheManager.RouteType currentRouteType = null;
    
    /** 路由起点 */
    private BlockPos routeStartPos = null;

    /** 上一次失败的规划目标 */
    private BlockPos lastFailedPlanTarget = null;

    /** 上一次失败的规划时间 */
    private long lastFailedPlanTick = Long.MIN_VALUE;

    /** 当前导航移动速度 */
    private double activeSpeed = 1.0D;

    public boolean navigateTo(BlockPos target, double speed) {
        if (target == null) {
            LOGGER.warn("Cannot navigate to null target");
            return false;
        }
        // Asking again for the target already being navigated is a no-op success, so the running
        // path is not replanned.
        if (currentTarget != null && currentTarget.equals(target) && isNavigating()) {
            return true;
        }
        // 同一目标刚规划失败：冷却期内不再重算
        if (state == NavigationState.FAILED && target.equals(lastFailedPlanTarget)
                && level.getGameTime() - lastFailedPlanTick < FAILED_PLAN_BACKOFF_TICKS) {
            return false;
        }
        BlockPos start = entity.blockPosition();
        // Being within one block of the target counts as arrival, and no path is built.
        if (start.closerThan(target, 1.0D)) {
            state = NavigationState.ARRIVED;
            return true;
        }
        if (tryNavigateAdjacentRentalStep(start, target, speed)) {
            return true;
        }
        boolean entityInBuilding = isInsideBuilding(start);
        if (entityInBuilding) {
            boolean targetInSameBuilding = isInsideBuilding(target) && areSameBuilding(start, target);
            if (targetInSameBuilding) {
                LOGGER.debug("{} both start and target inside same building - using room navigation", getEntityName());
                return navigateWithinBuilding(start, target);
            }
            LOGGER.debug("{} detected inside building, target outside - using exit navigation", getEntityName());
            return navigateOutOfBuildingTo(target);
        }
        // Entry navigation is used only when within 15 blocks of a target inside a building.
        double distToTarget = Math.sqrt(start.distSqr(target));
        if (distToTarget <= 15.0D) {
            boolean targetInBuilding = isInsideBuilding(target);
            if (targetInBuilding) {
                LOGGER.debug("{} close to target and target inside building - using entry navigation", getEntityName());
                return navigateIntoBuildingTo(target);
            }
        }
        reset();
        activeSpeed = sanitizeNavigationSpeed(speed);
        currentTarget = target;
        currentRouteType = RouteCacheManager.RouteType.CUSTOM;
        routeStartPos = start;
        LOGGER.debug("{} starting smart navigation from {} to {}", getEntityName(), start, target);
        List<BlockPos> path = calculateSmartPath(start, target);
        // 高度差较大时不使用直线备用路径
        boolean verticalRouteRequired = Math.abs((long) target.getY() - start.getY()) >= 2L;
        boolean usedDirectFallback = path == null || path.isEmpty();
        if (usedDirectFallback && !verticalRouteRequired) {
            path = calculateDirectPath(start, target);
        }
        if (path != null && !path.isEmpty()) {
            path = validateAndFilterPath(path, start);
            // If the planned path is filtered down to nothing, the direct path is tried once, but
            // only when it was not already the path that was just filtered.
            if (path.isEmpty() && !usedDirectFallback && !verticalRouteRequired) {
                path = validateAndFilterPath(calculateDirectPath(start, target), start);
            }
            // The entity's own cell is removed from the front of the path; a path that then holds
            // nothing counts as a failed plan.
            path = withoutLeadingOwnCell(path);
            if (path.isEmpty()) {
                logRejectedRoute(start, target);
                state = NavigationState.FAILED;
                recordFailedPlan(target);
                return false;
            }
            currentPath = new ArrayList<>(path);
            currentPathIndex = 0;
            state = NavigationState.NAVIGATING;
            // Clearing the last processed tick lets the new route be processed on the current
            // tick.
            lastProcessedGameTick = Long.MIN_VALUE;
            stuckTicks = 0;
            noProgressTicks = 0;
            lastDistanceToTarget = Double.MAX_VALUE;
            lastDistanceToWaypoint = Double.MAX_VALUE;
            lastProgressPathIndex = 0;
            startMovingToWaypoint(activeSpeed);
            LOGGER.debug("{} calculated path with {} waypoints", getEntityName(), path.size());
            return true;
        }
        lastRouteRejection = "no_bounded_route";
        logRejectedRoute(start, target);
        state = NavigationState.FAILED;
        recordFailedPlan(target);
        return false;
    }

    private void logRejectedRoute(BlockPos start, BlockPos target) {
        long now = level.getGameTime();
        if (now - lastRouteRejectionLogTick >= 100L) {
            lastRouteRejectionLogTick = now;
            LOGGER.warn("{} route rejected from {} to {}: {}",
                    getEntityName(), start, target, lastRouteRejection);
        }
    }

    /**
     * 租用市民站在地面上、目标是水平相邻且高度差不超过一格的安全格时，直接走一步。
     */
    private boolean tryNavigateAdjacentRentalStep(BlockPos start, BlockPos target, double speed) {
        // The shortcut covers only a grounded rental citizen on a plain walking step: one block of
        // Manhattan distance horizontally, at most one block up or down, and not onto or off a
        // ladder.
        if (!(entity instanceof RentalCitizenEntity) || start == null || target == null
                || !start.equals(entity.blockPosition()) || constructionStand != null || localMineFloorRoute
                || !entity.onGround() || entity.isInLiquid() || entity.isPassenger() || entity.isNoGravity()
                || entity.onClimbable() || context != null && context.isClimbingLadder()
                || !Double.isFinite(speed) || speed <= 0.0D
                || Math.abs((long) start.getX() - target.getX()) + Math.abs((long) start.getZ() - target.getZ()) != 1L
                || Math.abs((long) start.getY() - target.getY()) > 1L || !isSafeDirectBodyEntry(target)
                || isLadder(start) || isLadder(target)) {
            return false;
        }
        reset();
        lastPlanningStage = "rental-adjacent-step";
        return startPathExecution(List.of(target), speed, target);
    }

}
