/*
 * Has a miner entity drive its assigned drill vehicle back and forth across a player-chosen box,
 * going lane by lane. tryAssign links one drill and trySetArea fixes the two corners; both need an
 * authorized player and a miner with no shaft or mine block. Each tick() call finds the drill,
 * walks the miner to it, boards it and points it at the next waypoint. Counters and backoffs stop
 * a missing drill, a blocked walk or a stalled pass from holding the miner for good. The drill
 * identity, corners, start corner, waypoint index and completion flag persist through save/load.
 * The transient counters are reset on load.
 */
package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class MinerDrillWorkController {

    /**
     * Sizes count blocks inclusively on each axis. The volume cap is tighter than the spans:
     * 128×16×128 is exactly 262,144 and passes, while 128×17×128 fails.
     */
    public static final int MAX_HORIZONTAL_SPAN = 128;
    public static final int MAX_VERTICAL_SPAN = 64;
    public static final long MAX_VOLUME = 262_144L;

    /**
     * Distance along the shorter horizontal axis between two adjacent drilling lanes.
     */
    private static final int LANE_SPACING = 4;
    /**
     * The halo pads the route box on every side to give the reported work area. isValidArea also
     * requires the padded box to lie inside the world and the border.
     */
    private static final int WORK_HALO_HORIZONTAL = 10;
    private static final int WORK_HALO_BELOW = 1;
    private static final int WORK_HALO_ABOVE = 6;
    /**
     * Counted in tick() calls. In a loaded chunk, that many calls without finding the drill drop
     * the assignment.
     */
    private static final int UNRESOLVED_ENTITY_TIMEOUT = 200;
    /**
     * Bound how long Miner waits for a drilling pass to make visible progress.
     * The vehicle is backed off and retried rather than becoming permanently
     * occupied by one bad route or terrain obstruction.
     */
    private static final int STUCK_TIMEOUT = 600;
    /**
     * Number of tick() calls the vehicle stays paused after a stall before it tries the pass
     * again.
     */
    private static final int STUCK_RETRY_BACKOFF = 100;
    /**
     * Largest chunk rectangle that hasLoadedApproachCorridor will check. A larger gap between
     * miner and drill is never walked.
     */
    private static final int MAX_APPROACH_CHUNKS = 100;
    /**
     * These three govern the walk to the drill, all counted in tick() calls: how often a path is
     * requested, how long the walk may make no progress, and the wait after a failure.
     */
    private static final int APPROACH_REPATH_INTERVAL = 20;
    private static final int APPROACH_STUCK_TIMEOUT = 200;
    private static final int APPROACH_FAILURE_BACKOFF = 100;
    /**
     * 36 is 6 squared, so the miner boards once it is within 6 blocks of the drill.
     */
    private static final double BOARD_DISTANCE_SQR = 36.0;
    /**
     * 12.25 is 3.5 squared, so a waypoint counts as reached within 3.5 blocks of its block centre.
     */
    private static final double WAYPOINT_DISTANCE_SQR = 12.25;

    private final MinerEntity miner;
    /**
     * A non-null value is what makes hasAssignment true and lets tick() take over the miner.
     */
    private @Nullable UUID drillUuid;
    /**
     * Dimension key of the drill. Entity lookups are only tried while the miner's level matches
     * it.
     */
    private @Nullable String drillDimensionId;
    /**
     * Updated whenever the drill is seen. Used to decide whether its chunk is loaded, and its Y is
     * the drilling height.
     */
    private @Nullable BlockPos lastKnownDrillPos;
    private @Nullable BlockPos cornerA;
    private @Nullable BlockPos cornerB;
    private @Nullable String areaDimensionId;
    /**
     * Bit 0 set means the route starts at max X, bit 1 set means it starts at max Z. Matches the
     * corner order in nearestCornerIndex.
     */
    private int startCorner;
    /**
     * Position in the sequence produced by waypoint(). Once it reaches waypointCount(), the pass
     * is complete.
     */
    private int waypointIndex;
    private boolean completed;
    /**
     * Calls spent unable to resolve the drill. Reset whenever the drill is found.
     */
    private int unresolvedTicks;
    /**
     * Calls in which the mounted drill moved less than 2 blocks from lastProgressPos.
     */
    private int stuckTicks;
    /**
     * While positive, each tick() decrements it and keeps the drill paused.
     */
    private int retryBackoffTicks;
    /**
     * Reference block for stall detection. Null forces a fresh baseline on the next check.
     */
    private @Nullable BlockPos lastProgressPos;

    /**
     * The drill block this controller last asked vanilla navigation to reach. Kept so that only
     * navigation this controller started is ever stopped.
     */
    private @Nullable BlockPos approachNavigationTarget;
    private @Nullable BlockPos lastApproachProgressPos;
    /**
     * Calls without the walking miner moving 2 blocks. nextApproachPathTick is the miner tickCount
     * before which no new path is requested.
     */
    private int approachNoProgressTicks;
    private int nextApproachPathTick;

    public MinerDrillWorkController(MinerEntity miner) {
        this.miner = miner;
    }

    public boolean hasAssignment() {
        return this.drillUuid != null;
    }

    /**
     * True only when both corners are set and were chosen in the dimension the miner is in now. An
     * area from another dimension is ignored until cleared.
     */
    public boolean hasWorkArea() {
        return this.cornerA != null
                && this.cornerB != null
                && this.miner.level() instanceof ServerLevel level
                && dimensionMatches(level, this.areaDimensionId);
    }

    public @Nullable UUID getDrillUuid() {
        return this.drillUuid;
    }

    /** The corner route expanded by the work halo around it. */
    public @Nullable BlockPos getAreaMin() {
        // With corners (0,64,0) and (20,70,5), this gives (-10,63,-10), and getAreaMax gives
        // (30,76,15).
        BlockPos route = this.routeMin();
        return route == null ? null : route.offset(-WORK_HALO_HORIZONTAL, -WORK_HALO_BELOW, -WORK_HALO_HORIZONTAL);
    }

    /**
     * Per-axis minimum of the two corners, or null when hasWorkArea is false. routeMax mirrors it
     * with maxima.
     */
    private @Nullable BlockPos routeMin() {
        if (!this.hasWorkArea()) {
            return null;
        }
        return new BlockPos(
                Math.min(this.cornerA.getX(), this.cornerB.getX()),
                Math.min(this.cornerA.getY(), this.cornerB.getY()),
                Math.min(this.cornerA.getZ(), this.cornerB.getZ()));
    }

    public @Nullable BlockPos getAreaMax() {
        BlockPos route = this.routeMax();
        return route == null ? null : route.offset(WORK_HALO_HORIZONTAL, WORK_HALO_ABOVE, WORK_HALO_HORIZONTAL);
    }

    private @Nullable BlockPos routeMax() {
        if (!this.hasWorkArea()) {
            return null;
        }
        return new BlockPos(
                Math.max(this.cornerA.getX(), this.cornerB.getX()),
                Math.max(this.cornerA.getY(), this.cornerB.getY()),
                Math.max(this.cornerA.getZ(), this.cornerB.getZ()));
    }

    /**
     * Needs the player within 64 blocks of the miner and within 96 of the drill, and the miner
     * within 128 of the drill. The player must be authorized for both the miner and the drill, and
     * the miner must not have a shaft or mine block.
     */
    public boolean tryAssign(ServerPlayer player, int vehicleId) {
        if (!(this.miner.level() instanceof ServerLevel level)
                || player.level() != level
                || !this.isAuthorized(player)
                || this.miner.getShaftId() != null
                || this.miner.getMineBlockPos() != null
                || player.distanceToSqr(this.miner) > 64.0 * 64.0) {
            return false;
        }
        Entity selected = level.getEntity(vehicleId);
        if (!(selected instanceof DrillVehicleEntity drill)
                || !drill.isAlive()
                || player.distanceToSqr(drill) > 96.0 * 96.0
                || this.miner.distanceToSqr(drill) > 128.0 * 128.0
                || !canManageVehicle(player, drill)) {
            return false;
        }

        // Picking the drill already assigned in this dimension acts as a toggle. It releases that
        // drill, clears everything and reports success.
        if (this.drillUuid != null && this.drillUuid.equals(drill.getUUID()) && dimensionMatches(level, this.drillDimensionId)) {
            this.clearInternal();
            return true;
        }

        // The old drill must be stopped and released before drillUuid is overwritten, because
        // releaseLoadedVehicle finds it through drillUuid.
        this.stopApproachNavigation();
        this.releaseLoadedVehicle();
        this.drillUuid = drill.getUUID();
        this.drillDimensionId = dimensionId(level);
        this.lastKnownDrillPos = drill.blockPosition().immutable();
        this.clearAreaState();
        this.waypointIndex = 0;
        this.completed = false;
        this.unresolvedTicks = 0;
        this.stuckTicks = 0;
        this.retryBackoffTicks = 0;
        this.lastProgressPos = null;
        this.resetApproachState();

        // A free drill, or one already held by this miner, uses assignMiner. A drill held by
        // another miner goes through replaceMinerAssignment.
        UUID assigned = drill.getAssignedMinerUuid();
        boolean accepted = assigned == null || assigned.equals(this.miner.getUUID())
                ? drill.assignMiner(this.miner.getUUID())
                : drill.replaceMinerAssignment(this.miner.getUUID());
        if (!accepted) {
            // A refused assignment clears only local state, because the drill never recorded this
            // miner.
            this.clearLocalState();
            return false;
        }
        this.miner.setWorkPhase(0);
        this.stopApproachNavigation();
        return true;
    }

    /**
     * Needs the drill loaded and still assigned to this miner, the corners inside the world and
     * border and within 128 blocks of the player, and the size caps met.
     */
    public boolean trySetArea(ServerPlayer player, BlockPos first, BlockPos second) {
        if (!(this.miner.level() instanceof ServerLevel level)
                || player.level() != level
                || !this.isAuthorized(player)
                || this.drillUuid == null
                || !dimensionMatches(level, this.drillDimensionId)
                || this.miner.getShaftId() != null
                || this.miner.getMineBlockPos() != null
                || !isValidArea(level, player, first, second)) {
            return false;
        }
        DrillVehicleEntity drill = this.resolveLoadedDrill(level);
        if (drill == null || !drill.isAssignedTo(this.miner.getUUID())) {
            return false;
        }
        this.cornerA = first.immutable();
        this.cornerB = second.immutable();
        this.areaDimensionId = dimensionId(level);
        // Comes after the corners and dimension are stored, because routeMin and routeMax return
        // null until hasWorkArea is true. The pass starts from the corner nearest the drill.
        this.startCorner = nearestCornerIndex(drill.position(), this.routeMin(), this.routeMax());
        this.waypointIndex = 0;
        this.completed = false;
        this.unresolvedTicks = 0;
        this.stuckTicks = 0;
        this.retryBackoffTicks = 0;
        this.lastProgressPos = null;
        // The drill stops until the next tick() gives it the first waypoint of the new route.
        drill.setDrillEnabled(false);
        drill.setTargetPos(null);
        return true;
    }

    /**
     * Only the permission and ownership check applies here. There are no distance or dimension
     * limits.
     */
    public boolean clear(ServerPlayer player) {
        if (!this.isAuthorized(player)) {
            return false;
        }
        this.clearInternal();
        return true;
    }

    /**
     * @return {@code true} when this controller owns the lifecycle tick and normal
     *         follow/extract/work BEHAVIOUR must be skipped.
     */
    public boolean tick() {
        // With no assignment, tick() lets the caller run its normal behaviour.
        if (this.drillUuid == null) {
            return false;
        }
        if (!(this.miner.level() instanceof ServerLevel level)) {
            return true;
        }
        // Dimension changed. If the miner is riding its own drill, the drill came along: the new
        // dimension is adopted and the old area dropped. Otherwise the miner idles and, after
        // UNRESOLVED_ENTITY_TIMEOUT calls, forgets the drill without contacting it.
        if (!dimensionMatches(level, this.drillDimensionId)) {
            this.stopApproachNavigation();
            if (this.miner.getVehicle() instanceof DrillVehicleEntity mounted && this.drillUuid.equals(mounted.getUUID())) {
                this.drillDimensionId = dimensionId(level);
                this.lastKnownDrillPos = mounted.blockPosition().immutable();
                this.clearAreaState();
                this.pauseVehicle(mounted, false);
            } else {
                this.miner.setWorkState(0);
                if (++this.unresolvedTicks >= UNRESOLVED_ENTITY_TIMEOUT) {
                    this.clearLocalState();
                }
            }
            return true;
        }
        // A shaft or mine block job takes over. The drill is released and false hands control back
        // to the caller.
        if (this.miner.getShaftId() != null || this.miner.getMineBlockPos() != null) {
            this.clearInternal();
            return false;
        }

        // Drill not found. The timeout only advances while the last known chunk is loaded, since
        // an unloaded drill is expected to be absent. An unknown last position never times out.
        DrillVehicleEntity drill = this.resolveLoadedDrill(level);
        if (drill == null) {
            this.stopApproachNavigation();
            if (this.lastKnownDrillPos != null
                    && fullChunkNow(level, this.lastKnownDrillPos)
                    && ++this.unresolvedTicks >= UNRESOLVED_ENTITY_TIMEOUT) {
                this.clearInternal();
            }
            return true;
        }

        this.unresolvedTicks = 0;
        this.lastKnownDrillPos = drill.blockPosition().immutable();
        // An unclaimed drill is claimed again. If another miner holds it, only local state is
        // dropped so that miner's claim is left alone.
        UUID assigned = drill.getAssignedMinerUuid();
        if (assigned == null) {
            if (!drill.assignMiner(this.miner.getUUID())) {
                return true;
            }
        } else if (!assigned.equals(this.miner.getUUID())) {
            this.clearLocalState();
            return true;
        }
        // A player driving the drill wins. The miner gets off and idles, but the assignment is
        // kept.
        if (drill.hasPlayerController()) {
            if (this.miner.getVehicle() == drill) {
                this.miner.stopRiding();
            }
            this.stopApproachNavigation();
            this.miner.setWorkState(0);
            return true;
        }
        // These cases keep the drill stopped and the miner in place: cargo screen open, no area
        // for this dimension, finished route, or retry backoff.
        if (drill.hasOpenCargoScreen()) {
            this.stopApproachNavigation();
            this.pauseVehicle(drill, false);
            return true;
        }
        if (!this.hasWorkArea() || this.completed) {
            this.stopApproachNavigation();
            this.pauseVehicle(drill, false);
            return true;
        }
        if (this.retryBackoffTicks > 0) {
            --this.retryBackoffTicks;
            this.stopApproachNavigation();
            this.pauseVehicle(drill, false);
            return true;
        }

        // Not yet aboard. Farther than 6 blocks, the miner walks. Within range, its navigation is
        // stopped and it boards.
        if (this.miner.getVehicle() != drill) {
            this.pauseVehicle(drill, false);
            double distanceSq = this.miner.distanceToSqr(drill);
            if (distanceSq > BOARD_DISTANCE_SQR) {
                BlockPos minerPos = this.miner.blockPosition();
                // Moving 2 or more blocks resets the no-progress count. After
                // APPROACH_STUCK_TIMEOUT calls without that, the walk is abandoned for
                // APPROACH_FAILURE_BACKOFF.
                if (this.lastApproachProgressPos == null
                        || this.lastApproachProgressPos.distSqr(minerPos) >= 4.0) {
                    this.lastApproachProgressPos = minerPos.immutable();
                    this.approachNoProgressTicks = 0;
                } else if (++this.approachNoProgressTicks >= APPROACH_STUCK_TIMEOUT) {
                    this.stopApproachNavigation();
                    this.nextApproachPathTick = this.miner.tickCount + APPROACH_FAILURE_BACKOFF;
                    this.approachNoProgressTicks = 0;
                    this.lastApproachProgressPos = minerPos.immutable();
                    return true;
                }
                // Between repath times, the walk already running continues untouched.
                if (this.miner.tickCount < this.nextApproachPathTick) {
                    return true;
                }
                this.nextApproachPathTick = this.miner.tickCount + APPROACH_REPATH_INTERVAL;
                // The walk is only started when every chunk between miner and drill is loaded, and
                // at most MAX_APPROACH_CHUNKS of them.
                if (!hasLoadedApproachCorridor(level, this.miner.blockPosition(), drill.blockPosition())) {
                    this.stopApproachNavigation();
                    return true;
                }
                // Smart navigation is stopped first so that only the vanilla path drives the
                // miner.
                this.miner.stopSmartNavigation();
                BlockPos target = drill.blockPosition();
                boolean started = this.miner.getNavigation().moveTo(
                        target.getX() + 0.5,
                        target.getY(),
                        target.getZ() + 0.5,
                        1.0);
                // The target is owned if the request started, or if vanilla navigation already
                // heads to the same block. Otherwise the next request waits for the failure
                // backoff.
                this.approachNavigationTarget = started || target.equals(this.miner.getNavigation().getTargetPos())
                        ? target.immutable() : null;
                if (this.approachNavigationTarget == null) {
                    this.nextApproachPathTick = this.miner.tickCount + APPROACH_FAILURE_BACKOFF;
                }
                return true;
            }
            this.miner.stopSmartNavigation();
            this.miner.getNavigation().stop();
            // If boarding fails, the next call tries again. On success, the approach counters are
            // cleared for the next walk.
            if (!this.miner.startRiding(drill, true)) {
                return true;
            }
            this.resetApproachState();
        }

        // An index at or past the count, as after a load, marks the route complete at once.
        int waypointCount = this.waypointCount();
        if (this.waypointIndex >= waypointCount) {
            this.completed = true;
            this.pauseVehicle(drill, false);
            this.miner.setWorkState(0);
            return true;
        }
        BlockPos waypoint = this.waypoint(this.waypointIndex);
        if (!fullChunkNow(level, waypoint)) {
            this.pauseVehicle(drill, false);
            return true;
        }
        // Reaching a waypoint moves to the next one in the same call and resets stall tracking, so
        // the drill is not left without a target for a tick.
        if (drill.distanceToSqr(Vec3.atCenterOf(waypoint)) <= WAYPOINT_DISTANCE_SQR) {
            this.waypointIndex++;
            this.stuckTicks = 0;
            this.lastProgressPos = drill.blockPosition().immutable();
            if (this.waypointIndex >= waypointCount) {
                this.completed = true;
                this.pauseVehicle(drill, false);
                this.miner.setWorkState(0);
                return true;
            }
            waypoint = this.waypoint(this.waypointIndex);
            if (!fullChunkNow(level, waypoint)) {
                this.pauseVehicle(drill, false);
                return true;
            }
        }
        // A drill that has not moved 2 blocks for STUCK_TIMEOUT calls is paused. The same waypoint
        // is retried after STUCK_RETRY_BACKOFF calls.
        this.updateStuckState(drill);
        if (this.stuckTicks >= STUCK_TIMEOUT) {
            // Pause and back off for a while before retrying the pass.
            this.pauseVehicle(drill, false);
            this.stuckTicks = 0;
            this.retryBackoffTicks = STUCK_RETRY_BACKOFF;
            this.lastProgressPos = drill.blockPosition().immutable();
            return true;
        }

        // The target is set again on every call, with the drill enabled.
        drill.setTargetPos(waypoint);
        drill.setDrillEnabled(true);
        this.miner.setWorkState(3);
        return true;
    }

    /**
     * Stops the approach walk and pauses the drill, getting the miner off it, if the drill is
     * assigned to this miner and no player drives it. A mounted drill is used even after a
     * dimension change; that case adopts the new dimension and drops the area.
     */
    public void pauseForSchedule() {
        this.stopApproachNavigation();
        if (!(this.miner.level() instanceof ServerLevel level)) {
            return;
        }
        DrillVehicleEntity drill;
        if (this.miner.getVehicle() instanceof DrillVehicleEntity mounted
                && this.drillUuid != null && this.drillUuid.equals(mounted.getUUID())) {
            drill = mounted;
            if (!dimensionMatches(level, this.drillDimensionId)) {
                this.drillDimensionId = dimensionId(level);
                this.lastKnownDrillPos = mounted.blockPosition().immutable();
                this.clearAreaState();
            }
        } else {
            drill = this.resolveLoadedDrill(level);
        }
        if (drill != null && drill.isAssignedTo(this.miner.getUUID()) && !drill.hasPlayerController()) {
            this.pauseVehicle(drill, true);
        }
    }

    /**
     * Watches only the approach path this controller started. It checks the next path node and the
     * one after it, plus the block below each, and cancels the walk if any of these is in an
     * unloaded chunk.
     */
    public void preSuperTickLoadedGuard() {
        if (this.approachNavigationTarget == null || !(this.miner.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos vanillaTarget = this.miner.getNavigation().getTargetPos();
        // Vanilla navigation now heads elsewhere, so something else owns it. The controller stops
        // tracking it without stopping it.
        if (!this.approachNavigationTarget.equals(vanillaTarget)) {
            this.approachNavigationTarget = null;
            return;
        }
        Path path = this.miner.getNavigation().getPath();
        // No path, or a finished path, leaves nothing to check.
        if (path == null || path.getNodeCount() <= 0 || path.getNextNodeIndex() >= path.getNodeCount()) {
            return;
        }
        int first = Math.max(0, path.getNextNodeIndex());
        int last = Math.min(path.getNodeCount() - 1, first + 1);
        for (int index = first; index <= last; ++index) {
            Node node = path.getNode(index);
            BlockPos nodePos = new BlockPos(node.x, node.y, node.z);
            if (!fullChunkNow(level, nodePos) || !fullChunkNow(level, nodePos.below())) {
                this.miner.getNavigation().stop();
                this.approachNavigationTarget = null;
                // Math.max keeps any longer backoff already set, instead of shortening it.
                this.nextApproachPathTick = Math.max(this.nextApproachPathTick, this.miner.tickCount + APPROACH_FAILURE_BACKOFF);
                return;
            }
        }
    }

    public void clearOnDeath() {
        this.clearInternal();
    }

    /**
     * Only fields that are set get written. The stall, retry, unresolved and approach counters are
     * not saved.
     */
    public void save(CompoundTag tag) {
        if (this.drillUuid != null) {
            tag.putUUID("iv_m_drill_uuid", this.drillUuid);
        }
        if (this.drillDimensionId != null) {
            tag.putString("iv_m_drill_dimension", this.drillDimensionId);
        }
        if (this.lastKnownDrillPos != null) {
            tag.putLong("iv_m_drill_last_pos", this.lastKnownDrillPos.asLong());
        }
        if (this.cornerA != null) {
            tag.putLong("iv_m_drill_corner_a", this.cornerA.asLong());
        }
        if (this.cornerB != null) {
            tag.putLong("iv_m_drill_corner_b", this.cornerB.asLong());
        }
        if (this.areaDimensionId != null) {
            tag.putString("iv_m_drill_area_dimension", this.areaDimensionId);
        }
        tag.putInt("iv_m_drill_start_corner", this.startCorner);
        tag.putInt("iv_m_drill_waypoint", this.waypointIndex);
        tag.putBoolean("iv_m_drill_complete", this.completed);
    }

    /**
     * Missing UUID and position keys read as null. A blank dimension string becomes null through
     * nonEmpty.
     */
    public void load(CompoundTag tag) {
        this.drillUuid = tag.hasUUID("iv_m_drill_uuid") ? tag.getUUID("iv_m_drill_uuid") : null;
        this.drillDimensionId = nonEmpty(tag.getString("iv_m_drill_dimension"));
        this.lastKnownDrillPos = tag.contains("iv_m_drill_last_pos")
                ? BlockPos.of(tag.getLong("iv_m_drill_last_pos")) : null;
        this.cornerA = tag.contains("iv_m_drill_corner_a")
                ? BlockPos.of(tag.getLong("iv_m_drill_corner_a")) : null;
        this.cornerB = tag.contains("iv_m_drill_corner_b")
                ? BlockPos.of(tag.getLong("iv_m_drill_corner_b")) : null;
        this.areaDimensionId = nonEmpty(tag.getString("iv_m_drill_area_dimension"));
        // Clamping keeps startCorner within the four corner indices and waypointIndex
        // non-negative. An index past the route end just completes the pass on the next tick.
        this.startCorner = Math.max(0, Math.min(3, tag.getInt("iv_m_drill_start_corner")));
        this.waypointIndex = Math.max(0, tag.getInt("iv_m_drill_waypoint"));
        this.completed = tag.getBoolean("iv_m_drill_complete");
        // An assignment saved without a drill dimension takes the dimension the miner is loading
        // into.
        if (this.drillUuid != null && this.drillDimensionId == null && this.miner.level() instanceof ServerLevel level) {
            this.drillDimensionId = dimensionId(level);
        }
        // Area data is only kept with an assignment, and only when both corners and the area
        // dimension were all present.
        if (this.drillUuid == null) {
            this.drillDimensionId = null;
            this.lastKnownDrillPos = null;
            this.clearAreaState();
        } else if (this.cornerA == null || this.cornerB == null || this.areaDimensionId == null) {
            this.clearAreaState();
        }
        // Transient counters always start fresh after a load, so timeouts run again from zero.
        this.unresolvedTicks = 0;
        this.stuckTicks = 0;
        this.retryBackoffTicks = 0;
        this.lastProgressPos = null;
    }

    /**
     * Progress means the drill block is at least 2 blocks (squared distance 4) from the last
     * baseline. Each smaller move adds one to stuckTicks.
     */
    private void updateStuckState(DrillVehicleEntity drill) {
        BlockPos now = drill.blockPosition();
        if (this.lastProgressPos == null || this.lastProgressPos.distSqr(now) >= 4.0) {
            this.lastProgressPos = now.immutable();
            this.stuckTicks = 0;
            return;
        }
        this.stuckTicks++;
    }

    /**
     * Two waypoints per lane: one at each end along the longer horizontal axis. Lanes are
     * ceil(shortSpan / 4) + 1. Short span 5 gives 3 lanes and 6 waypoints; short span 0 gives 1
     * lane and 2.
     */
    private int waypointCount() {
        BlockPos min = this.routeMin();
        BlockPos max = this.routeMax();
        if (min == null || max == null) {
            return 0;
        }
        int spanX = max.getX() - min.getX();
        int spanZ = max.getZ() - min.getZ();
        int secondarySpan = spanX >= spanZ ? spanZ : spanX;
        int lanes = Math.max(1, ((secondarySpan + LANE_SPACING - 1) / LANE_SPACING) + 1);
        return lanes * 2;
    }

    /**
     * Expects a work area to be set, since routeMin and routeMax are dereferenced directly. Ties
     * in span make X the primary axis.
     */
    private BlockPos waypoint(int index) {
        BlockPos min = this.routeMin();
        BlockPos max = this.routeMax();
        int spanX = max.getX() - min.getX();
        int spanZ = max.getZ() - min.getZ();
        boolean primaryX = spanX >= spanZ;
        int secondarySpan = primaryX ? spanZ : spanX;
        int lanes = Math.max(1, ((secondarySpan + LANE_SPACING - 1) / LANE_SPACING) + 1);
        int lane = Math.min(lanes - 1, index / 2);
        int secondaryOffset = Math.min(secondarySpan, lane * LANE_SPACING);
        if (lane == lanes - 1) {
            secondaryOffset = secondarySpan;
        }

        // The start corner bits pick the long-axis end and the lane order. The long-axis end then
        // alternates per index and per lane, giving a back-and-forth path.
        boolean reversePrimary = primaryX ? (this.startCorner & 1) != 0 : (this.startCorner & 2) != 0;
        boolean reverseSecondary = primaryX ? (this.startCorner & 2) != 0 : (this.startCorner & 1) != 0;
        // Lanes sit every LANE_SPACING blocks along the short axis, and the last one lands on the
        // far edge. Short span 5 gives offsets 0, 4, 5.
        int orderedLane = reverseSecondary ? lanes - 1 - lane : lane;
        secondaryOffset = Math.min(secondarySpan, orderedLane * LANE_SPACING);
        if (orderedLane == lanes - 1) {
            secondaryOffset = secondarySpan;
        }
        // With X primary and startCorner 0, indices 0 to 5 visit minX, maxX at offset 0, then
        // maxX, minX at 4, then minX, maxX at 5.
        boolean useMaxPrimary = ((index & 1) != 0) ^ reversePrimary ^ ((lane & 1) != 0);
        // The waypoint height is the drill's last known Y clamped into the route's Y range. Drill
        // Y 75 with a route of 60 to 70 gives 70.
        int y = Math.max(min.getY(), Math.min(max.getY(),
                this.lastKnownDrillPos != null ? this.lastKnownDrillPos.getY() : min.getY()));
        if (primaryX) {
            return new BlockPos(useMaxPrimary ? max.getX() : min.getX(), y, min.getZ() + secondaryOffset);
        }
        return new BlockPos(min.getX() + secondaryOffset, y, useMaxPrimary ? max.getZ() : min.getZ());
    }

    /**
     * Compares the position to the centres of the four bottom corners, numbered so that bit 0
     * means max X and bit 1 means max Z. A tie keeps the lower index.
     */
    private static int nearestCornerIndex(Vec3 position, BlockPos min, BlockPos max) {
        BlockPos[] corners = new BlockPos[] {
                new BlockPos(min.getX(), min.getY(), min.getZ()),
                new BlockPos(max.getX(), min.getY(), min.getZ()),
                new BlockPos(min.getX(), min.getY(), max.getZ()),
                new BlockPos(max.getX(), min.getY(), max.getZ())
        };
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < corners.length; ++i) {
            double distance = position.distanceToSqr(Vec3.atCenterOf(corners[i]));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Permission level 2 or ownership of the miner grants access. A miner with no owner can only
     * be managed by players with permission.
     */
    private boolean isAuthorized(ServerPlayer player) {
        UUID owner = this.miner.getOwnerUUID();
        return player.hasPermissions(2) || owner != null && owner.equals(player.getUUID());
    }

    private static boolean canManageVehicle(ServerPlayer player, DrillVehicleEntity drill) {
        UUID owner = drill.getOwnerUUID();
        return player.hasPermissions(2) || owner != null && owner.equals(player.getUUID());
    }

    /**
     * Corners are checked against world height and the border first. Spans are computed in long so
     * that far-apart coordinates cannot overflow. Finally the box padded by the halo must also fit
     * inside the world and border.
     */
    private static boolean isValidArea(ServerLevel level, ServerPlayer player, BlockPos first, BlockPos second) {
        if (first == null || second == null
                || !level.isInWorldBounds(first)
                || !level.isInWorldBounds(second)
                || !level.getWorldBorder().isWithinBounds(first)
                || !level.getWorldBorder().isWithinBounds(second)
                || player.distanceToSqr(Vec3.atCenterOf(first)) > 128.0 * 128.0
                || player.distanceToSqr(Vec3.atCenterOf(second)) > 128.0 * 128.0) {
            return false;
        }
        long sizeX = Math.abs((long) first.getX() - second.getX()) + 1L;
        long sizeY = Math.abs((long) first.getY() - second.getY()) + 1L;
        long sizeZ = Math.abs((long) first.getZ() - second.getZ()) + 1L;
        if (sizeX > MAX_HORIZONTAL_SPAN
                || sizeZ > MAX_HORIZONTAL_SPAN
                || sizeY > MAX_VERTICAL_SPAN
                || sizeX * sizeY * sizeZ > MAX_VOLUME) {
            return false;
        }
        BlockPos expandedMin = new BlockPos(
                Math.min(first.getX(), second.getX()) - WORK_HALO_HORIZONTAL,
                Math.min(first.getY(), second.getY()) - WORK_HALO_BELOW,
                Math.min(first.getZ(), second.getZ()) - WORK_HALO_HORIZONTAL);
        BlockPos expandedMax = new BlockPos(
                Math.max(first.getX(), second.getX()) + WORK_HALO_HORIZONTAL,
                Math.max(first.getY(), second.getY()) + WORK_HALO_ABOVE,
                Math.max(first.getZ(), second.getZ()) + WORK_HALO_HORIZONTAL);
        return level.isInWorldBounds(expandedMin)
                && level.isInWorldBounds(expandedMax)
                && level.getWorldBorder().isWithinBounds(expandedMin)
                && level.getWorldBorder().isWithinBounds(expandedMax)
                && sizeX <= MAX_HORIZONTAL_SPAN
                && sizeZ <= MAX_HORIZONTAL_SPAN
                && sizeY <= MAX_VERTICAL_SPAN;
    }

    /**
     * Returns null while the miner is in another dimension than the stored one, or when the entity
     * is missing, dead or not a drill.
     */
    private @Nullable DrillVehicleEntity resolveLoadedDrill(ServerLevel level) {
        if (this.drillUuid == null || !dimensionMatches(level, this.drillDimensionId)) {
            return null;
        }
        Entity entity = level.getEntity(this.drillUuid);
        return entity instanceof DrillVehicleEntity drill && drill.isAlive() ? drill : null;
    }

    /**
     * Clears the target and the six input flags, turns the drill off and sets the miner's work
     * state to 0. It only makes the miner get off when asked and when it rides this very drill.
     */
    private void pauseVehicle(DrillVehicleEntity drill, boolean dismount) {
        drill.setTargetPos(null);
        drill.setInput(false, false, false, false, false, false);
        drill.setDrillEnabled(false);
        this.miner.setWorkState(0);
        if (dismount && this.miner.getVehicle() == drill) {
            this.miner.stopRiding();
        }
    }

    /**
     * Stops an assigned drill and gets the miner off it before dropping the claim, except when a
     * player is driving it. Then only the claim is dropped.
     */
    private void releaseLoadedVehicle() {
        if (!(this.miner.level() instanceof ServerLevel level)) {
            return;
        }
        // The mounted drill is used when its UUID matches, so it is found even if the stored
        // dimension no longer matches.
        DrillVehicleEntity old = this.miner.getVehicle() instanceof DrillVehicleEntity mounted
                && this.drillUuid != null && this.drillUuid.equals(mounted.getUUID())
                ? mounted : this.resolveLoadedDrill(level);
        if (old == null || !old.isAssignedTo(this.miner.getUUID())) {
            return;
        }
        if (!old.hasPlayerController()) {
            this.pauseVehicle(old, true);
        }
        old.clearMinerAssignment(this.miner.getUUID());
    }

    /**
     * The release has to come first, because clearLocalState nulls drillUuid, which
     * releaseLoadedVehicle needs in order to find the drill.
     */
    private void clearInternal() {
        this.releaseLoadedVehicle();
        this.clearLocalState();
    }

    /**
     * Forgets the drill without contacting it. Used when the drill cannot be reached or belongs to
     * another miner.
     */
    private void clearLocalState() {
        this.stopApproachNavigation();
        this.drillUuid = null;
        this.drillDimensionId = null;
        this.lastKnownDrillPos = null;
        this.clearAreaState();
        this.unresolvedTicks = 0;
        this.stuckTicks = 0;
        this.retryBackoffTicks = 0;
        this.lastProgressPos = null;
        this.resetApproachState();
        this.miner.setWorkState(0);
    }

    /**
     * Also resets stall and retry tracking, since those refer to the route being dropped.
     */
    private void clearAreaState() {
        this.cornerA = null;
        this.cornerB = null;
        this.areaDimensionId = null;
        this.startCorner = 0;
        this.waypointIndex = 0;
        this.completed = false;
        this.stuckTicks = 0;
        this.retryBackoffTicks = 0;
        this.lastProgressPos = null;
    }

    private static String dimensionId(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * A null expected id never matches, so a missing dimension blocks lookups instead of matching
     * any level.
     */
    private static boolean dimensionMatches(ServerLevel level, @Nullable String expected) {
        return expected != null && expected.equals(dimensionId(level));
    }

    /**
     * Blank strings count as null, so an absent key with its empty read-back value is treated as
     * unset.
     */
    private static @Nullable String nonEmpty(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * getChunkNow returns a chunk only if it is already loaded, without loading one. The shift by
     * 4 gives the chunk coordinate, flooring negatives too: x = -1 is chunk -1.
     */
    private static boolean fullChunkNow(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Checks the chunk rectangle spanned by the two positions. From x 0 to 160 on one z chunk
     * covers chunks 0 to 10, which is 11 chunks and within the cap of 100.
     */
    private static boolean hasLoadedApproachCorridor(ServerLevel level, BlockPos from, BlockPos to) {
        int minChunkX = Math.min(from.getX() >> 4, to.getX() >> 4);
        int maxChunkX = Math.max(from.getX() >> 4, to.getX() >> 4);
        int minChunkZ = Math.min(from.getZ() >> 4, to.getZ() >> 4);
        int maxChunkZ = Math.max(from.getZ() >> 4, to.getZ() >> 4);
        long count = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        if (count <= 0L || count > MAX_APPROACH_CHUNKS) {
            return false;
        }
        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stops smart or vanilla navigation only if it still targets the block this controller
     * requested, leaving paths set by other code alone.
     */
    private void stopApproachNavigation() {
        if (this.approachNavigationTarget == null) {
            return;
        }
        BlockPos smartTarget = this.miner.getSmartNavigation().getCurrentTarget();
        BlockPos vanillaTarget = this.miner.getNavigation().getTargetPos();
        if (this.approachNavigationTarget.equals(smartTarget)) {
            this.miner.stopSmartNavigation();
        }
        if (this.approachNavigationTarget.equals(vanillaTarget)) {
            this.miner.getNavigation().stop();
        }
        this.approachNavigationTarget = null;
    }

    /**
     * Zeroing nextApproachPathTick lets the next walk request a path at once.
     */
    private void resetApproachState() {
        this.approachNavigationTarget = null;
        this.lastApproachProgressPos = null;
        this.approachNoProgressTicks = 0;
        this.nextApproachPathTick = 0;
    }
}
