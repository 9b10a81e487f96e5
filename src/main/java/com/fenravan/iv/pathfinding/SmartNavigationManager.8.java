package com.fenravan.iv.pathfinding;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.pathfinding.terrain.TerrainBridgeBuilder;
import com.fenravan.iv.pathfinding.terrain.TerrainGapAnalyzer;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);

    private final PathfinderMob entity;
    private final Level level;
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

    private BlockPos lastPosition = null;

    private long lastUnsafeDirectFootingLogTick = Long.MIN_VALUE;

    private final MoveClaimLog moveClaims = new MoveClaimLog();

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

    private TerrainBridgeBuilder terrainBridgeBuilder = null;
    private long lastTerrainBridgeAttemptTick = -200L;
    private BlockPos lastTerrainBridgeTarget = null;
    private long bridgeRouteGeneration;
    private UnsupportedFootingRecovery unsupportedFootingRecovery;
    private BridgeRecoveryBinding terrainBridgeBinding;

    private record BridgeRecoveryBinding(UUID owner, Object workState, long generation, BlockPos goal) {}

    private record UnsupportedFootingRecovery(BridgeRecoveryBinding binding, BlockPos waypoint, BlockPos bank,
            long lastTick, int observations) {}

    private boolean claimMove(String gate, BlockPos target, boolean granted, String why) {
        // A null target records nothing and just passes the verdict through.
        if (target == null) return granted;
        MoveClaimLog.Contradiction found = moveClaims.claim(
                level.getGameTime(), System.nanoTime(), gate, target.asLong(), granted,
                why == null ? "unnamed" : why);
        // A contradiction means another gate gave the opposite verdict for the same block; it is
        // logged but the verdict is still returned.
        if (found != null) reportContradiction(target, found);
        return granted;
    }

    private void reportContradiction(BlockPos target, MoveClaimLog.Contradiction found) {
        LOGGER.warn("[Navigation] contradiction entity={} target={} granted={} why={} denied={} why={} body=({}, {}, {})",
                getEntityName(), target,
                found.granted().gate(), found.granted().why(),
                found.denied().gate(), found.denied().why(),
                entity.getX(), entity.getY(), entity.getZ());
    }

    /** A ladder rung within 1.5 blocks horizontally may be mounted directly. */
    private boolean isLadderMountEntry(BlockPos target, double dx, double dz) {
        if (target == null) return false;
        // Compared squared to avoid a square root.
        if (dx * dx + dz * dz > 1.5d * 1.5d) return false;
        return isLadder(target) && claimMove("ladder-mount", target, true, "target is a rung");
    }

    private boolean isSafeOrdinaryDrop(ServerLevel server, BlockPos target) {
        BlockPos from = entity.blockPosition();
        if (!SafeDropPolicy.isDrop(from.getY(), target.getY())) return false;
        if (!SafeDropPolicy.withinDropLimit(from.getY(), target.getY())) return false;
        if (!server.isLoaded(from) || !server.isLoaded(target)) return false;
        boolean ladder = server.getBlockState(from).getBlock() instanceof LadderBlock
                || server.getBlockState(target).getBlock() instanceof LadderBlock;
        boolean clearFallShapes = true;
        // Only the cells strictly between the starting level and the landing are checked for
        // collision shapes.
        for (int y = from.getY() - 1; y > target.getY(); y--) {
            BlockPos pos = new BlockPos(target.getX(), y, target.getZ());
            if (!server.isLoaded(pos)) return false;
            if (!server.getBlockState(pos).getCollisionShape(server, pos).isEmpty()) {
                clearFallShapes = false;
                break;
            }
        }
        BlockPos edge = new BlockPos(target.getX(), from.getY(), target.getZ());
        if (!server.isLoaded(edge)) return false;
        boolean unobstructedEdge = server.getBlockState(edge)
                .getCollisionShape(server, edge).isEmpty();
        BlockPos support = target.below();
        if (!server.isLoaded(support)) return false;
        BlockState landing = server.getBlockState(target);
        boolean water = landing.getFluidState().is(FluidTags.WATER);
        boolean solidLand = server.getBlockState(support).isFaceSturdy(server, support,
                Direction.UP);
        boolean safe = SafeDropPolicy.isSafeDrop(from.getY(), target.getY(), ladder,
                clearFallShapes, unobstructedEdge, water, solidLand);
        return safe && claimMove("safe-drop", target, true,
                "drop " + SafeDropPolicy.dropHeight(from.getY(), target.getY())
                        + " within SafeDropPolicy");
    }

    /** Same-level step off a ledge onto a landing up to three blocks below the target. */
    private boolean isSafeOrdinaryLedgeStep(ServerLevel server, BlockPos target) {
        BlockPos from = entity.blockPosition();
        if (target.getY() != from.getY()) return false;
        // Casting to long keeps the subtraction from overflowing at extreme coordinates.
        if (Math.abs((long) target.getX() - from.getX()) > 1L || Math.abs((long) target.getZ() - from.getZ()) > 1L) return false;
        if (!server.isLoaded(from) || !server.isLoaded(target)) return false;
        boolean ladder = isLadder(from) || isLadder(target);
        if (ladder) return false;
        if (!server.getBlockState(target).getCollisionShape(server, target).isEmpty()) return false;
        // A direct floor step is a normal move when the same-level cell itself supports the body.
        BlockPos support = target.below();
        if (!server.isLoaded(support)) return false;
        // A sturdy floor under the target makes this an ordinary step, not a ledge step, so it is
        // not handled here.
        if (server.getBlockState(support).isFaceSturdy(server, support,
                Direction.UP)) return false;
        // Scans at most three levels down; the first water or sturdy floor found decides.
        for (int y = target.getY() - 1; y >= target.getY() - 3; y--) {
            BlockPos foot = new BlockPos(target.getX(), y, target.getZ());
            BlockPos floor = foot.below();
            if (!server.isLoaded(foot) || !server.isLoaded(floor)) return false;
            BlockState landing = server.getBlockState(foot);
            if (landing.getFluidState().is(FluidTags.WATER)) {
                return SafeDropPolicy.isSafeDrop(target.getY(), y, false, true, true, true, false)
                        && claimMove("ledge-step", target, true,
                                "water landing " + y);
            }
            // A solid block above the landing blocks the fall.
            if (!landing.getCollisionShape(server, foot).isEmpty()) return false;
            if (server.getBlockState(floor).isFaceSturdy(server, floor, Direction.UP)) {
                return SafeDropPolicy.isSafeDrop(target.getY(), y, false, true, true, false, true)
                        && claimMove("ledge-step", target, true, "lands on " + y);
            }
        }
        return false;
    }

    /** True when floor or water supports the body along the whole straight move to the target. */
    private boolean hasSafeOrdinaryDirectFooting(ServerLevel server, BlockPos target,
                                                 double targetFeetY, AABB startBox) {
        double dx = target.getX() + 0.5D - entity.getX();
        double dz = target.getZ() + 0.5D - entity.getZ();
        double lowFeet = Math.min(startBox.minY, targetFeetY);
        double highFeet = Math.max(startBox.minY, targetFeetY);
        int minX = Mth.floor(Math.min(startBox.minX, startBox.minX + dx));
        // Subtracting 1e-7 keeps a box edge lying exactly on a block boundary from pulling in the
        // next block column.
        int maxX = Mth.floor(Math.max(startBox.maxX, startBox.maxX + dx) - 1.0E-7D);
        int minZ = Mth.floor(Math.min(startBox.minZ, startBox.minZ + dz));
        int maxZ = Mth.floor(Math.max(startBox.maxZ, startBox.maxZ + dz) - 1.0E-7D);
        // One level below the lowest feet is included so the floor blocks under the body are
        // scanned.
        int minY = Mth.floor(lowFeet - 1.0D);
        int maxY = Mth.floor(highFeet);
        boolean lifted = !entity.onGround();
        // While airborne, the scan reaches 2.25 below the feet so floor under a falling body is
        // still found.
        if (lifted) minY = Math.min(minY, Mth.floor(startBox.minY - 2.25D));
        if (minY < server.getMinBuildHeight() || maxY >= server.getMaxBuildHeight()) return false;
        // Bound the number of block reads before scanning.
        long probes = (long)(maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - minY + 1);
        if (probes > 256L) {
            return rejectUnsafeDirectFooting(target, "read-budget", 0.0D);
        }
        List<double[]> support = new ArrayList<>();
        int boxes = 0;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) for (int y = minY; y <= maxY; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = server.getBlockState(pos);
            FluidState fluid = state.getFluidState();
            // Water whose surface reaches within 0.125 of the feet range counts as support for
            // that stretch of the move.
            if (fluid.is(FluidTags.WATER) && y <= highFeet + 0.125D
                    && y + fluid.getHeight(server, pos) >= lowFeet - 0.125D) {
                double[] liquid = directFootingInterval(
                        new AABB(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D), startBox, dx, dz);
                if (liquid != null) support.add(liquid);
                continue;
            }
            // Other fluids and ladders never count as floor.
            if (!fluid.isEmpty() || state.getBlock() instanceof LadderBlock) continue;
            for (AABB localBox : state.getCollisionShape(server, pos).toAabbs()) {
                if (++boxes > 256) {
                    return rejectUnsafeDirectFooting(target, "shape-budget", 0.0D);
                }
                double surface = y + localBox.maxY;
                AABB worldBox = localBox.move(x, y, z);
                boolean ground = lifted && surface >= startBox.minY - 1.25D
                        && worldBox.maxX > startBox.minX + 1.0E-7D && worldBox.minX < startBox.maxX - 1.0E-7D
                        && worldBox.maxZ > startBox.minZ + 1.0E-7D && worldBox.minZ < startBox.maxZ - 1.0E-7D;
                if (!ground && surface < lowFeet - 0.125D
                        || surface > highFeet + 0.125D
                        || localBox.maxY <= localBox.minY) continue;
                double[] shapeInterval = directFootingInterval(worldBox, startBox, dx, dz);
                if (shapeInterval != null) support.add(shapeInterval);
            }
        }
        // Intervals are fractions of the move from 0 to 1; sorted by start, any gap larger than
        // 1e-9 between covered ground and the next interval means part of the path has no floor
        // under it.
        support.sort(Comparator.comparingDouble(interval -> interval[0]));
        double covered = 0.0D;
        for (double[] interval : support) {
            if (interval[0] > covered + 1.0E-9D) {
                return rejectUnsafeDirectFooting(target, "unsupported-gap", covered);
            }
            covered = Math.max(covered, interval[1]);
            // Full coverage from 0 to 1 is the only way this sweep accepts a move.
            if (covered >= 1.0D) return true;
        }
        return rejectUnsafeDirectFooting(target, "unsupported-landing", covered);
    }

    /** Fraction range of the move during which the body overlaps the floor box horizontally, or null. */
    private static double[] directFootingInterval(AABB floor, AABB start,
                                                  double dx, double dz) {
        // Shrink by a small margin so merely touching faces do not count as overlap.
        double lowX = floor.minX - start.maxX + 1.0E-7D;
        double highX = floor.maxX - start.minX - 1.0E-7D;
        double lowZ = floor.minZ - start.maxZ + 1.0E-7D;
        double highZ = floor.maxZ - start.minZ - 1.0E-7D;
        double low = 0.0D;
        double high = 1.0D;
        // With no motion on this axis the overlap is either constant for the whole move or never
        // happens.
        if (Math.abs(dx) < 1.0E-12D) {
            if (lowX > 0.0D || highX < 0.0D) return null;
        } else {
            // Solving lowX <= t*dx <= highX for t; with dx = 2 and an overlap window of -0.3 to
            // 0.9, the body overlaps for t in 0 to 0.45 after clamping.
            double a = lowX / dx;
            double b = highX / dx;
            low = Math.max(low, Math.min(a, b));
            high = Math.min(high, Math.max(a, b));
        }
        if (Math.abs(dz) < 1.0E-12D) {
            if (lowZ > 0.0D || highZ < 0.0D) return null;
        } else {
            double a = lowZ / dz;
            double b = highZ / dz;
            low = Math.max(low, Math.min(a, b));
            high = Math.min(high, Math.max(a, b));
        }
        return low <= high ? new double[]{low, high} : null;
    }

    /** Records a refused direct move and logs it at most once per 100 ticks. */
    private boolean rejectUnsafeDirectFooting(BlockPos target, String reason, double covered) {
        recordUnsupportedDirectFooting(target, reason, covered);
        claimMove("direct-floor-sweep", target, false, reason
                + " covered=" + String.format(Locale.ROOT, "%.4f", covered));
        long tick = level.getGameTime();
        if (logIntervalElapsed(tick, lastUnsafeDirectFootingLogTick,
                100)) {
            lastUnsafeDirectFootingLogTick = tick;
            // Clamped so a stale index cannot make subList throw.
            int first = Math.max(0, Math.min(currentPathIndex, currentPath.size()));
            int end = Math.min(currentPath.size(), first + 4);
            LOGGER.warn("[Navigation] unsafe direct footing entity={} stage=direct-floor-sweep "
                            + "reason={} previous={} body={}/{}/{} entry={} supportedFraction={} "
                            + "nextWaypoints={} {}",
                    getEntityName(), reason, lastPosition, entity.getX(), entity.getY(),
                    entity.getZ(), target, covered, currentPath.subList(first, end), getDiagnosticSummary());
        }
        return false;
    }

    /** Counts repeated unsupported-footing refusals at the same bank and waypoint, up to two. */
    private void recordUnsupportedDirectFooting(BlockPos waypoint, String reason, double covered) {
        // Only gap or landing refusals with some real support covered, while navigating, are worth
        // treating as a bridgeable gap.
        if (!("unsupported-gap".equals(reason) || "unsupported-landing".equals(reason))
                || covered <= 0.0D || waypoint == null || state != NavigationState.NAVIGATING) return;
        BridgeRecoveryBinding binding = captureBridgeRecoveryBinding();
        if (binding == null) return;
        long now = level.getGameTime();
        UnsupportedFootingRecovery old = unsupportedFootingRecovery;
        // Evidence only accumulates for the same binding, waypoint and standing block within 100
        // ticks; anything else restarts the count at one.
        boolean same = old != null && old.binding().equals(binding)
                && old.waypoint().equals(waypoint) && old.bank().equals(entity.blockPosition())
                && now >= old.lastTick() && now - old.lastTick() <= 100L;
        // The count rises at most once per tick and is capped at two, which is the threshold
        // recovery waits for.
        int observations = same
                ? Math.min(2,
                        old.observations() + (now > old.lastTick() ? 1 : 0))
                : 1;
        unsupportedFootingRecovery = new UnsupportedFootingRecovery(binding,
                waypoint.immutable(), entity.blockPosition().immutable(), now, observations);
    }

    private BridgeRecoveryBinding captureBridgeRecoveryBinding() {
        // A binding exists only on the server thread for a live rental citizen with an owner
        // present in the same level, days left, not following, and not riding, floating or on a
        // ladder.
        if (!(level instanceof ServerLevel && ((ServerLevel) level).getServer().isSameThread())
                || !(entity instanceof RentalCitizenEntity rental) || !entity.isAlive()
                || entity.isRemoved() || entity.level() != level || rental.getOwnerUUID() == null
                || rental.getRentalDaysLeft() <= 0 || rental.isFollowing() || entity.isNoGravity()
                || entity.isPassenger() || (context != null && context.isClimbingLadder())) return null;
        if (currentTarget == null) return null;
        Player owner = level.getPlayerByUUID(rental.getOwnerUUID());
        if (owner == null || !owner.isAlive() || owner.level() != level) return null;
        RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(rental);
        if (manager == null || manager.hasPendingOrderChange() || manager.ownsDirectMovement()) {
            return null;
        }
        RentalCitizenBuildManager.BuildState work = manager.getState();
        // Idle, completed and awaiting states have no active work to bridge for.
        if (work == RentalCitizenBuildManager.BuildState.IDLE
                || work == RentalCitizenBuildManager.BuildState.COMPLETED
                || work.name().startsWith("AWAITING")) return null;
        return new BridgeRecoveryBinding(rental.getOwnerUUID(), work,
                bridgeRouteGeneration, currentTarget.immutable());
    }

    private boolean tryRecoverUnsupportedFooting() {
        UnsupportedFootingRecovery evidence = unsupportedFootingRecovery;
        if (evidence == null) return false;
        long now = level.getGameTime();
        // Stale evidence from another task, another block or older than 100 ticks is discarded
        // rather than acted on.
        if (!evidence.binding().equals(captureBridgeRecoveryBinding()) || now < evidence.lastTick()
                || now - evidence.lastTick() > 100L
                || !evidence.bank().equals(entity.blockPosition())) {
            unsupportedFootingRecovery = null;
            return false;
        }
        // Two refusals on separate ticks are required, and attempts stay at least 200 ticks apart;
        // the >= check keeps a future stored tick from blocking forever.
        if (evidence.observations() < 2 || now <= evidence.lastTick()
                || (now >= lastTerrainBridgeAttemptTick && now - lastTerrainBridgeAttemptTick < 200)) {
            return false;
        }
        BlockPos target = currentPathIndex >= 0 && currentPathIndex < currentPath.size()
                ? currentPath.get(currentPathIndex) : currentTarget;
        unsupportedFootingRecovery = null;
        if (!evidence.waypoint().equals(target)) {
            return false;
        }
        // Re-run the entry check; a repeated refusal records fresh evidence.
        isSafeDirectBodyEntry(target);
        UnsupportedFootingRecovery fresh = unsupportedFootingRecovery;
        unsupportedFootingRecovery = null;
        // The bridge starts only when the fresh refusal belongs to the same binding as the older
        // evidence.
        return fresh != null && fresh.binding().equals(evidence.binding())
                && tryStartTerrainBridge(target, evidence.binding());
    }

    private boolean tryStartTerrainBridge(BlockPos toward, BridgeRecoveryBinding binding) {
        // A bridge is planned only from solid ground, outside liquid and off climbables, with no
        // bridge already running.
        if (binding == null || !binding.equals(captureBridgeRecoveryBinding())
                || !(level instanceof ServerLevel server)
                || terrainBridgeBuilder != null || !entity.onGround()
                || entity.isInLiquid() || entity.onClimbable()) {
            return false;
        }
        long now = level.getGameTime();
        if (now >= lastTerrainBridgeAttemptTick && now - lastTerrainBridgeAttemptTick < 200) {
            return false;
        }
        // The attempt tick is set before any later failure so a failed plan still waits 200 ticks.
        lastTerrainBridgeAttemptTick = now;
        lastTerrainBridgeTarget = currentTarget.immutable();
        boolean safeFooting = isSafeDirectBodyEntry(entity.blockPosition())
                && hasSafeOrdinaryDirectFooting(server, entity.blockPosition(),
                        waypointFeetY(entity.blockPosition()), entity.getBoundingBox());
        unsupportedFootingRecovery = null;
        if (!safeFooting) {
            return false;
        }
        if (!isTerrainBridgeProbeLoaded(server, entity.blockPosition(), toward)) {
            return false;
        }
        TerrainGapAnalyzer.GapAnalysis gap = TerrainGapAnalyzer.analyze(
                level, entity.blockPosition(), toward);
        // Analysis may take time; the binding is checked again so a changed task or owner cancels
        // the plan.
        if (gap == null || !binding.equals(captureBridgeRecoveryBinding())) {
            return false;
        }
        TerrainBridgeBuilder planned = TerrainBridgeBuilder.plan(server, entity, gap);
        if (planned == null) {
            return false;
        }
        // A plan made for a binding that became stale is rolled back so no placed blocks are left
        // behind.
        if (!binding.equals(captureBridgeRecoveryBinding())) {
            planned.abortAndRollback(server);
            return false;
        }
        terrainBridgeBuilder = planned;
        terrainBridgeBinding = binding;
        // Any pending or deferred Theta* path is dropped so it cannot override the bridge route.
        thetaStarPathfinder.cancel();
        pendingThetaPath = null;
        thetaPathRequested = false;
        deferredThetaFrom = null;
        deferredThetaTo = null;
        deferredThetaDelayTicks = 0;
        invalidateDirectMoveIntent();
        state = NavigationState.BUILDING_BRIDGE;
        LOGGER.debug("{} building {}-wide terrain bridge, span {} toward {}",
                getEntityName(), planned.getWidth(), gap.length(), gap.direction());
        return true;
    }

    /** True when every chunk around the probe lanes toward the target is loaded. */
    private boolean isTerrainBridgeProbeLoaded(ServerLevel server, BlockPos from, BlockPos toward) {
        if (toward == null) return false;
        int dx = toward.getX() - from.getX(), dz = toward.getZ() - from.getZ();
        if (dx == 0 && dz == 0) return false;
        boolean xAxis = Math.abs(dx) >= Math.abs(dz);
        int major = Math.max(Math.abs(dx), Math.abs(dz));
        int minor = Math.min(Math.abs(dx), Math.abs(dz));
        // Diagonal targets with a minor offset of at least 3 and at least a third of the major
        // offset probe both axes; otherwise only the dominant axis.
        int axes = minor >= 3 && minor * 3 >= major ? 2 : 1;
        // Each lane reaches 34 blocks, plus a 3-block margin each side, rounded to 16-block chunks
        // by the shift.
        int depth = 34;
        for (int axis = 0; axis < axes; axis++) {
            boolean singleAxis = axis == 0 ? xAxis : !xAxis;
            int toX = from.getX() + (singleAxis ? Integer.signum(dx) * depth : 0);
            int toZ = from.getZ() + (singleAxis ? 0 : Integer.signum(dz) * depth);
            for (int x = (Math.min(from.getX(), toX) - 3) >> 4;
                    x <= (Math.max(from.getX(), toX) + 3) >> 4; x++)
            for (int z = (Math.min(from.getZ(), toZ) - 3) >> 4;
                    z <= (Math.max(from.getZ(), toZ) + 3) >> 4; z++) {
                // getChunkNow does not load chunks, so an unloaded chunk stops the bridge instead
                // of forcing a load.
                if (server.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    private boolean terrainBridgeOwnerCurrent() {
        // When the owning task changed, the bridge is rolled back and navigation fails rather than
        // keep building for stale work.
        if (terrainBridgeBinding == null || !terrainBridgeBinding.equals(captureBridgeRecoveryBinding())) {
            if (terrainBridgeBuilder != null && level instanceof ServerLevel server) {
                terrainBridgeBuilder.abortAndRollback(server);
            }
            terrainBridgeBuilder = null;
            terrainBridgeBinding = null;
            unsupportedFootingRecovery = null;
            state = NavigationState.FAILED;
            return false;
        }
        return true;
    }

    private void resetTerrainBridgeRecovery() {
        // Bumping the generation makes every previously captured binding unequal, so old evidence
        // and bridges lapse.
        bridgeRouteGeneration++;
        unsupportedFootingRecovery = null;
        terrainBridgeBinding = null;
    }

    /** True if the position and the block above it are loaded and passable. */
    private boolean isWalkablePosition(BlockPos pos) {
        if (pos == null) return false;
        if (!level.isLoaded(pos)) return false;

        BlockPos footPos = pos;
        BlockPos headPos = pos.above();

        BlockState footState = level.getBlockState(footPos);
        BlockState headState = level.getBlockState(headPos);

        boolean footPassable = isPassable(footState, footPos);
        boolean headPassable = isPassable(headState, headPos);

        if (!footPassable || !headPassable) return false;

        return true;
    }

    private boolean isStuckHandlingDisabled() {
        // Stuck handling is off only during these morning routine states of a worker.
        if (entity instanceof BaseWorkerEntity worker) {
            VillagerStateManager sm = worker.getStateManager();
            if (sm != null) {
                VillagerStateManager.VillagerDailyState state = sm.getState();
                return state == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE
                        || state == VillagerStateManager.VillagerDailyState.BREAKFAST
                        || state == VillagerStateManager.VillagerDailyState.WAKING_UP;
            }
        }
        return false;
    }

}
