/*
 * Runs one bounded pass of terrain clearing for a drill vehicle. The pass is driven either by the
 * player riding the drill or by an assigned miner acting through a fake player built from the
 * owner's UUID. Both entry points check context and permissions, then build a frontier of work
 * cells, taken either from the front of the drill's hull or from the blocking contacts of a
 * pending body pose, and visit those cells in a rotating order. Each cell goes through an exact
 * surface-net contact mutation, a surface-net ray transaction, or a vanilla block break whose
 * drops are first simulated into cargo. Calls are capped by per-call probe and commit budgets and
 * by per-server-tick commit and time budgets shared under a lock, and the outcome becomes a Result
 * whose load is also written back to the drill.
 */
package com.fenravan.iv.world.drill;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetCarrierBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillContactMutationBridge;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.fenravan.iv.world.surface.SurfaceMapRegistry;
import com.mojang.authlib.GameProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Revalidates and clears the terrain frontier authorized by the drill's
 * forward movement.
 */
public final class DrillTerrainWorkService {
    /**
     * Per-call cap on ProbeBudget.tryUse successes. One cell can spend several probes, because the
     * loop takes one when it enters a cell and another before most further world reads or bridge
     * attempts.
     */
    static final int MAX_PROBES_PER_CALL = 32;
    /**
     * Per-call cap on committed cells. It is checked before each cell is claimed, and each loop
     * pass commits at most once, so a call never commits more than eight.
     */
    static final int MAX_COMMITS_PER_CALL = 8;
    /**
     * Server-wide cap on reserved commits per server tick, shared by every drill through
     * globalCommitsThisTick.
     */
    static final int MAX_GLOBAL_COMMITS_PER_TICK = 128;
    /**
     * Upper bound on one call's time allowance, in nanoseconds (2 ms).
     */
    static final long MAX_CALL_ELAPSED_NANOS = 2_000_000L;
    /**
     * Server-wide time budget per tick (8 ms). Once charged calls reach it, globalTimeAllowance
     * returns zero and later calls in that tick end THROTTLED with ELAPSED_GUARD.
     */
    static final long MAX_GLOBAL_ELAPSED_NANOS_PER_TICK = 8_000_000L;
    /**
     * Upper bound on the number of cells a single frontier build may produce; it is passed as
     * limit to buildWorkFrontier.
     */
    private static final int MAX_FRONTIER_GEOMETRY_CELLS = 2048;
    /**
     * When the rotor turns slower than this, tickControlled reports SPINNING_UP and touches
     * nothing.
     */
    private static final float MINIMUM_WORK_RPM = 12.0f;
    /**
     * Distance along the forward axis from the drill head to where the frontier starts.
     */
    private static final double FRONTIER_HEAD_OFFSET = 0.35d;
    private static final double FRONTIER_DEPTH = 1.35d;
    /**
     * Pulls ray origins back from their target: behind the frontier start for lane rays, and
     * outward along the normal for contacts that are not exact.
     */
    private static final double SURFACE_RAY_BACKTRACK = 0.65d;
    /**
     * Much smaller outward offset for exact surface-net contacts, which keeps their ray origin
     * almost on the recorded hit point.
     */
    private static final double EXACT_CONTACT_OUTWARD_EPSILON = 0.0001d;
    /**
     * Length of every ray cast here, both for bridge transactions and for the vanilla clip.
     */
    private static final double SURFACE_RAY_REACH = 2.80d;
    /**
     * Upper cap on a cell's machine radius.
     */
    private static final float SURFACE_MACHINE_RADIUS = 0.72f;
    /**
     * Front-reamer cells whose computed radius falls below this value are dropped, while blocking
     * contacts are raised up to it instead.
     */
    private static final float SURFACE_BOUNDARY_MIN_RADIUS = 0.32f;
    /**
     * Profile distance at which the machine radius reaches zero. The radius is this value minus
     * the outside distance, capped at SURFACE_MACHINE_RADIUS.
     */
    private static final double MAX_SURFACE_PROFILE_DILATION = 1.20d;
    /**
     * Depth passed to the boundary surface operations; it also widens the box checked by
     * surfaceRayLoadedGate.
     */
    private static final float SURFACE_MACHINE_DEPTH = 0.45f;
    /**
     * A pending pose must move forward along the axis by more than this to count as forward work.
     */
    private static final double MIN_FORWARD_PENDING_DISTANCE = 1.0e-6d;
    /**
     * Block offsets from an air cell's x and z that span the chunks which must be loaded before
     * its collision shape is probed: one block before the cell to three blocks after it.
     */
    private static final int SURFACE_AIR_PROBE_MIN_OFFSET = -1;
    private static final int SURFACE_AIR_PROBE_MAX_OFFSET = 3;
    /**
     * Extra blocks added on each horizontal side of the ray box before its chunks are checked for
     * being loaded.
     */
    private static final int SURFACE_RAY_CHUNK_HALO = 2;
    /**
     * True only for a valid sweep that starts from a pose that had not collided and ends in a
     * collision. A valid sweep that never collides gives false, and so does any sweep that was
     * already colliding at its start.
     */
    public static boolean isSafeRigidBodySupportSweep(
            boolean valid,
            boolean fromCollided,
            boolean collided) {
        return valid && !fromCollided && collided;
    }

    /**
     * Block tag whose membership is handed to the excavation policy as the excavatable flag.
     */
    private static final TagKey<Block> DRILL_EXCAVATABLE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "drill_excavatable"));
    /**
     * Block tag that removes a block from the surface-net candidates and is handed to the
     * excavation policy as the never-break flag.
     */
    private static final TagKey<Block> DRILL_NEVER_BREAKS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "drill_never_breaks"));
    /**
     * Guards the four static budget fields below. Every read and write of them happens inside a
     * synchronized block on this object.
     */
    private static final Object GLOBAL_BUDGET_LOCK = new Object();
    /**
     * Per-thread sweep scratch. buildWorkFrontier prepares it, and the exact-contact owner retry
     * later reads fullyContainsCell from that same prepared state, so nothing may re-prepare it
     * between those two steps within one call.
     */
    private static final ThreadLocal<ProfileSweepScratch> PROFILE_SWEEP =
            ThreadLocal.withInitial(ProfileSweepScratch::new);
    /**
     * Server that the budget counters belong to. It is held weakly and compared by identity in
     * resetGlobalBudgetIfNeeded.
     */
    private static WeakReference<MinecraftServer> budgetServer = new WeakReference<>(null);
    /**
     * Server tick that the counters belong to. Together with the empty server reference, its
     * starting value makes the first budget access reset the counters.
     */
    private static int budgetTick = Integer.MIN_VALUE;
    private static int globalCommitsThisTick;
    private static long globalElapsedNanosThisTick;

    /**
     * Adapter that lets the generic CargoFit simulation count, copy and compare ItemStacks. Two
     * stacks merge only when they have the same item and the same components.
     */
    private static final CargoFit.StackOps<ItemStack> ITEM_STACK_OPS = new CargoFit.StackOps<>() {
        @Override public boolean isEmpty(ItemStack stack) { return stack.isEmpty(); }
        @Override public int count(ItemStack stack) { return stack.getCount(); }
        @Override public int maxCount(ItemStack stack) { return stack.getMaxStackSize(); }

        @Override public boolean sameKind(ItemStack first, ItemStack second) {
            return ItemStack.isSameItemSameComponents(first, second);
        }

        @Override public ItemStack copy(ItemStack stack) { return stack.copy(); }
        @Override public ItemStack copyWithCount(ItemStack stack, int count) {
            return stack.copyWithCount(count);
        }
        @Override public ItemStack empty() { return ItemStack.EMPTY; }
    };

    private DrillTerrainWorkService() { }

    /**
     * Overall outcome of one call. tickWithinBudget picks PROGRESS whenever something committed;
     * otherwise BLOCKED for a blocking reason, THROTTLED for any other reason, and NO_TARGET when
     * no reason was recorded.
     */
    public enum Status {
        INVALID_CONTEXT,
        DISABLED,
        SPINNING_UP,
        NO_TARGET,
        PROGRESS,
        BLOCKED,
        THROTTLED
    }

    /**
     * Why a call stopped or skipped work, with a flag marking the reasons that count as blocked.
     * The non-blocking reasons other than NONE are budget, time and deferral stops, which
     * tickWithinBudget treats as transient so the frontier can resume on a later call.
     */
    public enum StopReason {
        NONE(false),
        NOT_CONTROLLER(true),
        NOT_ASSIGNED_MINER(true),
        NOT_OWNER(true),
        NO_OWNER_ACTOR(true),
        PLAYER_OVERRIDE(true),
        MOB_GRIEFING_DISABLED(true),
        SPECTATOR(true),
        INVALID_DIRECTION(true),
        OUTSIDE_WORK_AREA(true),
        CHUNK_UNLOADED(true),
        PROTECTED(true),
        ADVENTURE_RESTRICTED(true),
        EVENT_CANCELED(true),
        CARGO_FULL(true),
        FALLING_BLOCK_GUARD(true),
        STATE_CHANGED(true),
        DESTROY_REJECTED(true),
        SURFACENET_INCOMPATIBLE(true),
        SURFACENET_REFUSED(true),
        SURFACENET_STALE_AFTER_CLEAR(true),
        SURFACENET_REFORMED(true),
        SURFACENET_DEFERRED(false),
        CONTACT_TARGET_DEFERRED(false),
        PROBE_BUDGET(false),
        LOCAL_COMMIT_BUDGET(false),
        GLOBAL_COMMIT_BUDGET(false),
        ELAPSED_GUARD(false);

        private final boolean blocked;

        StopReason(boolean blocked) {
            this.blocked = blocked;
        }

        public boolean isBlocked() {
            return blocked;
        }
    }

    /**
     * Returned to callers. probes counts ProbeBudget uses, load and progress are the values
     * computed in finish, and blocked mirrors reason.isBlocked().
     */
    public record Result(
            Status status,
            StopReason reason,
            int probes,
            int committedBlocks,
            float load,
            float progress,
            boolean blocked) {
    }

    /**
     * Entry point for a drill driven by a rider. The actor must be in the drill's level and riding
     * this exact drill, must be the owner when the drill has one, and must not be a spectator.
     * Work then runs with a null area, so no work-area limit applies.
     */
    public static Result tickPlayerControlled(ServerLevel level, DrillVehicleEntity drill,
                                              ServerPlayer actor) {
        if (level == null || drill == null || actor == null
                || drill.level() != level || actor.level() != level
                || !drill.isAlive() || drill.isRemoved()) {
            return finish(drill, Status.INVALID_CONTEXT, StopReason.NONE, 0, 0, false);
        }
        if (actor.getVehicle() != drill) {
            return finish(drill, Status.BLOCKED, StopReason.NOT_CONTROLLER, 0, 0, false);
        }
        // An ownerless drill accepts any rider; an owned drill accepts only its owner.
        var owner = drill.getOwnerUUID();
        if (owner != null && !owner.equals(actor.getUUID())) {
            return finish(drill, Status.BLOCKED, StopReason.NOT_OWNER, 0, 0, false);
        }
        if (actor.isSpectator()) {
            return finish(drill, Status.BLOCKED, StopReason.SPECTATOR, 0, 0, false);
        }
        return tickControlledWithMachineTool(level, drill, actor, null);
    }

    /**
     * Entry point for a drill run by its assigned miner inside the box spanned by areaMin and
     * areaMax. It refuses when a player controls the drill, when the mobGriefing rule is off, or
     * when drill and miner have different owners. Breaks are carried out by a fake player holding
     * the owner's UUID, so permission checks and events see that identity.
     */
    public static Result tickAiControlled(ServerLevel level, DrillVehicleEntity drill,
                                          MinerEntity miner,
                                          BlockPos areaMin, BlockPos areaMax) {
        if (level == null || drill == null || miner == null || areaMin == null
                || areaMax == null || drill.level() != level || miner.level() != level
                || !drill.isAlive() || drill.isRemoved() || !miner.isAlive() || miner.isRemoved()) {
            return finish(drill, Status.INVALID_CONTEXT, StopReason.NONE, 0, 0, false);
        }
        if (!drill.isAssignedTo(miner.getUUID())) {
            return finish(drill, Status.BLOCKED, StopReason.NOT_ASSIGNED_MINER, 0, 0, false);
        }
        if (drill.hasPlayerController()) {
            return finish(drill, Status.BLOCKED, StopReason.PLAYER_OVERRIDE, 0, 0, false);
        }
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return finish(drill, Status.BLOCKED, StopReason.MOB_GRIEFING_DISABLED, 0, 0, false);
        }
        var drillOwner = drill.getOwnerUUID();
        var minerOwner = miner.getOwnerUUID();
        if (drillOwner != null && minerOwner != null && !drillOwner.equals(minerOwner)) {
            return finish(drill, Status.BLOCKED, StopReason.NOT_OWNER, 0, 0, false);
        }
        // The drill's owner takes precedence. The miner's owner is used only when the drill has
        // none; for example, a null drill owner with a set miner owner gives the miner's owner.
        var owner = drillOwner != null ? drillOwner : minerOwner;
        if (owner == null) {
            return finish(drill, Status.BLOCKED, StopReason.NO_OWNER_ACTOR, 0, 0, false);
        }
        // A null fake player, or one in another level, stops the call with NO_OWNER_ACTOR.
        ServerPlayer actor = resolveMachineActor(level, owner, drill.getUUID());
        if (actor == null || actor.level() != level) {
            return finish(drill, Status.BLOCKED, StopReason.NO_OWNER_ACTOR, 0, 0, false);
        }
        if (actor.isSpectator()) {
            return finish(drill, Status.BLOCKED, StopReason.SPECTATOR, 0, 0, false);
        }
        // The fake player is placed at the drill, facing the drill's yaw with zero pitch, before
        // any reach or interaction check. FakePlayerFactory can return the same player object on
        // later calls, so its pose has to be set every time.
        actor.setPos(drill.getX(), drill.getY(), drill.getZ());
        actor.setYRot(drill.getYRot());
        actor.setXRot(0f);
        // Corners may arrive in any order; InclusiveArea.of sorts them per axis.
        InclusiveArea area = InclusiveArea.of(areaMin, areaMax);
        return tickControlledWithMachineTool(level, drill, actor, area);
    }

    /**
     * Shared by both entry points. The finally block restores the previous main-hand item even
     * when the work throws.
     */
    private static Result tickControlledWithMachineTool(
            ServerLevel level,
            DrillVehicleEntity drill,
            ServerPlayer actor,
            InclusiveArea area) {
        ItemStack previousHand = actor.getMainHandItem();
        // Work runs with a netherite pickaxe in hand; the previous item is
        // restored afterwards.
        actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE));
        try {
            return tickControlled(level, drill, actor, area);
        } finally {
            actor.setItemInHand(InteractionHand.MAIN_HAND, previousHand);
        }
    }

    /**
     * Cheap gates run before any time is measured: the drill is disabled, still spinning up, or
     * lacks forward intent or authorization. Losing intent or authorization also drops the pending
     * excavation pose. Past these gates, the call gets a time allowance and is always charged for
     * the time it spends, including when it throws.
     */
    private static Result tickControlled(ServerLevel level, DrillVehicleEntity drill,
                                        ServerPlayer actor, InclusiveArea area) {
        if (!drill.isDrillEnabled()) {
            return finish(drill, Status.DISABLED, StopReason.NONE, 0, 0, false);
        }
        if (drill.getDrillRpm() < MINIMUM_WORK_RPM) {
            return finish(drill, Status.SPINNING_UP, StopReason.NONE, 0, 0, false);
        }
        if (!drill.hasForwardDrillIntent()
                || !drill.hasForwardTerrainWorkAuthorization()) {
            drill.clearPendingExcavationPose();
            return finish(drill, Status.NO_TARGET, StopReason.NONE, 0, 0, false);
        }
        long startedNanos = System.nanoTime();
        // Example: with 7 ms already charged this tick, 1 ms remains and the allowance is 1 ms.
        // With nothing charged, the allowance is min(2 ms, 8 ms), which is 2 ms.
        long allowanceNanos = globalTimeAllowance(level);
        if (allowanceNanos <= 0L) {
            return finish(drill, Status.THROTTLED, StopReason.ELAPSED_GUARD, 0, 0, true);
        }
        try {
            return tickWithinBudget(level, drill, actor, area, startedNanos, allowanceNanos);
        } finally {
            chargeGlobalElapsed(level, elapsedSince(startedNanos));
        }
    }

    private static Result tickWithinBudget(ServerLevel level, DrillVehicleEntity drill,
                                           ServerPlayer actor, InclusiveArea area,
                                           long startedNanos, long allowanceNanos) {
        Vec3 head = drill.getDrillHeadWorldPosition();
        Vec3 forward = drill.getDrillForwardVector();
        // Missing or non-finite vectors, or a forward vector too short to normalize, end the call
        // as blocked with INVALID_DIRECTION.
        if (head == null || forward == null || !isFinite(head) || !isFinite(forward)
                || forward.lengthSqr() < 1.0e-9d) {
            return finish(drill, Status.BLOCKED, StopReason.INVALID_DIRECTION, 0, 0, false);
        }

        Vec3 axis = forward.normalize();
        var pending = drill.getPendingBodyPose();
        // A pending pose with no contacts, or one that does not move forward along the current
        // axis, is dropped, and the call ends with NO_TARGET.
        if (pending != null && !hasForwardPendingPose(pending, axis)) {
            drill.clearPendingExcavationPose();
            return finish(drill, Status.NO_TARGET, StopReason.NONE, 0, 0, false);
        }
        final boolean blockedPose = pending != null;

        // Envelope mode exists only with a pending pose. It switches the frontier from the pose's
        // contact cells to the hull frontier swept from pending.from to pending.to.
        final boolean blockedEnvelopeFrontier =
                blockedPose && drill.usesBlockedTerrainEnvelope(pending);
        // If querying the envelope replaced the drill's pending pose, this call's pose is out of
        // date, so it stops with NO_TARGET.
        if (pending != null && drill.getPendingBodyPose() != pending) {
            return finish(drill, Status.NO_TARGET, StopReason.NONE, 0, 0, false);
        }
        Vec3 frontierStart = head.add(axis.scale(FRONTIER_HEAD_OFFSET));
        List<WorkCell> frontier = buildWorkFrontier(
                drill,
                frontierStart,
                axis,
                blockedEnvelopeFrontier,
                MAX_FRONTIER_GEOMETRY_CELLS);
        // In envelope mode an empty frontier also finishes the blocked envelope for this pose.
        if (frontier.isEmpty()) {
            if (pending != null && blockedEnvelopeFrontier) {
                drill.finishBlockedTerrainEnvelope(pending);
            }
            return finish(drill, Status.NO_TARGET, StopReason.NONE, 0, 0, false);
        }
        // Without cargo nothing can be stored. A pending pose blocks with CARGO_FULL. Otherwise
        // preTargetFailure on the first cell decides, so the result can also be NONE (reported as
        // NO_TARGET) or CONTACT_TARGET_DEFERRED (reported as THROTTLED).
        SimpleContainer cargo = drill.getDrillCargo();
        if (cargo == null) {
            StopReason reason = blockedPose
                    ? StopReason.CARGO_FULL
                    : preTargetFailure(frontier.get(0), StopReason.CARGO_FULL);
            return finish(
                    drill,
                    reason.isBlocked() ? Status.BLOCKED
                            : reason == StopReason.NONE ? Status.NO_TARGET : Status.THROTTLED,
                    reason,
                    0,
                    0,
                    false);
        }

        // One probe budget and one collision context serve the whole call. allowedMin and
        // allowedMax stay null when there is no work area, and the bridges receive them that way.
        ProbeBudget probes = new ProbeBudget();
        CollisionContext drillCollisionContext = CollisionContext.of(drill);
        BlockPos allowedMin = area == null ? null : area.minimum();
        BlockPos allowedMax = area == null ? null : area.maximum();
        int committed = 0;
        // eligibleSeen raises the reported load when nothing commits. recentAirCollisionSeen
        // records that an authoritative contact landed on interior air this drill cleared
        // recently.
        boolean eligibleSeen = false;
        boolean recentAirCollisionSeen = false;
        StopReason stopReason = StopReason.NONE;
        // Start index kept by the drill, so successive calls rotate through the frontier instead
        // of always restarting at cell 0.
        int frontierOffset = pending == null
                ? drill.terrainFrontierOffset(frontier.size())
                : drill.blockedTerrainFrontierOffset(
                pending,
                blockedEnvelopeFrontier,
                frontier.size());
        // visitedCells counts cells that claimed a probe. The terminal fields describe the last
        // cell entered and are handed to DrillDriveGovernor to decide how many cells count as
        // serviced.
        int visitedCells = 0;
        int terminalCellCommittedBefore = 0;
        boolean terminalCellClaimed = false;

        for (int index = 0; index < frontier.size(); index++) {
            // Example: with ten cells and an offset of 7, the loop visits 7, 8, 9, 0, 1 and so on,
            // wrapping through the modulo.
            WorkCell cell = frontier.get((frontierOffset + index) % frontier.size());
            // Blocking contacts are authoritative. Several misses and rejections end the loop for
            // them, but only skip the cell for front-reamer cells.
            boolean contactIsAuthoritative =
                    cell.source() == DrillTerrainContactPolicy.WorkSource.BLOCKING_CONTACT;
            terminalCellCommittedBefore = committed;
            terminalCellClaimed = false;
            // The budget and time checks run before the probe is taken, so a stop here leaves
            // terminalCellClaimed false for the cell that was never entered.
            if (committed >= MAX_COMMITS_PER_CALL) {
                stopReason = StopReason.LOCAL_COMMIT_BUDGET;
                break;
            }
            if (elapsedSince(startedNanos) >= allowanceNanos) {
                stopReason = StopReason.ELAPSED_GUARD;
                break;
            }
            if (!probes.tryUse()) {
                stopReason = StopReason.PROBE_BUDGET;
                break;
            }
            visitedCells++;
            terminalCellClaimed = true;

            BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
            float machineRadius = cell.machineRadius();
            // Cells outside the area or outside build height end the call while a pending pose is
            // being worked, but are simply skipped on the opportunistic frontier.
            if (area != null && !area.contains(pos)) {
                if (blockedPose) {
                    stopReason = StopReason.OUTSIDE_WORK_AREA;
                    break;
                }
                continue;
            }
            if (level.isOutsideBuildHeight(pos)) {
                if (blockedPose) {
                    stopReason = StopReason.DESTROY_REJECTED;
                    break;
                }
                continue;
            }
            // Takes the state and block entity from an already loaded chunk only. Later steps
            // compare against this snapshot to detect changes. A null result means the chunk is
            // not loaded.
            LoadedSnapshot original = readLoadedSnapshot(level, pos);
            if (original == null) {
                // For opportunistic cells the loop continues with this reason still recorded, so
                // it stays the final reason unless a later cell overwrites it.
                stopReason = blockedPose
                        ? StopReason.CHUNK_UNLOADED
                        : preTargetFailure(cell, StopReason.CHUNK_UNLOADED);
                if (blockedPose) {
                    break;
                }
                continue;
            }
            // Read once per cell; it decides between the surface-net route and the plain vanilla
            // route below.
            ObjanimSurfaceNetDrillBridge.Availability availability =
                    ObjanimSurfaceNetDrillBridge.availability();
            boolean mayProbeAirCollision = false;
            // An air cell can still be a surface-net ramp with a collision shape. Its collision is
            // probed only after the chunks around it are confirmed loaded.
            if (availability != ObjanimSurfaceNetDrillBridge.Availability.ABSENT && original.state().isAir()) {
                StopReason airProbeGate = surfaceAirCollisionProbeGate(level, pos);
                if (airProbeGate != StopReason.NONE) {
                    stopReason = blockedPose
                            ? airProbeGate
                            : preTargetFailure(cell, airProbeGate);
                    if (blockedPose) {
                        break;
                    }
                    continue;
                }
                mayProbeAirCollision = true;
            }
            // Exact contacts are candidates without further testing; other cells must pass
            // isSurfaceNetCandidate.
            boolean surfaceCandidate = cell.exactSurfaceNetContact()
                    || isSurfaceNetCandidate(
                    level, pos, original, drillCollisionContext, mayProbeAirCollision);
            // Exact surface-net contacts take their own route, and every outcome of it ends the
            // loop after a single attempt.
            if (cell.exactSurfaceNetContact()) {
                eligibleSeen = true;
                if (!ObjanimSurfaceNetDrillContactMutationBridge.isAvailable()) {
                    stopReason = StopReason.SURFACENET_INCOMPATIBLE;
                    break;
                }
                // A falling block resting above the target stops the work instead of letting it be
                // undermined.
                BlockState surfaceAbove = readLoadedState(level, pos.above());
                if (surfaceAbove == null) {
                    stopReason = StopReason.CHUNK_UNLOADED;
                    break;
                }
                if (surfaceAbove.getBlock() instanceof FallingBlock) {
                    stopReason = StopReason.FALLING_BLOCK_GUARD;
                    break;
                }
                // Authorization is read again right before the mutation. Losing it drops the
                // pending pose and refuses.
                if (!drill.hasForwardTerrainWorkAuthorization()) {
                    drill.clearPendingExcavationPose();
                    stopReason = StopReason.SURFACENET_REFUSED;
                    break;
                }
                // A global commit is reserved before the bridge call and given back below whenever
                // the mutation does not commit.
                if (!tryReserveGlobalCommit(level)) {
                    stopReason = StopReason.GLOBAL_COMMIT_BUDGET;
                    break;
                }

                ExactContactMutation mutation = invokeExactContactMutation(
                        level, drill, actor, cargo, cell, PROFILE_SWEEP.get(), area, allowedMin, allowedMax);
                // A preflight failure happens before the bridge runs, so the reservation is
                // returned.
                if (mutation.preflightFailure() != StopReason.NONE) {
                    releaseGlobalCommit(level);
                    stopReason = mutation.preflightFailure();
                    break;
                }
                ObjanimSurfaceNetDrillContactMutationBridge.Result exactResult = mutation.result();
                // Status 1 is the only result that counts as a commit on this route.
                if (exactResult.status() == 1) {
                    committed++;
                    if (cell.fullInterior() && exactResult.ownerResolved()) {
                        // Only full-interior operations record a persistent
                        // interior clear.
                        drill.recordPersistentInteriorClear(exactResult.resolvedOwnerCell());
                    }
                    // After a commit the pending sweep is checked again. UNSAFE refuses, and
                    // BLOCKED moves the pose into the blocked terrain envelope for later calls.
                    DrillVehicleEntity.PendingSweepRecheck recheck =
                            drill.recheckPendingExcavationSweep();
                    if (recheck == DrillVehicleEntity.PendingSweepRecheck.UNSAFE) {
                        stopReason = StopReason.SURFACENET_REFUSED;
                        break;
                    }
                    if (recheck == DrillVehicleEntity.PendingSweepRecheck.BLOCKED) {
                        drill.beginBlockedTerrainEnvelope(pending);
                    }
                    break;
                }
                releaseGlobalCommit(level);
                int exactStatus = exactResult.status();
                // These four statuses lead to a sweep re-check. They stop with a reason only when
                // the sweep is UNSAFE or still BLOCKED, and in the BLOCKED case status 11 counts
                // as a refusal while the others defer the contact.
                if (exactStatus == 2 || exactStatus == 6 || exactStatus == 3 || exactStatus == 11) {
                    DrillVehicleEntity.PendingSweepRecheck recheck =
                            drill.recheckPendingExcavationSweep();
                    if (recheck == DrillVehicleEntity.PendingSweepRecheck.UNSAFE) {
                        stopReason = StopReason.SURFACENET_REFUSED;
                        break;
                    }
                    if (recheck == DrillVehicleEntity.PendingSweepRecheck.BLOCKED) {
                        stopReason = exactStatus == 11
                                ? StopReason.SURFACENET_REFUSED
                                : StopReason.CONTACT_TARGET_DEFERRED;
                    }
                    break;
                }
                // The remaining statuses map directly to stop reasons, and any status not listed
                // here is treated as incompatible.
                if (exactStatus == 7) {
                    stopReason = StopReason.CHUNK_UNLOADED;
                    break;
                }
                if (exactStatus == 8) {
                    stopReason = StopReason.PROBE_BUDGET;
                    break;
                }
                if (exactStatus == 10) {
                    stopReason = StopReason.SURFACENET_DEFERRED;
                    break;
                }
                if (exactStatus == 9) {
                    stopReason = StopReason.PROTECTED;
                    break;
                }
                if (exactStatus == 4) {
                    stopReason = StopReason.OUTSIDE_WORK_AREA;
                    break;
                }
                if (exactStatus == 5 || exactStatus == 12) {
                    stopReason = StopReason.SURFACENET_REFUSED;
                    break;
                }
                stopReason = StopReason.SURFACENET_INCOMPATIBLE;
                break;
            }
            // True for a full-interior candidate cell that the drill's persistent interior record
            // marks as cleared recently.
            boolean recentV4Interior =
                    surfaceCandidate
                            && cell.fullInterior()
                            && drill.wasRecentlyPersistentInteriorClear(pos.asLong());
            if (recentV4Interior
                    && !original.state().isAir()
                    && ObjanimSurfaceNetCarrierBridge.isSurfaceNetCarrier(original.state())) {
                // A recently cleared interior carrier has reappeared; only
                // authoritative contacts stop on it.
                stopReason = StopReason.SURFACENET_REFORMED;
                if (contactIsAuthoritative) {
                    break;
                }
                // For a non-authoritative cell the reason is reset, so the reappearance does not
                // decide the call's outcome.
                stopReason = StopReason.NONE;
                continue;
            }
            if (recentV4Interior && original.state().isAir()) {
                recentAirCollisionSeen |= contactIsAuthoritative;
            }
            // Surface-net route for candidates that are not exact contacts. It is entered whenever
            // the bridge is present, but only a READY bridge lets it proceed.
            if (surfaceCandidate && availability
                    != ObjanimSurfaceNetDrillBridge.Availability.ABSENT) {
                eligibleSeen = true;
                if (availability
                        != ObjanimSurfaceNetDrillBridge.Availability.READY) {
                    stopReason = blockedPose
                            ? StopReason.SURFACENET_INCOMPATIBLE
                            : preTargetFailure(cell, StopReason.SURFACENET_INCOMPATIBLE);
                    if (blockedPose) {
                        break;
                    }
                    continue;
                }
                // Each further world read costs another probe from the same per-call budget.
                if (!probes.tryUse()) {
                    stopReason = StopReason.PROBE_BUDGET;
                    break;
                }
                BlockState surfaceAbove = readLoadedState(level, pos.above());
                if (surfaceAbove == null) {
                    stopReason = blockedPose
                            ? StopReason.CHUNK_UNLOADED
                            : preTargetFailure(cell, StopReason.CHUNK_UNLOADED);
                    if (blockedPose) {
                        break;
                    }
                    continue;
                }
                if (surfaceAbove.getBlock() instanceof FallingBlock) {
                    stopReason = blockedPose
                            ? StopReason.FALLING_BLOCK_GUARD
                            : preTargetFailure(cell, StopReason.FALLING_BLOCK_GUARD);
                    if (blockedPose) {
                        break;
                    }
                    continue;
                }
                Vec3 rayOrigin = cell.rayOrigin();
                Vec3 rayDirection = cell.rayDirection();
                // Check the ray's loaded chunks and build height before the
                // surface tier runs.
                StopReason rayGate = surfaceRayLoadedGate(
                        level, rayOrigin, rayDirection,
                        SURFACE_RAY_REACH, machineRadius, SURFACE_MACHINE_DEPTH);
                if (rayGate != StopReason.NONE) {
                    stopReason = blockedPose
                            ? rayGate
                            : preTargetFailure(cell, rayGate);
                    if (blockedPose) {
                        break;
                    }
                    continue;
                }

                // Reserved before the transaction; each path below either counts the commit or
                // gives the reservation back.
                if (!tryReserveGlobalCommit(level)) {
                    stopReason = StopReason.GLOBAL_COMMIT_BUDGET;
                    break;
                }
                if (!drill.hasForwardTerrainWorkAuthorization()) {
                    releaseGlobalCommit(level);
                    drill.clearPendingExcavationPose();
                    stopReason = preTargetFailure(cell, StopReason.SURFACENET_REFUSED);
                    break;
                }
                // The first attempt uses the netherite pickaxe that tickControlledWithMachineTool
                // placed in hand.
                ItemStack pickaxe = actor.getMainHandItem();
                ObjanimSurfaceNetDrillBridge.Result surface;
                // The cargo mutation bracket spans both tool attempts, and endDrillCargoMutation
                // runs even when an attempt breaks out or throws.
                drill.beginDrillCargoMutation();
                try {
                    surface = invokeSurfaceNetCellTransaction(
                            cell.fullInterior(),
                            original.blockEntity() != null,
                            pos,
                            level, actor, pickaxe, cargo, 1,
                            rayOrigin,
                            rayDirection,
                            machineRadius, allowedMin, allowedMax);
                    // Status 1 from the pickaxe attempt leads to a shovel attempt, after
                    // authorization is checked once more. Losing authorization returns the
                    // reservation and drops the pose.
                    if (surface.status() == 1) {
                        if (!drill.hasForwardTerrainWorkAuthorization()) {
                            releaseGlobalCommit(level);
                            drill.clearPendingExcavationPose();
                            stopReason = preTargetFailure(cell, StopReason.SURFACENET_REFUSED);
                            break;
                        }
                        // Retry the same cell with a shovel.
                        ItemStack previousTool = actor.getMainHandItem();
                        ItemStack shovel = new ItemStack(Items.NETHERITE_SHOVEL);
                        actor.setItemInHand(InteractionHand.MAIN_HAND, shovel);
                        try {
                            surface = invokeSurfaceNetCellTransaction(
                                    cell.fullInterior(),
                                    original.blockEntity() != null,
                                    pos,
                                    level, actor, shovel, cargo, 2, rayOrigin, rayDirection,
                                    machineRadius, allowedMin, allowedMax);
                        } finally {
                            actor.setItemInHand(InteractionHand.MAIN_HAND, previousTool);
                        }
                    }
                } finally {
                    drill.endDrillCargoMutation();
                }
                // Status 4 is a commit. The surface map columns for this one position are
                // invalidated.
                if (surface.status() == 4) {
                    committed++;
                    SurfaceMapRegistry.get(level)
                            .invalidateColumns(level, pos, pos);
                    StopReason changedFailure = StopReason.NONE;
                    // A full-interior clear must touch exactly one block and must leave this cell
                    // air, which one more probe confirms. Otherwise the commit still counts, but
                    // the call stops with the failure.
                    if (cell.fullInterior()) {
                        if (surface.touchedBlocks() != 1) {
                            changedFailure = StopReason.SURFACENET_INCOMPATIBLE;
                        } else {
                            drill.recordPersistentInteriorClear(pos.asLong());
                            if (!probes.tryUse()) {
                                changedFailure = StopReason.PROBE_BUDGET;
                            } else {
                                LoadedSnapshot cleared = readLoadedSnapshot(level, pos);
                                if (cleared == null) {
                                    changedFailure = StopReason.CHUNK_UNLOADED;
                                } else if (!cleared.state().isAir()) {
                                    changedFailure = StopReason.SURFACENET_REFORMED;
                                }
                            }
                        }
                    }
                    // With a pending pose, one commit ends the call after the sweep re-check, and
                    // changedFailure takes precedence over the re-check result. Without a pending
                    // pose the loop moves on to the next cell.
                    if (pending != null) {
                        DrillVehicleEntity.PendingSweepRecheck recheck =
                                drill.recheckPendingExcavationSweep();
                        if (changedFailure != StopReason.NONE) {
                            stopReason = changedFailure;
                            break;
                        }
                        if (recheck == DrillVehicleEntity.PendingSweepRecheck.UNSAFE) {
                            stopReason = StopReason.SURFACENET_REFUSED;
                            break;
                        }
                        // A pose that is already in envelope mode is not entered into it again.
                        if (!blockedEnvelopeFrontier
                                && recheck == DrillVehicleEntity.PendingSweepRecheck.BLOCKED) {
                            drill.beginBlockedTerrainEnvelope(pending);
                        }
                        break;
                    }
                    if (changedFailure != StopReason.NONE) {
                        stopReason = changedFailure;
                        break;
                    }
                    continue;
                }
                if (surface.status() == 2) {
                    releaseGlobalCommit(level);
                    stopReason = StopReason.SURFACENET_DEFERRED;
                    break;
                }
                if (surface.status() == 3) {
                    releaseGlobalCommit(level);
                    if (!contactIsAuthoritative) {
                        continue;
                    }
                    stopReason = StopReason.SURFACENET_REFUSED;
                    break;
                }
                // Any other status besides 1 counts as incompatible. Status 1 reaching this point
                // means both tool attempts returned it, and the cell goes on to the vanilla path
                // after revalidation.
                if (surface.status() != 1) {
                    stopReason = blockedPose
                            ? StopReason.SURFACENET_INCOMPATIBLE
                            : preTargetFailure(cell, StopReason.SURFACENET_INCOMPATIBLE);
                    if (blockedPose) {
                        break;
                    }
                    continue;
                }

                // The reservation is handed back because the vanilla path reserves its own commit
                // just before destroying.
                releaseGlobalCommit(level);
                if (!probes.tryUse()) {
                    stopReason = StopReason.PROBE_BUDGET;
                    break;
                }
                LoadedSnapshot refreshed = readLoadedSnapshot(level, pos);
                if (refreshed == null) {
                    stopReason = blockedPose
                            ? StopReason.CHUNK_UNLOADED
                            : preTargetFailure(cell, StopReason.CHUNK_UNLOADED);
                    if (blockedPose) {
                        break;
                    }
                    continue;
                }
                // Before the vanilla path trusts the cell, it must be unchanged since the first
                // snapshot: an equal state and the very same block-entity object.
                if (!original.matches(refreshed)) {
                    stopReason = blockedPose
                            ? StopReason.STATE_CHANGED
                            : preTargetFailure(cell, StopReason.STATE_CHANGED);
                    if (blockedPose) {
                        break;
                    }
                    continue;
                }

                // Continue on the vanilla path with the revalidated snapshot.
                original = refreshed;
                if (!probes.tryUse()) {
                    stopReason = StopReason.PROBE_BUDGET;
                    break;
                }
                if (!drill.hasForwardTerrainWorkAuthorization()) {
                    drill.clearPendingExcavationPose();
                    stopReason = preTargetFailure(cell, StopReason.SURFACENET_REFUSED);
                    break;
                }
            }

            // The policy decides from the cell's facts. Any decision other than EXCAVATE skips the
            // cell, or ends the call for an authoritative contact.
            DrillExcavationPolicy.Decision decision = DrillExcavationPolicy.evaluate(
                    factsFor(level, pos, original));
            if (decision != DrillExcavationPolicy.Decision.EXCAVATE) {
                if (contactIsAuthoritative) {
                    stopReason = StopReason.DESTROY_REJECTED;
                    break;
                }
                continue;
            }
            eligibleSeen = true;
            // Only a READY or ABSENT bridge may go on to a vanilla break; any other availability
            // is incompatible.
            if (availability != ObjanimSurfaceNetDrillBridge.Availability.READY
                    && availability != ObjanimSurfaceNetDrillBridge.Availability.ABSENT) {
                stopReason = blockedPose
                        ? StopReason.SURFACENET_INCOMPATIBLE
                        : preTargetFailure(cell, StopReason.SURFACENET_INCOMPATIBLE);
                if (blockedPose) {
                    break;
                }
                continue;
            }

            if (!probes.tryUse()) {
                stopReason = StopReason.PROBE_BUDGET;
                break;
            }
            Vec3 vanillaRayOrigin = cell.rayOrigin();
            Vec3 vanillaRayDirection = cell.rayDirection();
            StopReason vanillaRayGate = surfaceRayLoadedGate(
                    level, vanillaRayOrigin, vanillaRayDirection,
                    SURFACE_RAY_REACH, machineRadius, SURFACE_MACHINE_DEPTH);
            if (vanillaRayGate != StopReason.NONE) {
                stopReason = blockedPose
                        ? vanillaRayGate
                        : preTargetFailure(cell, vanillaRayGate);
                if (blockedPose) {
                    break;
                }
                continue;
            }
            // A READY bridge resolves which block the ray really targets; otherwise a
            // collider-only clip that ignores fluids is used. Either way the ray must land on this
            // exact cell, and contactMiss decides whether a miss blocks.
            if (availability == ObjanimSurfaceNetDrillBridge.Availability.READY) {
                if (!drill.hasForwardTerrainWorkAuthorization()) {
                    drill.clearPendingExcavationPose();
                    stopReason = preTargetFailure(cell, StopReason.DESTROY_REJECTED);
                    break;
                }
                BlockPos vanillaTarget = ObjanimSurfaceNetDrillBridge
                        .resolveMachineVanillaFallbackTarget(
                        level, actor,
                        vanillaRayOrigin.x,
                        vanillaRayOrigin.y,
                        vanillaRayOrigin.z,
                        vanillaRayDirection.x,
                        vanillaRayDirection.y,
                        vanillaRayDirection.z,
                        SURFACE_RAY_REACH);
                if (!ObjanimSurfaceNetDrillBridge.matchesResolvedVanillaTarget(
                        pos, vanillaTarget)) {
                    stopReason = contactMiss(cell, StopReason.SURFACENET_REFUSED);
                    if (contactIsAuthoritative) {
                        break;
                    }
                    continue;
                }
            } else {
                BlockHitResult vanillaHit = level.clip(new ClipContext(
                        vanillaRayOrigin, vanillaRayOrigin.add(vanillaRayDirection.scale(SURFACE_RAY_REACH)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
                if (!matchesVanillaFallbackHit(
                        pos,
                        vanillaHit.getType() == HitResult.Type.BLOCK,
                        vanillaHit.getBlockPos())) {
                    stopReason = contactMiss(cell, StopReason.DESTROY_REJECTED);
                    if (contactIsAuthoritative) {
                        break;
                    }
                    continue;
                }
            }

            if (!probes.tryUse()) {
                stopReason = StopReason.PROBE_BUDGET;
                break;
            }
            BlockState above = readLoadedState(level, pos.above());
            if (above == null) {
                // preferBlocked keeps an earlier blocking reason and records this one only when
                // there is none.
                stopReason = preferBlocked(stopReason, StopReason.CHUNK_UNLOADED);
                if (blockedPose) {
                    break;
                }
                continue;
            }
            if (above.getBlock() instanceof FallingBlock) {
                stopReason = preferBlocked(stopReason, StopReason.FALLING_BLOCK_GUARD);
                if (blockedPose) {
                    break;
                }
                continue;
            }

            // The tool is chosen from the snapshot state. It is held through every check and the
            // break itself, and the previous tool comes back in the finally below.
            ItemStack vanillaTool = vanillaMachineTool(original.state());
            ItemStack previousMachineTool = actor.getMainHandItem();
            actor.setItemInHand(InteractionHand.MAIN_HAND, vanillaTool);
            try {
                // Permission, adventure mode and cargo space are checked once before the break
                // event and again after it.
                if (!level.mayInteract(actor, pos)
                        || !vanillaTool.getItem().canAttackBlock(original.state(), level, pos, actor)) {
                    stopReason = StopReason.PROTECTED;
                    break;
                }
                if (!adventureAllowsMachineTool(level, actor, pos, original.state(), vanillaTool)) {
                    stopReason = StopReason.ADVENTURE_RESTRICTED;
                    break;
                }
                // Drops are computed from the snapshot state with the chosen tool and simulated
                // into cargo. The break below passes false for dropping, so the items reach cargo
                // only through this plan.
                List<ItemStack> drops = Block.getDrops(
                        original.state(), level, pos, original.blockEntity(), actor, vanillaTool);
                CargoFit.Plan<ItemStack> cargoPlan = simulateCargo(cargo, drops);
                if (!cargoPlan.fits()) {
                    stopReason = StopReason.CARGO_FULL;
                    break;
                }

                if (!drill.hasForwardTerrainWorkAuthorization()) {
                    drill.clearPendingExcavationPose();
                    stopReason = StopReason.DESTROY_REJECTED;
                    break;
                }
                // A READY bridge posts the break permission event itself. With the bridge ABSENT,
                // a NeoForge BreakEvent is posted directly, and cancelling it refuses the break.
                boolean permissionEventAllowed;
                if (availability == ObjanimSurfaceNetDrillBridge.Availability.READY) {
                    permissionEventAllowed = ObjanimSurfaceNetDrillBridge
                            .postMachineVanillaBreakPermissionEvent(level, actor, pos);
                } else if (availability == ObjanimSurfaceNetDrillBridge.Availability.ABSENT) {
                    BlockEvent.BreakEvent breakEvent = new BlockEvent.BreakEvent(
                            level, pos, original.state(), actor);
                    NeoForge.EVENT_BUS.post(breakEvent);
                    permissionEventAllowed = !breakEvent.isCanceled();
                } else {
                    stopReason = StopReason.SURFACENET_INCOMPATIBLE;
                    break;
                }
                if (!permissionEventAllowed) {
                    stopReason = StopReason.EVENT_CANCELED;
                    break;
                }
                // The exact same ItemStack object must still be in hand after the event; any other
                // object stops the call with STATE_CHANGED.
                if (actor.getMainHandItem() != vanillaTool) {
                    stopReason = StopReason.STATE_CHANGED;
                    break;
                }
                // Everything checked before the event is checked again, because posting the event
                // runs other code while this call is still in progress.
                if (elapsedSince(startedNanos) >= allowanceNanos) {
                    stopReason = StopReason.ELAPSED_GUARD;
                    break;
                }
                if (!probes.tryUse()) {
                    stopReason = StopReason.PROBE_BUDGET;
                    break;
                }
                LoadedSnapshot revalidated = readLoadedSnapshot(level, pos);
                if (revalidated == null) {
                    stopReason = StopReason.CHUNK_UNLOADED;
                    break;
                }
                if (!original.matches(revalidated)) {
                    stopReason = StopReason.STATE_CHANGED;
                    break;
                }
                if (!probes.tryUse()) {
                    stopReason = StopReason.PROBE_BUDGET;
                    break;
                }
                BlockState currentAbove = readLoadedState(level, pos.above());
                if (currentAbove == null) {
                    stopReason = StopReason.CHUNK_UNLOADED;
                    break;
                }
                if (currentAbove.getBlock() instanceof FallingBlock) {
                    stopReason = StopReason.FALLING_BLOCK_GUARD;
                    break;
                }
                if (!level.mayInteract(actor, pos)
                        || !vanillaTool.getItem().canAttackBlock(original.state(), level, pos, actor)) {
                    stopReason = StopReason.PROTECTED;
                    break;
                }
                if (!adventureAllowsMachineTool(level, actor, pos, original.state(), vanillaTool)) {
                    stopReason = StopReason.ADVENTURE_RESTRICTED;
                    break;
                }
                cargoPlan = simulateCargo(cargo, drops);
                if (!cargoPlan.fits()) {
                    stopReason = StopReason.CARGO_FULL;
                    break;
                }
                if (elapsedSince(startedNanos) >= allowanceNanos) {
                    stopReason = StopReason.ELAPSED_GUARD;
                    break;
                }
                if (area != null && !area.contains(pos)) {
                    stopReason = StopReason.OUTSIDE_WORK_AREA;
                    break;
                }
                // Every one of the six neighbours inside build height must sit in a loaded chunk
                // before the block is destroyed.
                if (!hasLoadedMutationNeighborhood(level, pos)) {
                    stopReason = StopReason.CHUNK_UNLOADED;
                    break;
                }
                if (!tryReserveGlobalCommit(level)) {
                    stopReason = StopReason.GLOBAL_COMMIT_BUDGET;
                    break;
                }
                // The commit is reserved before the final hand and authorization checks, so each
                // of those failures gives the reservation back.
                if (actor.getMainHandItem() != vanillaTool) {
                    releaseGlobalCommit(level);
                    stopReason = StopReason.STATE_CHANGED;
                    break;
                }
                if (!drill.hasForwardTerrainWorkAuthorization()) {
                    releaseGlobalCommit(level);
                    drill.clearPendingExcavationPose();
                    stopReason = StopReason.DESTROY_REJECTED;
                    break;
                }

                // A failed destroy returns the reservation and leaves cargo untouched, because the
                // cargo plan is applied only after a successful destroy.
                boolean destroyed = level.destroyBlock(pos, false, actor);
                if (!destroyed) {
                    releaseGlobalCommit(level);
                    stopReason = StopReason.DESTROY_REJECTED;
                    break;
                }
                applyCargoPlan(drill, cargo, cargoPlan);
                committed++;
                StopReason changedFailure = StopReason.NONE;
                // A full-interior cell is read once more to confirm it is now air.
                if (cell.fullInterior()) {
                    if (!probes.tryUse()) {
                        changedFailure = StopReason.PROBE_BUDGET;
                    } else {
                        LoadedSnapshot cleared = readLoadedSnapshot(level, pos);
                        if (cleared == null) {
                            changedFailure = StopReason.CHUNK_UNLOADED;
                        } else if (!cleared.state().isAir()) {
                            changedFailure = StopReason.SURFACENET_REFORMED;
                        }
                    }
                }
                // As on the surface path, a pending pose ends the call after its first commit.
                // Here, however, an UNSAFE re-check maps to DESTROY_REJECTED.
                if (pending != null) {
                    DrillVehicleEntity.PendingSweepRecheck recheck =
                            drill.recheckPendingExcavationSweep();
                    if (changedFailure != StopReason.NONE) {
                        stopReason = changedFailure;
                        break;
                    }
                    if (recheck == DrillVehicleEntity.PendingSweepRecheck.UNSAFE) {
                        stopReason = StopReason.DESTROY_REJECTED;
                        break;
                    }
                    if (!blockedEnvelopeFrontier
                            && recheck == DrillVehicleEntity.PendingSweepRecheck.BLOCKED) {
                        drill.beginBlockedTerrainEnvelope(pending);
                    }
                    break;
                }
                if (changedFailure != StopReason.NONE) {
                    stopReason = changedFailure;
                    break;
                }
            } finally {
                actor.setItemInHand(InteractionHand.MAIN_HAND, previousMachineTool);
            }
        }

        if (committed == 0 && recentAirCollisionSeen && drill.getPendingBodyPose() != null
                && (stopReason == StopReason.NONE
                        || stopReason == StopReason.SURFACENET_REFUSED)) {
            // Nothing was committed while an authoritative contact only found
            // recently cleared interior air.
            stopReason = StopReason.SURFACENET_STALE_AFTER_CLEAR;
        }
        // These are exactly the non-blocking reasons other than NONE.
        boolean transientStop = stopReason == StopReason.PROBE_BUDGET
                || stopReason == StopReason.LOCAL_COMMIT_BUDGET
                || stopReason == StopReason.GLOBAL_COMMIT_BUDGET
                || stopReason == StopReason.ELAPSED_GUARD
                || stopReason == StopReason.SURFACENET_DEFERRED
                || stopReason == StopReason.CONTACT_TARGET_DEFERRED;
        // The governor's count replaces visitedCells, and only that count advances the frontier
        // rotation below.
        int servicedCells = DrillDriveGovernor.servicedFrontierCells(
                visitedCells,
                terminalCellClaimed,
                terminalCellCommittedBefore,
                committed,
                transientStop);
        if (servicedCells != visitedCells) {
            visitedCells = servicedCells;
        }
        // Advancing reports whether the whole frontier has now been serviced; in envelope mode
        // that also finishes the envelope.
        boolean frontierComplete = pending == null
                ? drill.advanceTerrainFrontier(visitedCells, frontier.size())
                : drill.advanceBlockedTerrainFrontier(pending, blockedEnvelopeFrontier, visitedCells, frontier.size());
        if (pending != null && blockedEnvelopeFrontier && frontierComplete) {
            drill.finishBlockedTerrainEnvelope(pending);
        }
        boolean opportunisticFrontier = pending == null;
        // The flags are, in order: the frontier is opportunistic; work happened or a transient
        // stop left the frontier unfinished; and a commit happened.
        drill.updateTerrainFrontierCleanup(opportunisticFrontier,
                committed > 0 || (transientStop && !frontierComplete),
                committed > 0);
        boolean blocked = stopReason.isBlocked();
        Status status;
        // A commit outranks any stop reason, so a call that committed and then blocked still
        // reports PROGRESS.
        if (committed > 0) {
            status = Status.PROGRESS;
        } else if (blocked) {
            status = Status.BLOCKED;
        } else if (stopReason != StopReason.NONE) {
            status = Status.THROTTLED;
        } else {
            status = Status.NO_TARGET;
        }
        return finish(drill, status, stopReason, probes.used, committed, eligibleSeen);
    }

    /**
     * Collects the snapshot's properties for DrillExcavationPolicy. The block-entity flag is set
     * when the state declares a block entity or when the snapshot captured one.
     */
    private static DrillExcavationPolicy.Facts factsFor(
            ServerLevel level,
            BlockPos pos,
            LoadedSnapshot snapshot) {
        BlockState state = snapshot.state();
        return new DrillExcavationPolicy.Facts(
                state.isAir(),
                !state.getFluidState().isEmpty(),
                state.hasBlockEntity() || snapshot.blockEntity() != null,
                state.is(BlockTags.LOGS),
                state.is(BlockTags.LEAVES),
                state.getBlock() instanceof FallingBlock,
                state.getDestroySpeed(level, pos) < 0,
                state.is(DRILL_NEVER_BREAKS),
                state.is(DRILL_EXCAVATABLE));
    }

    /**
     * A null state gets the pickaxe.
     */
    static ItemStack vanillaMachineTool(BlockState state) {
        boolean shovel = state != null && usesShovelMachineTool(
                state.is(BlockTags.MINEABLE_WITH_SHOVEL),
                state.is(Blocks.SNOW_BLOCK));
        return new ItemStack(shovel ? Items.NETHERITE_SHOVEL : Items.NETHERITE_PICKAXE);
    }

    /**
     * Snow blocks get the shovel even when they are not in the shovel-mineable tag.
     */
    static boolean usesShovelMachineTool(boolean mineableWithShovel, boolean snowBlock) {
        return mineableWithShovel || snowBlock;
    }

    /**
     * A miss, a hit that is not a block, or a null expected position all give false.
     */
    static boolean matchesVanillaFallbackHit(BlockPos expected, boolean blockHit, BlockPos actual) {
        return blockHit && expected != null && expected.equals(actual);
    }

    /** Checks adventure-mode break restrictions against the captured block state. */
    private static boolean adventureAllowsMachineTool(
            ServerLevel level, ServerPlayer actor, BlockPos pos,
            BlockState permissionState, ItemStack vanillaTool) {
        // Outside restricted game modes no adventure check applies.
        if (!actor.blockActionRestricted(level, pos, actor.gameMode.getGameModeForPlayer())) {
            return true;
        }
        // The wrapper reports the captured state instead of reading the world, so the adventure
        // check sees the same state that the permission and drop logic saw.
        BlockInWorld originalBlock = new BlockInWorld(level, pos, false) {
            @Override
            public BlockState getState() {
                return permissionState;
            }
        };
        return vanillaTool.canBreakBlockInAdventureMode(originalBlock);
    }

    /**
     * A non-air block qualifies unless it holds a fluid, is a log, leaf or falling block, is
     * unbreakable, or carries the never-break tag. Air qualifies only as a physical ramp, meaning
     * probing is allowed and the air's collision shape for the drill is not empty.
     */
    private static boolean isSurfaceNetCandidate(
            ServerLevel level, BlockPos pos, LoadedSnapshot snapshot,
            CollisionContext drillCollisionContext, boolean mayProbeAirCollision) {
        BlockState state = snapshot.state();
        boolean physicalAirRamp = mayProbeAirCollision
                && state.isAir()
                && !state.getCollisionShape(level, pos, drillCollisionContext).isEmpty();
        return (!state.isAir() || physicalAirRamp)
                && state.getFluidState().isEmpty()
                && !state.is(BlockTags.LOGS)
                && !state.is(BlockTags.LEAVES)
                && !(state.getBlock() instanceof FallingBlock)
                && state.getDestroySpeed(level, pos) >= 0
                && !state.is(DRILL_NEVER_BREAKS);
    }

    /**
     * Picks one of three bridge calls: a ray transaction within the allowed box for boundary
     * cells; a direct carrier clear for full-interior cells whose snapshot held a block entity;
     * and a ray clear limited to this single cell for the remaining full-interior cells.
     */
    private static ObjanimSurfaceNetDrillBridge.Result invokeSurfaceNetCellTransaction(
            boolean fullInterior,
            boolean knownCarrier,
            BlockPos pos,
            ServerLevel level,
            ServerPlayer actor,
            ItemStack tool,
            Container cargo,
            int toolKind,
            Vec3 rayOrigin,
            Vec3 axis,
            float machineRadius,
            BlockPos allowedMin,
            BlockPos allowedMax) {
        if (!fullInterior) {
            return ObjanimSurfaceNetDrillBridge.drillRayToContainer(
                level, actor, tool, cargo, toolKind,
                        rayOrigin.x, rayOrigin.y, rayOrigin.z,
                        axis.x, axis.y, axis.z,
                        SURFACE_RAY_REACH, machineRadius, SURFACE_MACHINE_DEPTH,
                        allowedMin, allowedMax);
        }
        if (knownCarrier) {
            return ObjanimSurfaceNetDrillBridge.clearInteriorCarrierToContainer(
                level, actor, tool, cargo, toolKind, pos);
        }
        return ObjanimSurfaceNetDrillBridge.clearInteriorRayToContainer(
                level, actor, tool, cargo, toolKind,
                rayOrigin.x, rayOrigin.y, rayOrigin.z,
                axis.x, axis.y, axis.z, SURFACE_RAY_REACH,
                pos, pos);
    }

    /**
     * Holds either a bridge result or a failure found before the bridge was called. When
     * preflightFailure is not NONE, the result is only the invalid placeholder.
     */
    private record ExactContactMutation(
            ObjanimSurfaceNetDrillContactMutationBridge.Result result,
            StopReason preflightFailure) {
    }

    /**
     * Validates an exact contact, claims a touched-block budget from the drill, and runs the
     * contact mutation with the pickaxe and, if needed, a shovel, all inside one cargo mutation
     * bracket.
     */
    private static ExactContactMutation invokeExactContactMutation(
            ServerLevel level,
            DrillVehicleEntity drill,
            ServerPlayer actor,
            Container cargo,
            WorkCell cell,
            ProfileSweepScratch profileSweep,
            InclusiveArea area,
            BlockPos allowedMin,
            BlockPos allowedMax) {
        Vec3 hit = cell.exactHitPoint();
        Vec3 normal = cell.exactOutwardNormal();
        // An exact contact needs a finite hit and normal, a positive snapshot generation and a
        // non-zero triangle witness.
        if (!cell.exactSurfaceNetContact() || hit == null
                || normal == null || !isFinite(hit) || !isFinite(normal)
                || cell.snapshotGeneration() <= 0L
                || cell.triangleWitness() == 0L) {
            return new ExactContactMutation(
                    ObjanimSurfaceNetDrillContactMutationBridge.Result.invalid(),
                    StopReason.SURFACENET_INCOMPATIBLE);
        }
        // Full-interior contacts use operation 2, bounded to their own cell and asking for one
        // touched block. Other contacts use operation 1 over the work area and ask for 125.
        int operation = cell.fullInterior() ? 2 : 1;
        BlockPos source = new BlockPos(cell.x(), cell.y(), cell.z());
        BlockPos operationMin = cell.fullInterior() ? source : allowedMin;
        BlockPos operationMax = cell.fullInterior() ? source : allowedMax;
        int requestedTouched = cell.fullInterior() ? 1 : 125;
        // The drill may grant less than was requested; a grant of zero or less ends with
        // PROBE_BUDGET.
        int maxTouched = drill.claimSurfaceNetMutationBlockBudget(level, requestedTouched);
        if (maxTouched <= 0) {
            return new ExactContactMutation(
                    ObjanimSurfaceNetDrillContactMutationBridge.Result.invalid(),
                    StopReason.PROBE_BUDGET);
        }

        ItemStack pickaxe = actor.getMainHandItem();
        ObjanimSurfaceNetDrillContactMutationBridge.Result result;
        drill.beginDrillCargoMutation();
        try {
            result = invokeExactContactWithOwnerRetry(
                    level, drill, actor, pickaxe, cargo, 1, operation, cell,
                    profileSweep, area, operationMin, operationMax, maxTouched);
            // Status 5 from the pickaxe attempt triggers the retry, which reuses the budget
            // already granted instead of claiming more.
            if (result.status() == 5) {
                // Retry the same contact with a shovel.
                ItemStack previousTool = actor.getMainHandItem();
                ItemStack shovel = new ItemStack(Items.NETHERITE_SHOVEL);
                actor.setItemInHand(InteractionHand.MAIN_HAND, shovel);
                try {
                    int retryTouched = maxTouched;
                    result = invokeExactContactWithOwnerRetry(
                            level, drill, actor, shovel, cargo, 2,
                            operation, cell, profileSweep, area,
                            operationMin, operationMax, retryTouched);
                } finally {
                    actor.setItemInHand(InteractionHand.MAIN_HAND, previousTool);
                }
            }
        } finally {
            drill.endDrillCargoMutation();
        }
        return new ExactContactMutation(result, StopReason.NONE);
    }

    /**
     * Retries once against the owner cell the bridge resolved, but only after a full-interior
     * operation 2 that returned status 4 with a resolved owner. The owner must lie within build
     * height, inside the work area and in a loaded chunk; otherwise the first result stands.
     */
    private static ObjanimSurfaceNetDrillContactMutationBridge.Result invokeExactContactWithOwnerRetry(
            ServerLevel level,
            DrillVehicleEntity drill,
            ServerPlayer actor,
            ItemStack tool,
            Container cargo,
            int toolKind,
            int operation,
            WorkCell cell,
            ProfileSweepScratch profileSweep,
            InclusiveArea area,
            BlockPos allowedMin,
            BlockPos allowedMax,
            int maxTouched) {
        Vec3 hit = cell.exactHitPoint();
        Vec3 normal = cell.exactOutwardNormal();
        float contactRadius = exactContactRadius(operation, cell.machineRadius());
        float contactDepth = exactContactDepth(operation);
        ObjanimSurfaceNetDrillContactMutationBridge.Result result =
                invokeExactContactMutationDiagnostic(
                        "primary",
                        drill, level, actor, tool, cargo, toolKind, operation, cell.snapshotGeneration(),
                        BlockPos.asLong(cell.x(), cell.y(), cell.z()), cell.triangleWitness(),
                        hit.x, hit.y, hit.z, normal.x, normal.y, normal.z,
                        contactRadius, contactDepth, maxTouched, allowedMin, allowedMax);
        if (result.status() != 4
                || operation != 2
                || !result.ownerResolved()) {
            return result;
        }

        BlockPos owner = BlockPos.of(result.resolvedOwnerCell());
        if (level.isOutsideBuildHeight(owner)
                || (area != null && !area.contains(owner))
                || readLoadedSnapshot(level, owner) == null) {
            return result;
        }
        // When the prepared sweep fully contains the owner cell, it is cleared as a single
        // interior cell (operation 2, one block, bounds at the owner). Otherwise it gets a
        // boundary operation 1 with 125 blocks over the work area.
        boolean ownerFullyInterior =
                profileSweep.fullyContainsCell(owner.getX(), owner.getY(), owner.getZ());
        int requestedRetry = ownerFullyInterior ? 1 : 125;
        int retryTouched = drill.claimSurfaceNetMutationBlockBudget(level, requestedRetry);
        // A full-interior retry needs exactly one granted block. Otherwise a result with status 8
        // is built here, which the caller maps to PROBE_BUDGET.
        if (retryTouched <= 0 || (ownerFullyInterior && retryTouched != 1)) {
            return new ObjanimSurfaceNetDrillContactMutationBridge.Result(
                    8, false, 0L, 0, 0);
        }
        int retryOperation = ownerFullyInterior ? 2 : 1;
        return invokeExactContactMutationDiagnostic(
                "owner_retry",
                drill, level, actor, tool, cargo, toolKind, retryOperation, cell.snapshotGeneration(),
                BlockPos.asLong(cell.x(), cell.y(), cell.z()), cell.triangleWitness(),
                hit.x, hit.y, hit.z, normal.x, normal.y, normal.z,
                exactContactRadius(retryOperation, cell.machineRadius()),
                exactContactDepth(retryOperation), retryTouched,
                ownerFullyInterior ? owner : area == null ? null : area.minimum(),
                ownerFullyInterior ? owner : area == null ? null : area.maximum());
    }

    /**
     * Calls the contact mutation bridge, wrapped in request and result trace events when the drill
     * has a diagnostic trace. The clock is read and the messages are supplied only when a trace
     * exists.
     */
    private static ObjanimSurfaceNetDrillContactMutationBridge.Result
            invokeExactContactMutationDiagnostic(
                    String phase,
                    DrillVehicleEntity drill,
                    ServerLevel level,
                    ServerPlayer actor,
                    ItemStack tool,
                    Container cargo,
                    int toolKind,
                    int operation,
                    long generation,
                    long sourceCell,
                    long witness,
                    double hitX,
                    double hitY,
                    double hitZ,
                    double normalX,
                    double normalY,
                    double normalZ,
                    float radius,
                    float depth,
                    int maxTouched,
                    BlockPos allowedMin,
                    BlockPos allowedMax) {
        var trace = drill.surfaceDiagnosticTrace();
        long startedAt = trace == null ? 0L : System.nanoTime();
        if (trace != null) {
            trace.event("iv.drill.mutation", phase + "_request", () ->
                    "entity=" + drill.getId()
                            + ";tick=" + level.getGameTime()
                            + ";tool=" + toolKind
                            + ";operation=" + operation
                            + ";generation=" + generation
                            + ";sourceCell=" + sourceCell
                            + ";witness=" + witness
                            + ";hit=" + hitX + "," + hitY + "," + hitZ
                            + ";normal=" + normalX + "," + normalY + "," + normalZ
                            + ";radius=" + radius
                            + ";depth=" + depth
                            + ";maxTouched=" + maxTouched
                            + ";allowed=" + diagnosticBlockPos(allowedMin)
                                + "->" + diagnosticBlockPos(allowedMax));
        }
        ObjanimSurfaceNetDrillContactMutationBridge.Result result =
                ObjanimSurfaceNetDrillContactMutationBridge.mutateCollisionContactToContainer(
                        level, actor, tool, cargo, toolKind, operation,
                        generation, sourceCell, witness,
                        hitX, hitY, hitZ,
                        normalX, normalY, normalZ,
                        radius, depth, maxTouched,
                        allowedMin, allowedMax);
        if (trace != null) {
            // Clamped at zero so the recorded time is never negative.
            long elapsed = Math.max(0L, System.nanoTime() - startedAt);
            trace.timedEvent("iv.drill.mutation", phase + "_result", elapsed, () ->
                    "entity=" + drill.getId()
                            + ";tick=" + level.getGameTime()
                            + ";tool=" + toolKind
                            + ";operation=" + operation
                            + ";generation=" + generation
                            + ";sourceCell=" + sourceCell
                            + ";witness=" + witness
                            + ";status=" + result.status()
                            + ";ownerResolved=" + result.ownerResolved()
                            + ";ownerCell=" + result.resolvedOwnerCell()
                            + ";removed=" + result.removedMassUnits()
                            + ";touched=" + result.touchedBlocks());
        }
        return result;
    }

    /**
     * Packs a position into its long form for trace text, or writes null.
     */
    private static String diagnosticBlockPos(BlockPos value) {
        return value == null ? "null" : Long.toString(value.asLong());
    }

    /**
     * Full-interior operation 2 uses a zero radius; boundary operation 1 uses the cell's machine
     * radius.
     */
    static float exactContactRadius(int operation, float machineRadius) {
        return operation == 2
                ? 0.0f
                : machineRadius;
    }

    /**
     * Zero for operation 2, otherwise SURFACE_MACHINE_DEPTH.
     */
    static float exactContactDepth(int operation) {
        return operation == 2
                ? 0.0f
                : SURFACE_MACHINE_DEPTH;
    }

    /**
     * Starts each lane ray on the plane 0.65 behind the frontier start, in line with the cell's
     * centre. Example: start (0,64,0), axis (1,0,0), cell (3,64,0) with centre (3.5,64.5,0.5)
     * gives an axial offset of 3.5 and an origin of (-0.65,64.5,0.5).
     */
    static Vec3 surfaceLaneRayOrigin(Vec3 frontierStart, Vec3 unitAxis, BlockPos laneCell) {
        Vec3 center = Vec3.atCenterOf(laneCell);
        double axialOffset = center.subtract(frontierStart).dot(unitAxis);
        return center.subtract(unitAxis.scale(axialOffset + SURFACE_RAY_BACKTRACK));
    }

    /**
     * Example: for an x of 14 the span runs from block 13 to block 17, so chunk x 0 and 1 must
     * both be loaded; z is handled the same way.
     */
    private static StopReason surfaceAirCollisionProbeGate(ServerLevel level, BlockPos pos) {
        int minChunkX = (pos.getX() + SURFACE_AIR_PROBE_MIN_OFFSET) >> 4;
        int maxChunkX = (pos.getX() + SURFACE_AIR_PROBE_MAX_OFFSET) >> 4;
        int minChunkZ = (pos.getZ() + SURFACE_AIR_PROBE_MIN_OFFSET) >> 4;
        int maxChunkZ = (pos.getZ() + SURFACE_AIR_PROBE_MAX_OFFSET) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return StopReason.CHUNK_UNLOADED;
                }
            }
        }
        return StopReason.NONE;
    }

    /**
     * Checks that the box around the ray, widened by the machine extent, lies within build height
     * and that its chunks plus a halo are loaded, without loading anything. Invalid or
     * non-positive inputs give SURFACENET_INCOMPATIBLE.
     */
    private static StopReason surfaceRayLoadedGate(
            ServerLevel level, Vec3 origin, Vec3 direction,
            double reach, float machineRadius, float machineDepth) {
        if (!isFinite(origin) || !isFinite(direction) || !Double.isFinite(reach)
                || reach <= 0.0d || !Float.isFinite(machineRadius)
                || !Float.isFinite(machineDepth) || machineRadius <= 0.0f
                || machineDepth <= 0.0f || direction.lengthSqr() < 1.0e-9d) {
            return StopReason.SURFACENET_INCOMPATIBLE;
        }
        Vec3 end = origin.add(direction.normalize().scale(reach));
        // Example: radius 0.72 and depth 0.45 give an extent of 0.845. A ray from x 0.5 to 3.3
        // then spans blocks -1 to 4, and with the halo of 2 that covers chunk x -1 to 0.
        double extent = Math.max(machineRadius, machineDepth) + 0.125d;
        BlockPos min = new BlockPos(
                Mth.floor(Math.min(origin.x, end.x) - extent),
                Mth.floor(Math.min(origin.y, end.y) - extent),
                Mth.floor(Math.min(origin.z, end.z) - extent));
        BlockPos max = new BlockPos(
                Mth.floor(Math.max(origin.x, end.x) + extent),
                Mth.floor(Math.max(origin.y, end.y) + extent),
                Mth.floor(Math.max(origin.z, end.z) + extent));
        if (level.isOutsideBuildHeight(min) || level.isOutsideBuildHeight(max)) {
            return StopReason.OUTSIDE_WORK_AREA;
        }
        int minChunkX = (min.getX() - SURFACE_RAY_CHUNK_HALO) >> 4;
        int maxChunkX = (max.getX() + SURFACE_RAY_CHUNK_HALO) >> 4;
        int minChunkZ = (min.getZ() - SURFACE_RAY_CHUNK_HALO) >> 4;
        int maxChunkZ = (max.getZ() + SURFACE_RAY_CHUNK_HALO) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return StopReason.CHUNK_UNLOADED;
                }
            }
        }
        return StopReason.NONE;
    }

    /**
     * Returns null when the chunk is not loaded, since getChunkNow never loads or generates one.
     * The CHECK lookup returns an existing block entity and does not create a missing one.
     */
    private static LoadedSnapshot readLoadedSnapshot(ServerLevel level, BlockPos pos) {
        LevelChunk stateChunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (stateChunk == null) return null;
        BlockState state = stateChunk.getBlockState(pos);
        LevelChunk blockEntityChunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (blockEntityChunk == null) return null;
        BlockEntity blockEntity = blockEntityChunk.getBlockEntity(
                pos, LevelChunk.EntityCreationType.CHECK);
        return new LoadedSnapshot(state, blockEntity);
    }

    /**
     * Positions outside build height read as air, and unloaded chunks give null.
     */
    private static BlockState readLoadedState(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    /** Simulates inserting the drops into the cargo's current slots. */
    private static CargoFit.Plan<ItemStack> simulateCargo(
            SimpleContainer cargo, List<ItemStack> drops) {
        // Builds the list of current slot contents for CargoFit; the cargo itself is not written
        // here.
        List<ItemStack> occupied = new ArrayList<>(cargo.getContainerSize());
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            occupied.add(cargo.getItem(slot));
        }
        return CargoFit.simulate(occupied, drops, cargo.getMaxStackSize(), ITEM_STACK_OPS);
    }

    /**
     * Overwrites every cargo slot with a copy of the plan's final slot. It rejects a plan that
     * does not fit or whose slot count differs from the container's, and brackets the writes in
     * the drill's cargo mutation calls.
     */
    private static void applyCargoPlan(
            DrillVehicleEntity drill,
            SimpleContainer cargo,
            CargoFit.Plan<ItemStack> plan) {
        if (!plan.fits() || plan.finalSlots().size() != cargo.getContainerSize()) {
            throw new IllegalArgumentException("attempted to apply incomplete drill cargo plan");
        }
        drill.beginDrillCargoMutation();
        try {
            for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
                cargo.setItem(slot, plan.finalSlots().get(slot).copy());
            }
        } finally {
            drill.endDrillCargoMutation();
        }
    }

    private static Result finish(
            DrillVehicleEntity drill,
            Status status,
            StopReason reason,
            int probes,
            int committed,
            boolean eligibleSeen) {
        // Example: 4 commits give a progress of 4/8 = 0.5 and a load of 0.35 + 0.5 × 0.65 = 0.675;
        // 8 commits give 1.0 for both.
        float progress = Math.min(1.0f, committed / (float) MAX_COMMITS_PER_CALL);
        boolean blocked = reason.isBlocked();
        float load;
        // Idle or invalid states and rider refusals report zero load even though some of those
        // reasons are blocking. Other blocking reasons report full load, and a call that saw
        // eligible work but committed nothing reports 0.45.
        if (status == Status.DISABLED
                || status == Status.INVALID_CONTEXT
                || status == Status.SPINNING_UP
                || reason == StopReason.NOT_CONTROLLER
                || reason == StopReason.NOT_OWNER
                || reason == StopReason.SPECTATOR) {
            load = 0.0f;
        } else if (blocked) {
            load = 1.0f;
        } else if (committed > 0) {
            load = Math.min(1.0f, 0.35f + progress * 0.65f);
        } else if (eligibleSeen) {
            load = 0.45f;
        } else {
            load = 0.0f;
        }
        if (drill != null) {
            drill.setDrillLoad(load);
        }
        Result result = new Result(status, reason, Math.max(0, probes),
                Math.max(0, committed), load, progress, blocked);
        var trace = drill == null ? null : drill.surfaceDiagnosticTrace();
        if (trace != null) {
            trace.event("iv.drill.work", "result", () ->
                    "entity=" + drill.getId()
                            + ";tick=" + drill.level().getGameTime()
                            + ";status=" + result.status()
                            + ";reason=" + result.reason()
                            + ";probes=" + result.probes()
                            + ";committed=" + result.committedBlocks()
                            + ";load=" + result.load()
                            + ";progress=" + result.progress()
                            + ";blocked=" + result.blocked()
                            + ";eligible=" + eligibleSeen);
        }
        return result;
    }

    private static StopReason preferBlocked(StopReason current, StopReason candidate) {
        return current.isBlocked() ? current : candidate;
    }

    /**
     * Cell sources whose pre-target failures count as blocking keep the candidate reason.
     * Otherwise a blocking contact is only deferred, and a front-reamer cell records no reason at
     * all.
     */
    private static StopReason preTargetFailure(
            WorkCell cell,
            StopReason candidate) {
        return DrillTerrainContactPolicy
                .blocks(cell.source(), DrillTerrainContactPolicy.AttemptOutcome.PRE_TARGET_FAILURE)
                ? candidate
                : cell.source() == DrillTerrainContactPolicy.WorkSource.BLOCKING_CONTACT
                    ? StopReason.CONTACT_TARGET_DEFERRED
                    : StopReason.NONE;
    }

    /**
     * Keeps the candidate only when the policy says a miss from this cell's source blocks;
     * otherwise the miss records no reason.
     */
    private static StopReason contactMiss(WorkCell cell, StopReason candidate) {
        return DrillTerrainContactPolicy.blocks(cell.source(), DrillTerrainContactPolicy.AttemptOutcome.MISS)
                ? candidate
                : StopReason.NONE;
    }

    private static boolean isFinite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * Projects the pose's displacement onto the unit axis. Example: moving from x 0 to x 0.2 along
     * axis (1,0,0) gives 0.2, which is forward; a move sideways or backward gives zero or less,
     * which is not.
     */
    private static boolean hasForwardPendingPose(
            DrillVehicleEntity.PendingBodyPose pending, Vec3 unitAxis) {
        if (pending == null || pending.contacts().isEmpty()) {
            return false;
        }
        DrillBodyGeometry.Pose from = pending.from();
        DrillBodyGeometry.Pose to = pending.to();
        double forwardDistance = (to.x() - from.x()) * unitAxis.x
                + (to.y() - from.y()) * unitAxis.y
                + (to.z() - from.z()) * unitAxis.z;
        return Double.isFinite(forwardDistance)
                && forwardDistance > MIN_FORWARD_PENDING_DISTANCE;
    }

    /**
     * The fake player's profile uses the owner's UUID and a name made from the first eight
     * characters of the drill's UUID with dashes removed, so each drill and owner pair gets its
     * own profile.
     */
    private static ServerPlayer resolveMachineActor(
            ServerLevel level, UUID ownerId, UUID drillId) {
        String compact = drillId.toString().replace("-", "");
        String name = "[IVD-" + compact.substring(0, Math.min(8, compact.length())) + "]";
        return FakePlayerFactory.get(level, new GameProfile(ownerId, name));
    }

    /**
     * Builds the ordered list of cells to work, deduplicated by packed position and capped at
     * limit. A failed sweep preparation yields an empty list.
     */
    private static List<WorkCell> buildWorkFrontier(
            DrillVehicleEntity drill,
            Vec3 frontierStart,
            Vec3 axis,
            boolean blockedEnvelopeFrontier,
            int limit) {
        List<WorkCell> result = new ArrayList<>();
        Set<Long> unique = new HashSet<>();
        DrillBodyGeometry.Pose current = new DrillBodyGeometry.Pose(
                drill.getX(), drill.getY(), drill.getZ(), drill.getYRot());
        var pending = drill.getPendingBodyPose();
        var profileSweep = PROFILE_SWEEP.get();
        // Preparing the sweep is needed even in contact mode, because each contact's machine
        // radius and full-interior flag are read from the prepared sweep.
        if (pending != null && !blockedEnvelopeFrontier) {
            if (!profileSweep.prepare(pending.from(), pending.to())) {
                return List.of();
            }
            // A pending sweep is worked only through its blocking contacts.
            for (var contact : pending.contacts()) {
                if (result.size() >= limit) {
                    break;
                }
                addBlockingContactWorkCell(
                        result, unique, profileSweep, contact, limit);
            }
            return List.copyOf(result);
        }

        // In envelope mode the sweep covers the pending move; otherwise it is the single current
        // pose, so radii measure distance from the body as it stands.
        DrillBodyGeometry.Pose profileFrom = pending != null && blockedEnvelopeFrontier
                ? pending.from() : current;
        DrillBodyGeometry.Pose profileTo = pending != null && blockedEnvelopeFrontier
                ? pending.to() : current;
        if (!profileSweep.prepare(profileFrom, profileTo)) {
            return List.of();
        }
        for (DrillFrontierGeometry.Cell cell : DrillFrontierGeometry.roundedHullFrontier(
                current,
                frontierStart.x, frontierStart.y, frontierStart.z,
                axis.x, axis.y, axis.z, FRONTIER_DEPTH, limit)) {
            addFrontReamerWorkCell(result, unique, profileSweep,
                    frontierStart, axis,
                    cell.x(), cell.y(), cell.z(), limit);
        }
        if (pending != null && blockedEnvelopeFrontier) {
            // Boundary cells come before full-interior cells. List.sort is
            // stable, so the frontier order is kept within each group.
            result.sort((first, second) -> Boolean.compare(
                    first.fullInterior(), second.fullInterior()));
        }
        return List.copyOf(result);
    }

    /**
     * Adds a hull-frontier cell with a lane ray along the drill axis, unless the list is already
     * full, the position is a duplicate, or its radius is too small.
     */
    private static void addFrontReamerWorkCell(
            List<WorkCell> result,
            Set<Long> unique,
            ProfileSweepScratch profileSweep,
            Vec3 frontierStart,
            Vec3 axis,
            int x,
            int y,
            int z,
            int limit) {
        if (result.size() >= limit) {
            return;
        }
        long packed = BlockPos.asLong(x, y, z);
        if (unique.contains(packed)) {
            return;
        }
        double outside = profileSweep.outsideDistance(
                x + 0.5d, y + 0.5d, z + 0.5d);
        // Example: an outside distance of 0.7 gives a radius of 0.5 and the cell is kept; 1.0
        // gives 0.2, which is below 0.32, so the cell is skipped.
        float machineRadius = surfaceMachineRadiusForProfileDistance(outside);
        if (machineRadius < SURFACE_BOUNDARY_MIN_RADIUS) {
            return;
        }

        unique.add(packed);
        BlockPos pos = new BlockPos(x, y, z);
        result.add(new WorkCell(x, y, z, machineRadius,
                profileSweep.fullyContainsCell(x, y, z),
                DrillTerrainContactPolicy.WorkSource.FRONT_REAMER,
                false,
                0L,
                0L,
                null,
                null,
                surfaceLaneRayOrigin(frontierStart, axis, pos),
                axis));
    }

    /**
     * Turns a pending pose's blocking contact into a work cell whose ray points inward along the
     * contact normal. Contacts that are null, malformed or duplicated, and exact ones without a
     * generation, are skipped.
     */
    private static void addBlockingContactWorkCell(
            List<WorkCell> result,
            Set<Long> unique,
            ProfileSweepScratch profileSweep,
            DrillVehicleEntity.BlockingContact contact,
            int limit) {
        if (contact == null || result.size() >= limit) {
            return;
        }
        BlockPos pos = contact.blockPos();
        Vec3 hit = contact.hitPoint();
        Vec3 normal = contact.outwardNormal();
        if (pos == null || !isFinite(hit) || !isFinite(normal)
                || normal.lengthSqr() < 1.0e-9d) {
            return;
        }
        long packed = pos.asLong();
        // The position is recorded before the generation check below, so a dropped exact contact
        // still keeps any later contact at the same cell out.
        if (!unique.add(packed)) {
            return;
        }
        double outside = profileSweep.outsideDistance(
                pos.getX() + 0.5d, pos.getY() + 0.5d, pos.getZ() + 0.5d);
        float machineRadius = surfaceMachineRadiusForProfileDistance(outside);
        // Contacts always get at least the minimum boundary radius.
        machineRadius = Math.max(SURFACE_BOUNDARY_MIN_RADIUS, machineRadius);
        Vec3 unitNormal = normal.normalize();
        // A contact counts as exact only when it also has a non-zero triangle witness; otherwise
        // it is worked as an ordinary contact with the larger backtrack.
        boolean exact = contact.exactSurfaceNet()
                && contact.triangleWitness() != 0L;
        if (contact.exactSurfaceNet() && contact.snapshotGeneration() <= 0L) {
            // Exact surface contacts without a snapshot generation are dropped.
            return;
        }
        Vec3 rayOrigin = hit.add(unitNormal.scale(
                contact.exactSurfaceNet()
                        ? EXACT_CONTACT_OUTWARD_EPSILON
                        : SURFACE_RAY_BACKTRACK));
        Vec3 rayDirection = unitNormal.scale(-1.0d);
        if (!isFinite(rayOrigin) || !isFinite(rayDirection)) {
            return;
        }
        result.add(new WorkCell(
                pos.getX(), pos.getY(), pos.getZ(), machineRadius,
                profileSweep.fullyContainsCell(pos.getX(), pos.getY(), pos.getZ()),
                DrillTerrainContactPolicy.WorkSource.BLOCKING_CONTACT,
                exact,
                exact ? contact.snapshotGeneration() : 0L,
                exact ? contact.triangleWitness() : 0L,
                exact ? hit : null,
                exact ? unitNormal : null,
                rayOrigin,
                rayDirection));
    }

    /** Maps the distance outside the swept profile to a machine radius, capped
     * at SURFACE_MACHINE_RADIUS; invalid or negative distances give zero. */
    static float surfaceMachineRadiusForProfileDistance(double outsideDistance) {
        if (!Double.isFinite(outsideDistance) || outsideDistance < 0.0d) {
            return 0.0f;
        }
        // Example: an outside distance of 0.3 gives min(0.72, 0.9) = 0.72; 0.7 gives 0.5; and 1.2
        // or more gives 0.
        double bounded = Math.min(
                SURFACE_MACHINE_RADIUS,
                MAX_SURFACE_PROFILE_DILATION - outsideDistance);
        return (float) Math.max(0.0d, bounded);
    }

    /**
     * True only when the cell's chunk and the chunks of all six neighbours inside build height are
     * loaded. Neighbours above or below the build limits are ignored.
     */
    private static boolean hasLoadedMutationNeighborhood(ServerLevel level, BlockPos pos) {
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return false;
        }
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (!level.isOutsideBuildHeight(neighbor)
                    && level.getChunkSource().getChunkNow(neighbor.getX() >> 4, neighbor.getZ() >> 4) == null) {
                return false;
            }
        }
        return true;
    }

    private static long elapsedSince(long startedNanos) {
        return Math.max(0L, System.nanoTime() - startedNanos);
    }

    /**
     * Resets the counters for a new tick, then returns what remains of the tick's budget, capped
     * at the per-call maximum and never negative.
     */
    private static long globalTimeAllowance(ServerLevel level) {
        synchronized (GLOBAL_BUDGET_LOCK) {
            resetGlobalBudgetIfNeeded(level);
            long remaining = MAX_GLOBAL_ELAPSED_NANOS_PER_TICK - globalElapsedNanosThisTick;
            return Math.min(MAX_CALL_ELAPSED_NANOS, Math.max(0L, remaining));
        }
    }

    /**
     * Saturates at the per-tick limit, so a single long call cannot push the counter past it.
     */
    private static void chargeGlobalElapsed(ServerLevel level, long elapsedNanos) {
        synchronized (GLOBAL_BUDGET_LOCK) {
            resetGlobalBudgetIfNeeded(level);
            long charged = Math.min(elapsedNanos, MAX_GLOBAL_ELAPSED_NANOS_PER_TICK);
            globalElapsedNanosThisTick = Math.min(
                    MAX_GLOBAL_ELAPSED_NANOS_PER_TICK,
                    globalElapsedNanosThisTick + charged);
        }
    }

    /**
     * Increments the tick's commit count unless the cap has been reached; every successful
     * reservation must be matched by a commit or by releaseGlobalCommit.
     */
    private static boolean tryReserveGlobalCommit(ServerLevel level) {
        synchronized (GLOBAL_BUDGET_LOCK) {
            resetGlobalBudgetIfNeeded(level);
            if (globalCommitsThisTick >= MAX_GLOBAL_COMMITS_PER_TICK) {
                return false;
            }
            globalCommitsThisTick++;
            return true;
        }
    }

    /**
     * Never lets the count drop below zero, so a release after a tick reset stays harmless.
     */
    private static void releaseGlobalCommit(ServerLevel level) {
        synchronized (GLOBAL_BUDGET_LOCK) {
            resetGlobalBudgetIfNeeded(level);
            if (globalCommitsThisTick > 0) {
                globalCommitsThisTick--;
            }
        }
    }

    /**
     * The counters reset when either the server object or its tick count differs from the recorded
     * one.
     */
    private static void resetGlobalBudgetIfNeeded(ServerLevel level) {
        MinecraftServer server = level.getServer();
        int tick = server.getTickCount();
        if (budgetServer.get() != server || budgetTick != tick) {
            budgetServer = new WeakReference<>(server);
            budgetTick = tick;
            globalCommitsThisTick = 0;
            globalElapsedNanosThisTick = 0L;
        }
    }

    private record LoadedSnapshot(BlockState state, BlockEntity blockEntity) {
        /**
         * States must be equal, but block entities must be the same object, so a replaced block
         * entity counts as a change even when its state is identical.
         */
        private boolean matches(LoadedSnapshot other) {
            return other != null
                    && state.equals(other.state)
                    && blockEntity == other.blockEntity;
        }
    }

    /**
     * Example: corners (5,70,2) and (1,60,8) become a minimum of (1,60,2) and a maximum of
     * (5,70,8), with both ends inclusive.
     */
    private record InclusiveArea(int minX, int minY, int minZ,
                                 int maxX, int maxY, int maxZ) {
        private static InclusiveArea of(BlockPos first, BlockPos second) {
            return new InclusiveArea(
                    Math.min(first.getX(), second.getX()),
                    Math.min(first.getY(), second.getY()),
                    Math.min(first.getZ(), second.getZ()),
                    Math.max(first.getX(), second.getX()),
                    Math.max(first.getY(), second.getY()),
                    Math.max(first.getZ(), second.getZ()));
        }

        private boolean contains(BlockPos pos) {
            return pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }

        private BlockPos minimum() {
            return new BlockPos(minX, minY, minZ);
        }

        private BlockPos maximum() {
            return new BlockPos(maxX, maxY, maxZ);
        }
    }

    /**
     * One frontier entry. The exact fields are filled only for exact surface-net blocking
     * contacts; front-reamer cells carry zeros and nulls there and use the drill axis as their ray
     * direction.
     */
    private record WorkCell(
            int x,
            int y,
            int z,
            float machineRadius,
            boolean fullInterior,
            DrillTerrainContactPolicy.WorkSource source,
            boolean exactSurfaceNetContact,
            long snapshotGeneration,
            long triangleWitness,
            @Nullable Vec3 exactHitPoint,
            @Nullable Vec3 exactOutwardNormal,
            Vec3 rayOrigin,
            Vec3 rayDirection) {
    }

    /**
     * Reusable per-thread samples of a body sweep, each holding an origin and a horizontal lateral
     * axis. The arrays hold 17 entries, so prepare relies on the sample count not exceeding 16.
     */
    private static final class ProfileSweepScratch {
        private final DrillBodyGeometry.PreparedPose prepared =
                DrillBodyGeometry.newReusablePreparedPose();
        private final double[] originX = new double[17];
        private final double[] originY = new double[17];
        private final double[] originZ = new double[17];
        private final double[] lateralX = new double[17];
        private final double[] lateralZ = new double[17];
        private int count;

        /**
         * Fills one entry per sample from 0 to samples inclusive. Any failure resets count to 0,
         * so later queries behave as if no sweep were prepared.
         */
        private boolean prepare(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to) {
            int samples = DrillBodyGeometry.sweepSampleCount(from, to);
            if (samples < 0) {
                count = 0;
                return false;
            }
            count = samples + 1;
            for (int sample = 0; sample <= samples; sample++) {
                if (!DrillBodyGeometry.prepareSweepSampleInto(
                        prepared, from, to, sample, samples)) {
                    count = 0;
                    return false;
                }
                double yaw = Math.toRadians(prepared.yaw());
                originX[sample] = prepared.x();
                originY[sample] = prepared.y();
                originZ[sample] = prepared.z();
                // The lateral axis is (cos yaw, sin yaw) in the horizontal plane; the body's
                // cross-section is measured along it and along height.
                lateralX[sample] = Math.cos(yaw);
                lateralZ[sample] = Math.sin(yaw);
            }
            return true;
        }

        /**
         * Smallest outside distance of the point from any sample's cross-section. The coordinate
         * along the body axis is not used, and with no samples the result is positive infinity,
         * which gives a radius of 0.
         */
        private double outsideDistance(double worldX, double worldY, double worldZ) {
            double minimum = Double.POSITIVE_INFINITY;
            for (int sample = 0; sample < count; sample++) {
                double dx = worldX - originX[sample];
                double dz = worldZ - originZ[sample];
                double lateral = dx * lateralX[sample] + dz * lateralZ[sample];
                minimum = Math.min(minimum,
                        DrillBodyGeometry.projectedCrossSectionOutsideDistance(
                                lateral, worldY - originY[sample]));
            }
            return minimum;
        }

        /**
         * True when any sample's cross-section contains the cell's projection. The projected
         * half-width is 0.5 × (|cos| + |sin|), for example 0.5 at yaw 0 and about 0.707 at yaw 45
         * degrees.
         */
        private boolean fullyContainsCell(int x, int y, int z) {
            for (int sample = 0; sample < count; sample++) {
                double dx = x + 0.5d - originX[sample];
                double dz = z + 0.5d - originZ[sample];
                double lateral = dx * lateralX[sample] + dz * lateralZ[sample];
                double halfLateral = 0.5d * (Math.abs(lateralX[sample])
                        + Math.abs(lateralZ[sample]));
                double localMinY = y - originY[sample];
                if (DrillBodyGeometry.projectedCrossSectionContains(
                        lateral - halfLateral,
                        localMinY,
                        lateral + halfLateral,
                        localMinY + 1.0d)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Counts probes for one call only; each call creates a fresh budget, and tryUse refuses once
     * MAX_PROBES_PER_CALL have been used.
     */
    private static final class ProbeBudget {
        private int used;

        private boolean tryUse() {
            if (used >= MAX_PROBES_PER_CALL) {
                return false;
            }
            used++;
            return true;
        }
    }
}
