/*
 * Gives a rental citizen vertical access around a blueprint build by choosing, paying for and
 * climbing ladder columns, and by finding tracked ladder or pillar columns it can climb back down.
 * The tick methods keep one Plan at a time. A column is chosen beside the stand position, the
 * citizen walks to its base, and rungs are charged from inventory and placed one per call, or
 * during a guarded climb once they are out of reach. When the column is complete, a guarded climb
 * is handed to the ladder climbing system. Failures in tick and tickExisting go through reject,
 * which clears the plan and blocks a new search for one second of the injected monotonic clock,
 * while reason keeps the last outcome. Per-row blueprint bounds built in the constructor decide
 * whether a column sits on the outer face of the build, and a separate one-rung escape lifts a
 * citizen out of an enclosure that has no local exit.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.pathfinding.ConstructionWorkStand;
import com.fenravan.iv.pathfinding.LadderClimbingSystem;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Instances are stateful: the active plan, the probe timers and the retained exterior route
 * persist between calls, and the constructor binds each instance to one citizen, one level and one
 * blueprint.
 */
final class RentalBuildLadderAccess {
    /**
     * Key for one horizontal row of the blueprint within a layer: y plus the other horizontal
     * coordinate, which is z for rows running along x and x for rows running along z.
     */
    private record LayerLine(int y, int cross) {}

    /**
     * Upper bound on the rise tick accepts and on every rung span searched or accepted;
     * climbNeededTo also scans this many blocks above the feet.
     */
    private static final int MAX_COLUMN_HEIGHT = 32;
    /**
     * Back-off applied after a rejection, between escape probes and between retained-route
     * searches.
     */
    private static final long RETRY_NANOS = TimeUnit.SECONDS.toNanos(1L);
    /**
     * Climb time budget counted from plan creation: 10 s plus 600 ms per level of rise (see Plan);
     * the escape climb uses the base alone.
     */
    private static final long APPROACH_BASE_NANOS = TimeUnit.SECONDS.toNanos(10L);
    private static final long APPROACH_PER_LEVEL_NANOS = TimeUnit.MILLISECONDS.toNanos(600L);
    /**
     * Squared reach of 3 blocks from the eyes to a rung's centre, used by reachable.
     */
    private static final double HAND_REACH_SQ = 9.0D;

    private final RentalCitizenEntity citizen;
    private final ServerLevel level;
    private final Set<BlockPos> blueprintPositions;
    /**
     * For each (y, z) row, the lowest and highest blueprint x as {min, max}; isExteriorColumn
     * reads it for ladders facing east or west.
     */
    private final Map<LayerLine, int[]> xBoundsByYz = new HashMap<>();
    /**
     * For each (y, x) row, the lowest and highest blueprint z as {min, max}; read for ladders
     * facing north or south.
     */
    private final Map<LayerLine, int[]> zBoundsByYx = new HashMap<>();
    /**
     * mayModify gates every cell that a rung, support, stand or sweep touches, and ownsTarget
     * tells whether the current task still holds the target; both are re-tested on every check
     * rather than cached.
     */
    private final Predicate<BlockPos> mayModify;
    private final Predicate<BlockPos> ownsTarget;
    /**
     * Every deadline and retry time in this class is compared against this nanosecond clock, not
     * against game ticks.
     */
    private final LongSupplier monotonicNanos;

    /**
     * The one active column plan, or null while none is chosen; reject clears it.
     */
    private Plan plan;
    /**
     * Holds a monotonicNanos reading; tick and tickExisting search for no new plan before it.
     */
    private long nextProbeTick = Long.MIN_VALUE;
    /**
     * Last outcome string set by any method here; it stays not-needed until one of them records
     * something.
     */
    private String reason = "not-needed";
    /**
     * Earliest clock reading at which tickEnclosedEscape probes again.
     */
    private long nextEscapeProbeNanos = Long.MIN_VALUE;
    /**
     * Last exterior ladder column known to be climbable. It is set when an exterior plan starts
     * climbing, when findRetainedExteriorPlan succeeds, when findDescentRoute finds an exterior
     * column, and by hasUsableRetainedExteriorRoute.
     */
    private DescentRoute retainedExteriorRoute;
    /**
     * Clock reading before which hasUsableRetainedExteriorRoute does not search again.
     */
    private long nextRetainedRouteProbeTick = Long.MIN_VALUE;

    /**
     * Pays for at most one ladder rung above the feet of a citizen that has no
     * local exit, then climbs it onto the adjacent authored landing.
     *
     * @return true when a usable rung is in place and the escape is climbing or
     *         waiting for a valid exit.
     */
    boolean tickEnclosedEscape(BlockPos target, BooleanSupplier taskCurrent, Predicate<BlockPos> mayBorrowCell,
            Runnable beforeAcquire) {
        // Probe at most once per retry interval.
        long monotonic = monotonicNanos.getAsLong();
        if (monotonic < nextEscapeProbeNanos || taskCurrent == null || !taskCurrent.getAsBoolean()
                || !ownsTarget.test(target)
                || citizen.getNavigationContext().isClimbingLadder()) return false;
        // The retry window is armed only once the task and ownership checks pass, so a call for a
        // stale task does not delay a later probe.
        nextEscapeProbeNanos = monotonic + RETRY_NANOS;
        // Only a grounded, dry, unmounted citizen under normal gravity that has an owner can
        // escape; that owner is pinned into every later geometry check.
        if (!citizen.onGround() || citizen.isInWater() || citizen.isInLava()
                || citizen.isPassenger() || citizen.isNoGravity()
                || citizen.getOwnerUUID() == null) return false;

        BlockPos feet = citizen.blockPosition();
        BlockPos rung = feet.above();
        // Feet must rest within 1/8 block of the block floor. The floor must be loaded and sturdy
        // on top, the current body collision-free, and the cell directly above the feet, where the
        // rung goes, borrowable.
        if (Math.abs(citizen.getY() - feet.getY()) > 0.125D
                || !loaded(citizen.getBoundingBox())
                || !full(feet.below())
                || !level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                || !level.noCollision(citizen, citizen.getBoundingBox())
                || !mayBorrowCell.test(rung)) return false;
        // The escape applies only when hasLocalExit, called here with an empty list, finds no
        // exit.
        if (ConstructionWorkStand.hasLocalExit(level, citizen, citizen.position(),
                List.of(), mayModify)) return false;

        // Captured once so every later escapeGeometry call, including the guard run during the
        // climb, fails if ownership changes mid-escape.
        UUID owner = citizen.getOwnerUUID();
        // Facings are tried in turn. The first one whose support and geometry pass either
        // continues past an occupied rung or ends the call, so at most one rung is paid per call.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockState ladder = Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, facing);
            // The support is the block the ladder hangs on, behind the rung; its top face is the
            // floor of the landing.
            BlockPos support = rung.relative(facing.getOpposite());
            BlockPos landing = support.above();
            // Only attach to a support that belongs to the blueprint.
            if (!blueprintPositions.contains(support)
                    || !escapeGeometry(rung, ladder, landing, owner, taskCurrent, mayBorrowCell)) continue;
            // An occupied rung is accepted only if it is already this exact ladder and is tracked
            // as placed scaffolding, so a rung paid for on an earlier probe is reused instead of
            // paid for again.
            BlockState before = level.getBlockState(rung);
            if (!before.isAir() && (!before.equals(ladder)
                    || !citizen.getLadderHelper().isPlacedScaffolding(rung))) continue;
            if (before.isAir()) {
                SimpleContainer inventory = citizen.getInventory();
                boolean paid = false;
                // Array cell so the charge lambda can report back that it actually debited the
                // stack; tracking below requires that flag as well as the ladder being present.
                boolean[] charged = {false};
                // Only the first slot holding ladders is tried: the loop breaks after it whatever
                // the outcome.
                for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                    ItemStack stack = inventory.getItem(slot);
                    if (stack.isEmpty() || !stack.is(Items.LADDER)) continue;
                    final int paidSlot = slot;
                    // Snapshot used both to check at charge time that the slot is unchanged and to
                    // restore the slot on refund.
                    ItemStack original = stack.copy();
                    // Four callbacks. The first charges one ladder only if the slot still matches
                    // the snapshot in item, components and count. The second places the ladder
                    // only if the geometry still holds and the cell is still air, then checks the
                    // placed state and that it can survive. The third restores the previous state
                    // when the cell now holds this ladder and may be modified. The fourth refunds
                    // the ladder to the slot.
                    paid = RentalPlacementTransaction.commit(
                            () -> {
                                ItemStack current = inventory.getItem(paidSlot);
                                if (!ItemStack.isSameItemSameComponents(current, original)
                                        || current.getCount() != original.getCount()) return false;
                                current.shrink(1);
                                if (current.isEmpty()) inventory.setItem(paidSlot, ItemStack.EMPTY);
                                inventory.setChanged();
                                charged[0] = true;
                                return true;
                            },
                            () -> escapeGeometry(rung, ladder, landing, owner, taskCurrent, mayBorrowCell)
                                    && level.getBlockState(rung).isAir()
                                    && level.setBlock(rung, ladder, 3)
                                    && level.getBlockState(rung).equals(ladder)
                                    && ladder.canSurvive(level, rung),
                            () -> full(rung) && (level.getBlockState(rung).equals(before)
                                    || mayModify.test(rung) && level.getBlockState(rung).equals(ladder)
                                    && level.setBlock(rung, before, 3)
                                    && level.getBlockState(rung).equals(before)),
                            () -> refund(inventory, paidSlot, original));
                    // The rung is tracked as this citizen's scaffolding and its cached climb data
                    // is dropped, so later probes, descent searches and climbs see the new block.
                    if (charged[0] && full(rung) && level.getBlockState(rung).equals(ladder)) {
                        citizen.getLadderHelper().addPlacedScaffolding(rung);
                        citizen.getNavigationContext().getLadderClimbing().invalidateCache(rung);
                    }
                    break;
                }
                // No ladder item, or the transaction did not succeed: the failure is recorded and
                // the next probe waits one retry interval.
                if (!paid) {
                    reason = "enclosure-rung-not-paid-or-placed";
                    return false;
                }
            }

            // The cache is cleared again so validation reads the rung as it is now, including a
            // rung reused from an earlier probe.
            LadderClimbingSystem climbing = citizen.getNavigationContext().getLadderClimbing();
            climbing.invalidateCache(rung);
            // Asks for a climb from the rung to one block above it.
            var validation = climbing.validateClimb(rung, rung.getY() + 1);
            // The climb must be exactly the one-rung column, and its exit must itself pass
            // escapeGeometry. Otherwise the paid rung stays in place and true is returned while
            // the escape waits.
            if (!validation.valid || validation.column == null
                    || !validation.column.bottomPos.equals(rung)
                    || !validation.column.topPos.equals(rung)
                    || !escapeGeometry(rung, ladder, validation.exitPoint, owner,
                    taskCurrent, mayBorrowCell)) {
                reason = "enclosure-rung-waits-for-valid-exit";
                return true;
            }
            // Immutable copy because the guard below keeps using the exit for the whole climb.
            BlockPos exit = validation.exitPoint.immutable();
            // The deadline is a fixed 10 s from this probe and does not depend on the rise.
            long throughExitDeadline = monotonic + APPROACH_BASE_NANOS;
            // beforeAcquire runs before navigation stops and before the climb is requested.
            beforeAcquire.run();
            citizen.stopManagedNavigation();
            // The guard turns false once the deadline passes, the escape geometry toward the exit
            // fails, or the rung no longer holds this ladder.
            boolean started = climbing.startGuardedExistingLadder(validation, exit.getY(),
                    () -> monotonicNanos.getAsLong() <= throughExitDeadline
                            && escapeGeometry(rung, ladder, exit, owner, taskCurrent, mayBorrowCell)
                            && level.getBlockState(rung).equals(ladder));
            // True is returned even when acquisition is rejected; reason tells the two outcomes
            // apart.
            reason = started ? "climbing-paid-enclosure-rung" : "enclosure-rung-acquisition-rejected";
            return true;
        }
        return false;
    }

    /**
     * Checks whether a one-rung climb from rung onto landing is possible right now. The task and
     * owner must be unchanged, the landing exactly one block up and one horizontal step away, and
     * the cells loaded, modifiable and borrowable. The landing must be safe, the rung free of a
     * block entity, the support sturdy toward the ladder, and three body sweeps clear.
     */
    private boolean escapeGeometry(BlockPos rung, BlockState ladder, BlockPos landing,
            UUID owner, BooleanSupplier taskCurrent, Predicate<BlockPos> mayBorrowCell) {
        // Manhattan test example: rung (10, 65, 4) with landing (10, 66, 5) gives 0 + 1 = 1 and
        // passes; a diagonal landing at (11, 66, 5) gives 2 and fails.
        if (!taskCurrent.getAsBoolean() || !Objects.equals(owner, citizen.getOwnerUUID())
                || landing == null || landing.getY() != rung.getY() + 1
                || Math.abs(landing.getX() - rung.getX())
                + Math.abs(landing.getZ() - rung.getZ()) != 1
                || !mayBorrowCell.test(rung) || !full(rung) || !full(landing.below())
                || !mayModify.test(rung) || !safeStand(landing)
                || level.getBlockEntity(rung) != null) return false;

        // The support behind the rung must be a sturdy, modifiable face.
        BlockPos support = rung.relative(ladder.getValue(LadderBlock.FACING).getOpposite());
        if (!full(support) || !mayModify.test(support)
                || !level.getBlockState(support).isFaceSturdy(level, support,
                ladder.getValue(LadderBlock.FACING)) || !ladder.canSurvive(level, rung)) return false;
        // The rung may already hold the same ladder, because this check runs again after placement
        // and throughout the climb.
        BlockState current = level.getBlockState(rung);
        if (!current.isAir() && !current.equals(ladder)) return false;
        // Vertical sweep of the body from the cell below the rung to the cell above it, lifted 1/8
        // block for clearance at the top.
        AABB column = bodyAt(rung.below()).minmax(bodyAt(rung.above()).move(0.0D, 0.125D, 0.0D));
        // Sideways sweep from the body above the rung to the body on the landing, including the
        // landing position lifted 1/8 block.
        AABB climb = bodyAt(rung.above()).minmax(bodyAt(landing))
                .minmax(bodyAt(landing).move(0.0D, 0.125D, 0.0D));
        AABB body = citizen.getBoundingBox();
        // Horizontal offset from the citizen to the rung's centre; it limits how far off the
        // citizen may be and builds the centring sweep.
        double dx = rung.getX() + 0.5D - citizen.getX();
        double dz = rung.getZ() + 0.5D - citizen.getZ();
        // A wider horizontal offset is tolerated while exiting.
        boolean exiting = citizen.getNavigationContext().getLadderClimbing().getState()
                == LadderClimbingSystem.ClimbState.EXITING;
        // Limits: within 0.8 blocks of the rung centre (0.64 squared), or 1.25 blocks (1.5625)
        // while exiting; vertically no lower than 1.125 below the rung and no higher than 0.3
        // above the landing.
        if (dx * dx + dz * dz > (exiting ? 1.5625D : 0.64D)
                || citizen.getY() < rung.getY() - 1.125D
                || citizen.getY() > landing.getY() + 0.3D) return false;
        // Each sweep must be dry, modifiable, free of collisions and clear of the ladder shape.
        AABB centering = body.minmax(body.move(dx, 0.0D, dz));
        // The centring sweep runs from the current body to the body centred over the rung. Each of
        // the three sweeps is tested for fluid and permission, then for entity and block
        // collisions, then against every box of the ladder's collision shape moved into world
        // coordinates.
        for (AABB sweep : List.of(column, climb, centering)) {
            if (!escapeDryAllowed(sweep)
                    || !level.noCollision(citizen, sweep)) return false;
            // The ladder's boxes must not cut any sweep, so the rung never overlaps space the body
            // passes through.
            for (AABB shape : ladder.getCollisionShape(level, rung).toAabbs()) {
                if (shape.move(rung.getX(), rung.getY(), rung.getZ()).intersects(sweep)) return false;
            }
        }
        return true;
    }

    /**
     * Walks every block cell a sweep overlaps and requires each cell to be modifiable and free of
     * fluid. The 0.0001 trim on the upper side keeps a box that ends exactly on a block boundary
     * from counting the next cell: maxX 11.0 gives floor(10.9999) = 10.
     */
    private boolean escapeDryAllowed(AABB sweep) {
        if (!loaded(sweep)) return false;
        for (int x = Mth.floor(sweep.minX); x <= Mth.floor(sweep.maxX - 0.0001D); x++) {
            for (int y = Mth.floor(sweep.minY); y <= Mth.floor(sweep.maxY - 0.0001D); y++) {
                for (int z = Mth.floor(sweep.minZ); z <= Mth.floor(sweep.maxZ - 0.0001D); z++) {
                    BlockPos position = new BlockPos(x, y, z);
                    if (!mayModify.test(position)
                            || !level.getBlockState(position).getFluidState().isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses System.nanoTime as the monotonic clock.
     */
    RentalBuildLadderAccess(RentalCitizenEntity citizen, ServerLevel level,
            Collection<BlockPos> blueprintPositions, Predicate<BlockPos> mayModify,
            Predicate<BlockPos> ownsTarget) {
        this(citizen, level, blueprintPositions, mayModify, ownsTarget, System::nanoTime);
    }

    /**
     * Only the clock is null-checked here; the other arguments are stored as given.
     */
    RentalBuildLadderAccess(RentalCitizenEntity citizen, ServerLevel level,
            Collection<BlockPos> blueprintPositions, Predicate<BlockPos> mayModify,
            Predicate<BlockPos> ownsTarget, LongSupplier monotonicNanos) {
        this.citizen = citizen;
        this.level = level;
        this.monotonicNanos = Objects.requireNonNull(monotonicNanos);
        // Blueprint positions are copied into a new set as immutable positions. Each one also
        // widens the x range of its (y, z) row and the z range of its (y, x) row.
        this.blueprintPositions = new HashSet<>();
        for (BlockPos blueprintPosition : blueprintPositions) {
            BlockPos authored = blueprintPosition.immutable();
            this.blueprintPositions.add(authored);
            includeBound(xBoundsByYz, new LayerLine(authored.getY(), authored.getZ()), authored.getX());
            includeBound(zBoundsByYx, new LayerLine(authored.getY(), authored.getX()), authored.getZ());
        }
        this.mayModify = mayModify;
        this.ownsTarget = ownsTarget;
    }

    /**
     * Widens a row's {min, max} range to include the coordinate, and a new row starts as {c, c}.
     * Example: x values 5, 3 and 8 on one row give {5, 5}, then {3, 5}, then {3, 8}.
     */
    private static void includeBound(Map<LayerLine, int[]> rows, LayerLine row, int coordinate) {
        int[] bounds = rows.computeIfAbsent(row, ignored -> new int[] {coordinate, coordinate});
        bounds[0] = Math.min(bounds[0], coordinate);
        bounds[1] = Math.max(bounds[1], coordinate);
    }

    /**
     * Last outcome string recorded by any method of this class.
     */
    String reason() {
        return reason;
    }

    /**
     * Estimates how high the citizen must climb to reach standPos: the net rise, or more if the
     * straight line there crosses a taller obstacle. Each intermediate cell on a line of Chebyshev
     * steps is scanned downward from 32 above the feet. The scan stops at the first block sturdy
     * on top that is higher than the highest found so far.
     */
    private int climbNeededTo(BlockPos standPos) {
        BlockPos feet = citizen.blockPosition();
        int netRise = standPos.getY() - feet.getY();
        int dx = standPos.getX() - feet.getX();
        int dz = standPos.getZ() - feet.getZ();
        // The number of steps is the larger horizontal distance; the start and end cells are not
        // sampled.
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        // Directly above or below the feet there is nothing in between to sample.
        if (steps == 0) return netRise;
        int highest = feet.getY();
        for (int s = 1; s < steps; s++) {
            int px = feet.getX() + Math.round(dx * (float) s / (float) steps);
            int pz = feet.getZ() + Math.round(dz * (float) s / (float) steps);
            // Example: feet at y 64 and a stand three blocks east at y 66. If the first sampled
            // cell has a block sturdy on top at y 68, highest becomes 68 and the result is max(2,
            // 68 + 1 - 64) = 5.
            for (int y = feet.getY() + MAX_COLUMN_HEIGHT; y > highest; --y) {
                BlockPos support = new BlockPos(px, y, pz);
                if (level.isLoaded(support) && level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                    highest = y;
                    break;
                }
            }
        }
        return Math.max(netRise, highest + 1 - feet.getY());
    }

    /**
     * No exterior requirement.
     */
    boolean tick(BlockPos target, BlockPos standPos) {
        return tick(target, standPos, false);
    }

    /**
     * The retained landing must be at least as high as the stand. A null stand yields
     * Integer.MAX_VALUE, though the four-argument form rejects a null stand anyway.
     */
    boolean tick(BlockPos target, BlockPos standPos, boolean requireExterior) {
        return tick(target, standPos, requireExterior,
                standPos == null ? Integer.MAX_VALUE : standPos.getY());
    }

    /**
     * Advances the plan by at most one step per call and returns true while this object is working
     * toward the stand or climbing to it. Steps in order: drop a plan made for another target or
     * exterior flag, defer to a climb already running, close a plan whose climb ended, search for
     * a new plan if the retry window allows, then approach the base, place one rung, start an
     * extension climb, or start the final climb.
     */
    boolean tick(BlockPos target, BlockPos standPos, boolean requireExterior,
            int minimumRetainedLandingY) {
        long now = monotonicNanos.getAsLong();
        // A lost target ends everything and arms the retry window.
        if (target == null || standPos == null || !ownsTarget.test(target)) return reject("task-changed", now);
        // A plan built for a different target or exterior flag is dropped without the retry delay.
        if (plan != null && (!plan.target.equals(target) || plan.exteriorRequired != requireExterior)) plan = null;
        // While any ladder climb runs, true is reported only if it is this plan's climb.
        if (citizen.getNavigationContext().isClimbingLadder()) return plan != null && plan.climbing;
        // This plan's climb has ended. Whether the citizen landed on a usable stand or not, the
        // plan is cleared through reject, which also arms the retry window; only reason differs.
        if (plan != null && plan.climbing) {
            boolean landed = atFeet(plan.stand) && ConstructionWorkStand.canWorkFrom(level, citizen, target, null, mayModify);
            return reject(landed ? "landed" : "traversal-ended-without-work-stand", now);
        }
        if (plan == null) {
            if (now < nextProbeTick) return false;
            // With an exterior requirement, an already complete tracked exterior column is tried
            // before any new one.
            if (requireExterior) plan = findRetainedExteriorPlan(target, minimumRetainedLandingY, now);
        }
        if (plan == null) {
            // The 144 limit is 12 blocks squared, measured from the citizen to the stand's centre.
            double dx = standPos.getX() + 0.5D - citizen.getX();
            double dz = standPos.getZ() + 0.5D - citizen.getZ();
            // Only stands within 12 blocks horizontally are handled locally.
            if (dx * dx + dz * dz > 144.0D) {
                return reject("stand-outside-local-height-access", now);
            }
            int rise = climbNeededTo(standPos);
            // A rise under 2 is not handled by a ladder here, and a rise over 32 exceeds the
            // column limit.
            if (rise < 2 || rise > MAX_COLUMN_HEIGHT) return reject("stand-outside-local-height-access", now);
            plan = findPlan(target, standPos, now, requireExterior);
            if (plan == null) return reject(requireExterior
                    ? "no-supported-exterior-column" : "no-supported-nonblueprint-column", now);
        }
        Plan active = plan;
        // Every call proves the plan again, so a change in the world or in ownership, or an
        // expired deadline, drops it.
        if (now > active.deadline || !validPlan(active, false)) return reject("access-proof-changed-or-expired", now);
        // The whole shortfall must be covered by ladders in inventory, so no rung is paid for
        // while the column cannot be finished.
        if (!hasRemainingLadders(active)) return reject("not-enough-ladders-for-safe-extension", now);
        // Walks to the bottom rung cell unless the citizen already stands there or is already
        // centred on valid rungs of this column.
        if (!atFeet(active.bottom) && !onExistingColumn(active)) {
            reason = "approaching-ladder-base";
            if (!citizen.smartNavigateTo(active.bottom, 1.0D)) return reject("ladder-base-route-failed", now);
            return true;
        }
        // Skips up past rungs already in place; validPlan has already required each existing
        // ladder to have the plan's facing.
        int nextY = active.bottom.getY();
        while (nextY <= active.top.getY() && level.getBlockState(active.bottom.atY(nextY)).is(Blocks.LADDER)) ++nextY;
        if (nextY <= active.top.getY()) {
            BlockPos rung = active.bottom.atY(nextY);
            if (!reachable(rung)) {
                // Out of reach while already on the column: place the
                // remaining rungs one by one during a guarded climb.
                if (rung.getY() > citizen.blockPosition().getY() + 2 && onExistingColumn(active)) {
                    // Checked again just before control is handed to the climbing system.
                    if (!hasRemainingLadders(active)) return reject("not-enough-ladders-for-safe-extension", now);
                    LadderClimbingSystem climbing = citizen.getNavigationContext().getLadderClimbing();
                    citizen.stopManagedNavigation();
                    // The flags are set before the start call because validTraversal, the guard,
                    // requires climbing to be true; climbing is cleared again if acquisition
                    // fails.
                    active.climbing = true;
                    active.extending = true;
                    // The climbing system receives validTraversal as its guard and placeOneRung as
                    // the way to add each further rung; placeOneRung repeats its own site and
                    // reach checks.
                    if (!climbing.startGuardedLadderExtension(active.bottom, active.top, active.stand,
                            () -> validTraversal(active), next -> placeOneRung(active, next))) {
                        active.climbing = false;
                        return reject("progressive-traversal-not-acquired", now);
                    }
                    reason = "extending-paid-column-while-climbing";
                    return true;
                }
                // A rung out of reach but no more than two above the feet, or any rung while the
                // citizen is not on the column, cannot be placed from here.
                return reject("next-rung-outside-real-reach", now);
            }
            // One rung per call; the next call continues from the new top.
            if (!placeOneRung(active, rung)) return reject("rung-payment-or-placement-rejected", now);
            reason = "placed-one-paid-rung";
            return true;
        }
        LadderClimbingSystem climbing = citizen.getNavigationContext().getLadderClimbing();
        // Every rung is present, so the plan must now pass as a complete column.
        if (!validPlan(active, true)) return reject("completed-column-invalid", now);
        var validation = climbing.validateClimb(active.bottom, active.stand.getY());
        // The climbing system must agree exactly: its column runs from this bottom to this top and
        // its exit is the stand.
        if (!validation.valid || !active.stand.equals(validation.exitPoint)
                || !active.bottom.equals(validation.column.bottomPos)
                || !active.top.equals(validation.column.topPos)) {
            return reject("no-exact-walltop-landing", now);
        }
        // Stop managed navigation before handing movement to the climb.
        citizen.stopManagedNavigation();
        active.climbing = true;
        // validTraversal runs with extending false here, so it requires the complete column
        // throughout.
        if (!climbing.startGuardedExistingLadder(validation, active.stand.getY(), () -> validTraversal(active))) {
            active.climbing = false;
            return reject("existing-traversal-not-acquired", now);
        }
        // A climbed exterior column is remembered as the retained route.
        if (active.exterior) {
            retainedExteriorRoute = new DescentRoute(active.top, active.stand,
                    active.bottom.getY(), true, active.facing);
        }
        reason = "climbing-complete-paid-column";
        return true;
    }

    /**
     * Continues only on a column whose rungs are all already in place,
     * preferring a retained exterior column.
     */
    boolean tickExisting(BlockPos target, BlockPos standPos,
            boolean requireExterior, int minimumRetainedLandingY) {
        long now = monotonicNanos.getAsLong();
        if (target == null || standPos == null || !ownsTarget.test(target)) {
            return reject("task-changed", now);
        }
        if (plan != null && (!plan.target.equals(target)
                || plan.exteriorRequired != requireExterior)) plan = null;
        if (plan == null) {
            if (now < nextProbeTick) return false;
            plan = findRetainedExteriorPlan(target, minimumRetainedLandingY, now);
            // Rebuilt with the caller's exterior flag because findRetainedExteriorPlan always
            // marks exteriorRequired true, and tick drops any plan whose flag differs from its
            // argument.
            if (plan != null) plan = new Plan(target, plan.stand, plan.bottom,
                    plan.facing, plan.owner, now, plan.exterior, requireExterior);
            // Otherwise the ordinary column search runs, which may return an incomplete column.
            if (plan == null) plan = findPlan(target, standPos, now, requireExterior);
        }
        // Unlike tick, nothing may be placed here: the column must already be complete. Example: a
        // column missing its middle rung fails with no-complete-existing-column.
        if (plan == null || !validPlan(plan, true)) {
            return reject("no-complete-existing-column", now);
        }
        // With every rung present, tick approaches the base and climbs without reaching rung
        // placement.
        return tick(target, standPos, requireExterior, minimumRetainedLandingY);
    }

    /**
     * Single failure path: records why, drops the plan and delays the next plan search by one
     * retry interval. It always returns false so callers can return it directly.
     */
    private boolean reject(String why, long now) {
        reason = why;
        plan = null;
        nextProbeTick = now + RETRY_NANOS;
        return false;
    }

    /**
     * Searches the four sides of the block under the stand for a ladder column that ends just
     * below the stand, then returns the nearest candidate of the most preferred category.
     */
    private Plan findPlan(BlockPos target, BlockPos standPos, long now, boolean requireExterior) {
        if (!safeStand(standPos) || citizen.getOwnerUUID() == null) return null;
        Plan best = null; double bestDistance = Double.MAX_VALUE;
        Plan bestExterior = null; double bestExteriorDistance = Double.MAX_VALUE;
        Plan bestExisting = null; double bestExistingDistance = Double.MAX_VALUE;
        Plan bestExistingExterior = null; double bestExistingExteriorDistance = Double.MAX_VALUE;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // The top rung cell is one step toward facing from the block under the stand; the
            // ladder hangs on that block.
            BlockPos topSupport = standPos.below().relative(facing);
            // Walks down at most 32 cells. The first cell above a sturdy floor becomes the bottom
            // and ends this facing, while an unusable rung cell or an unloaded floor cell ends it
            // with no candidate.
            for (int offset = 0; offset < MAX_COLUMN_HEIGHT; ++offset) {
                BlockPos rung = topSupport.below(offset);
                if (!validRungSite(rung, facing, false) || !full(rung.below())) break;
                // No sturdy floor yet: keep going down, and the column grows.
                if (!level.getBlockState(rung.below()).isFaceSturdy(level, rung.below(), Direction.UP)) continue;
                boolean exterior = isExteriorColumn(topSupport, facing);
                Plan candidate = new Plan(target, standPos, rung, facing, citizen.getOwnerUUID(),
                        now, exterior, requireExterior);
                // Squared distance from the citizen to the bottom rung's base centre ranks
                // candidates within a category.
                double distance = citizen.distanceToSqr(rung.getX() + 0.5D, rung.getY(), rung.getZ() + 0.5D);
                // A failing candidate ends this facing, because a lower bottom would not be tried.
                if (!validPlan(candidate, false)) break;
                // Categories: exterior with at least one ladder of this facing already in range,
                // new exterior, interior with such a ladder, and new interior.
                if (continuesExistingColumn(candidate) && exterior) {
                    if (distance < bestExistingExteriorDistance) {
                        bestExistingExterior = candidate; bestExistingExteriorDistance = distance;
                    }
                    break;
                }
                if (exterior) {
                    if (distance < bestExteriorDistance) {
                        bestExterior = candidate; bestExteriorDistance = distance;
                    }
                    break;
                }
                if (continuesExistingColumn(candidate)) {
                    if (distance < bestExistingDistance) {
                        bestExisting = candidate; bestExistingDistance = distance;
                    }
                    break;
                }
                if (distance < bestDistance) { best = candidate; bestDistance = distance; }
                break;
            }
        }
        // Preference: existing exterior, new exterior, then (unless exterior is required) existing, new.
        if (bestExistingExterior != null) return bestExistingExterior;
        if (bestExterior != null) return bestExterior;
        if (requireExterior) return null;
        return bestExisting != null ? bestExisting : best;
    }

    /**
     * Builds a plan from ladders this citizen has placed. Each tracked ladder seeds one column,
     * grown down and up over surviving ladders of the same facing. The nearest complete exterior
     * column whose landing is at or above minimumLandingY wins.
     */
    private Plan findRetainedExteriorPlan(BlockPos target, int minimumLandingY, long now) {
        Set<Long> examinedColumns = new HashSet<>();
        Plan best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos owned : citizen.getLadderHelper().getPlacedScaffolding()) {
            if (owned == null || !full(owned)) continue;
            BlockState owned_state = level.getBlockState(owned);
            if (!owned_state.is(Blocks.LADDER)
                    || !owned_state.hasProperty(LadderBlock.FACING)) continue;
            Direction facing = owned_state.getValue(LadderBlock.FACING);
            // columnKey keeps the same column from being examined again through another of its
            // rungs.
            long columnKey = columnKey(owned, facing);
            if (!examinedColumns.add(columnKey)) continue;

            int bottomY = owned.getY();
            int topY = owned.getY();
            // Both extensions stop at the build limits and once the span reaches
            // MAX_COLUMN_HEIGHT, so a longer column is cut to the part around the seed.
            while (bottomY > level.getMinBuildHeight()
                    && topY - bottomY < MAX_COLUMN_HEIGHT
                    && sameRealLadder(owned.atY(bottomY - 1), facing)) {
                --bottomY;
            }
            while (topY + 1 < level.getMaxBuildHeight()
                    && topY - bottomY < MAX_COLUMN_HEIGHT
                    && sameRealLadder(owned.atY(topY + 1), facing)) {
                ++topY;
            }
            BlockPos top = owned.atY(topY);
            // The landing is on top of the block the top rung hangs on.
            BlockPos landing = top.relative(facing.getOpposite()).above();
            if (landing.getY() < minimumLandingY || !safeStand(landing)
                    || !isExteriorColumn(top, facing)) continue;
            // Plan derives its top from the landing (landing y - 1), which equals topY here.
            Plan candidate = new Plan(target, landing, owned.atY(bottomY),
                    facing, citizen.getOwnerUUID(), now, true, true);
            // Only a column with every rung in place is retained.
            if (!validPlan(candidate, true)) continue;
            double distance = citizen.distanceToSqr(
                    candidate.bottom.getX() + 0.5D, candidate.bottom.getY(),
                    candidate.bottom.getZ() + 0.5D);
            if (distance < bestDistance) { best = candidate; bestDistance = distance; }
        }
        // A successful search also replaces the retained route.
        if (best != null) {
            retainedExteriorRoute = new DescentRoute(best.top, best.stand,
                    best.bottom.getY(), true, best.facing);
        }
        return best;
    }

    /**
     * A column is exterior when the block it hangs on is a blueprint position at the outer end of
     * its row in the ladder's facing. Example: blueprint x on row (y 64, z 10) spans 3 to 8. A
     * WEST-facing ladder hanging on x 3, or an EAST-facing one on x 8, is exterior; one hanging on
     * x 5 is not.
     */
    private boolean isExteriorColumn(BlockPos topSupport, Direction facing) {
        if (topSupport == null || facing == null || facing.getAxis().isVertical()) return false;
        // The block behind the given cell, on the side opposite the facing.
        BlockPos owned = topSupport.relative(facing.getOpposite());
        if (!blueprintPositions.contains(owned)) return false;
        if (facing.getAxis() == Direction.Axis.X) {
            int[] bounds = xBoundsByYz.get(new LayerLine(owned.getY(), owned.getZ()));
            return bounds != null && (facing == Direction.WEST
                    ? owned.getX() == bounds[0] : owned.getX() == bounds[1]);
        }
        int[] bounds = zBoundsByYx.get(new LayerLine(owned.getY(), owned.getX()));
        return bounds != null && (facing == Direction.NORTH
                ? owned.getZ() == bounds[0] : owned.getZ() == bounds[1]);
    }

    /**
     * A tracked ladder column to climb down: its top rung, the landing beside and above it, the
     * lowest rung's y, whether it is exterior, and its facing.
     */
    record DescentRoute(BlockPos topRung, BlockPos landing, int bottomY,
            boolean exterior, Direction facing) {}

    /**
     * A tracked pillar of solid blocks: the top block, the landing on it, and the lowest y.
     */
    record PillarDescentRoute(BlockPos topStep, BlockPos landing, int bottomY) {}

    /**
     * Finds the nearest contiguous tracked pillar of owned blocks on an exterior
     * access column whose top can be stood on.
     */
    PillarDescentRoute findPillarDescentRoute(int exitBelowY) {
        Set<Long> examined = new HashSet<>();
        PillarDescentRoute best = null; double bestDistance = Double.MAX_VALUE;
        var tracked = citizen.getLadderHelper().getPlacedScaffolding();
        for (BlockPos seed : tracked) {
            if (seed == null) continue;
            // Packs x into the high 32 bits and z into the low 32, so each tracked x, z column is
            // processed once.
            long key = ((long) seed.getX() << 32) | (seed.getZ() & 0xFFFFFFFFL);
            if (!examined.add(key)) continue;
            int bottom = Integer.MAX_VALUE;
            int top = Integer.MIN_VALUE;
            // Bottom and top come only from tracked, loaded pillar blocks in this column; gaps
            // between them are checked next.
            for (BlockPos owned : tracked) {
                if (owned == null || owned.getX() != seed.getX()
                        || owned.getZ() != seed.getZ() || !full(owned)) continue;
                BlockState state = level.getBlockState(owned);
                if (!isOwnedPillarState(state)) continue;
                bottom = Math.min(bottom, owned.getY());
                top = Math.max(top, owned.getY());
            }
            // Skips columns with no pillar block, columns that do not reach below exitBelowY, and
            // spans of 32 or more.
            if (bottom == Integer.MAX_VALUE || bottom >= exitBelowY
                    || top - bottom >= MAX_COLUMN_HEIGHT) continue;
            boolean continuous = true;
            // Every cell from bottom to top must be tracked, loaded and a pillar block.
            for (int y = bottom; y <= top; ++y) {
                BlockPos step = seed.atY(y);
                if (!citizen.getLadderHelper().isPlacedScaffolding(step)
                        || !full(step) || !isOwnedPillarState(level.getBlockState(step))) {
                    continuous = false;
                    break;
                }
            }
            BlockPos topStep = seed.atY(top);
            BlockPos landing = topStep.above();
            // The landing must be no more than about one block above the citizen, floor(y + 1.25):
            // a citizen at y 70.8 allows a landing up to y 72.
            if (!continuous || !isTrackedExteriorAccessColumn(topStep)
                    || landing.getY() > Mth.floor(citizen.getY() + 1.25D)
                    || !safePillarLanding(landing)) continue;
            double distance = citizen.distanceToSqr(
                    landing.getX() + 0.5D, landing.getY(), landing.getZ() + 0.5D);
            // The landing nearest the citizen wins.
            if (distance < bestDistance) {
                best = new PillarDescentRoute(topStep.immutable(),
                        landing.immutable(), bottom);
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * The landing cell and the cell above must have no collision shape and no fluid, the block
     * beneath must be a pillar block, and the body placed on the landing must be collision-free.
     */
    private boolean safePillarLanding(BlockPos landing) {
        if (landing == null || !full(landing) || !full(landing.above())
                || !full(landing.below())) return false;
        BlockState feet = level.getBlockState(landing);
        BlockState head = level.getBlockState(landing.above());
        BlockState support = level.getBlockState(landing.below());
        return isOwnedPillarState(support)
                && feet.getCollisionShape(level, landing).isEmpty()
                && head.getCollisionShape(level, landing.above()).isEmpty()
                && feet.getFluidState().isEmpty() && head.getFluidState().isEmpty()
                && level.noCollision(citizen, bodyAt(landing));
    }

    /**
     * Block kinds that count as a pillar step, both for tracking checks and for the landing's
     * floor.
     */
    private static boolean isOwnedPillarState(BlockState state) {
        return state.is(Blocks.SCAFFOLDING) || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.DIRT) || state.is(Blocks.STONE);
    }

    /** A missing rung in a tracked exterior ladder column. */
    record LadderRepair(BlockPos rung, Direction facing) {}

    /**
     * Finds one missing rung to restore in a tracked exterior ladder column. A column's range is
     * every tracked position in that x, z, and each cell must be either a surviving ladder of the
     * seed's facing or empty air. Among the air cells, the one nearest the citizen's height is
     * returned.
     */
    LadderRepair findTrackedExteriorLadderGap(int exitBelowY) {
        var tracked = citizen.getLadderHelper().getPlacedScaffolding();
        if (tracked.isEmpty()) return null;
        Set<Long> trackedPositions = new HashSet<>();
        // Packed positions for quick membership tests in the loops below.
        for (BlockPos owned : tracked) if (owned != null) trackedPositions.add(owned.asLong());
        LadderRepair best = null;
        long bestDistance = Long.MAX_VALUE;
        for (BlockPos seed : tracked) {
            if (seed == null || !full(seed)) continue;
            // Only a tracked cell holding a surviving ladder can seed a column, and its facing is
            // applied to the whole column.
            Direction facing = realLadderFacing(seed);
            if (facing == null) continue;
            int bottom = seed.getY();
            int top = seed.getY();
            for (BlockPos owned : tracked) {
                if (owned == null || owned.getX() != seed.getX()
                        || owned.getZ() != seed.getZ()) continue;
                bottom = Math.min(bottom, owned.getY());
                top = Math.max(top, owned.getY());
            }
            // The column must reach below exitBelowY and span at least two cells but fewer than
            // 32.
            if (bottom >= exitBelowY || top <= bottom || (long) top - bottom >= MAX_COLUMN_HEIGHT) continue;
            BlockPos topStep = seed.atY(top);
            BlockPos landing = topStep.relative(facing.getOpposite()).above();
            // The landing uses the same height limit and safety test as the descent searches.
            if (landing.getY() > Mth.floor(citizen.getY() + 1.25D) || !safeStand(landing)) continue;

            boolean compatible = true;
            boolean exterior = false;
            // Every cell must be tracked and loaded. A cell that is neither a ladder of this
            // facing nor air without fluid or a block entity rules the whole column out.
            for (int y = bottom; y <= top; ++y) {
                BlockPos rung = seed.atY(y);
                if (!full(rung) || !trackedPositions.contains(rung.asLong())) {
                    compatible = false;
                    break;
                }
                if (sameRealLadder(rung, facing)) {
                    // The column counts as exterior if any surviving rung in it tests exterior.
                    exterior |= isExteriorColumn(rung, facing);
                    continue;
                }
                BlockState state = level.getBlockState(rung);
                if (!state.isAir() || !state.getFluidState().isEmpty() || level.getBlockEntity(rung) != null) {
                    compatible = false;
                    break;
                }
            }
            if (!compatible || !exterior) continue;
            // Pick the gap closest in height to the citizen, the higher one on a tie.
            for (int y = top; y >= bottom; --y) {
                BlockPos gap = seed.atY(y);
                if (sameRealLadder(gap, facing)) continue;
                // The distance is the squared height difference. Example: citizen floor y 70 with
                // gaps at 68 and 72 gives 4 for both, and 72 is kept.
                long deltaY = (long) Mth.floor(citizen.getY()) - y;
                long distance = deltaY * deltaY;
                if (best == null || distance < bestDistance
                        || distance == bestDistance && y > best.rung().getY()) {
                    best = new LadderRepair(gap.immutable(), facing);
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * True when topStep is tracked and some tracked position in its x, z column lies next to the
     * outer end of a blueprint row for any horizontal facing; no ladder or facing is required at
     * topStep itself.
     */
    boolean isTrackedExteriorAccessColumn(BlockPos topStep) {
        if (topStep == null || !citizen.getLadderHelper().isPlacedScaffolding(topStep)) return false;
        for (BlockPos owned : citizen.getLadderHelper().getPlacedScaffolding()) {
            if (owned == null || owned.getX() != topStep.getX() || owned.getZ() != topStep.getZ()) continue;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                if (isExteriorColumn(owned, facing)) return true;
            }
        }
        return false;
    }

    /**
     * Facing of a surviving, horizontally facing ladder at the cell, or null for any other state
     * or an unloaded cell.
     */
    private Direction realLadderFacing(BlockPos rung) {
        if (!full(rung)) return null;
        BlockState state = level.getBlockState(rung);
        if (!state.is(Blocks.LADDER) || !state.hasProperty(LadderBlock.FACING)
                || !state.canSurvive(level, rung)) return null;
        Direction facing = state.getValue(LadderBlock.FACING);
        return facing.getAxis().isVertical() ? null : facing;
    }

    /**
     * Whether the retained exterior ladder column can still be used for the
     * target; re-searches for one at most once per retry interval.
     */
    boolean hasUsableRetainedExteriorRoute(BlockPos target, int minimumLandingY) {
        if (target == null || !ownsTarget.test(target)) return false;
        // Fast path: the remembered route still checks out.
        if (validRetainedExteriorRoute(retainedExteriorRoute, target, minimumLandingY)) return true;
        // An invalid route is forgotten before any search, so it cannot pass later unchecked.
        retainedExteriorRoute = null;
        long now = monotonicNanos.getAsLong();
        if (now < nextRetainedRouteProbeTick) return false;
        nextRetainedRouteProbeTick = now + RETRY_NANOS;
        // Exterior-only search. findDescentRoute stores any exterior column it finds in
        // retainedExteriorRoute before the check below runs.
        DescentRoute route = findDescentRoute(minimumLandingY, true);
        if (!validRetainedExteriorRoute(route, target, minimumLandingY)) return false;
        retainedExteriorRoute = route;
        return true;
    }

    /**
     * Requires an exterior route with a facing. The landing must be at or above minimumLandingY
     * while the bottom rung is below it, and the span must be 1 to 31. The landing must sit
     * exactly on the block the top rung hangs on, must not be the target, and must be safe, and
     * the column must still test exterior.
     */
    private boolean validRetainedExteriorRoute(DescentRoute route,
            BlockPos target, int minimumLandingY) {
        if (route == null || !route.exterior || route.facing == null
                || route.landing.getY() < minimumLandingY
                || route.bottomY >= minimumLandingY
                || route.topRung.getY() <= route.bottomY
                || route.topRung.getY() - route.bottomY >= MAX_COLUMN_HEIGHT
                || !route.landing.equals(route.topRung.relative(
                        route.facing.getOpposite()).above())
                || target.equals(route.landing) || !safeStand(route.landing)
                || !isExteriorColumn(route.topRung, route.facing)) return false;

        // Require at least one tracked block within this column's range.
        boolean ownedAnchor = false;
        for (BlockPos owned : citizen.getLadderHelper().getPlacedScaffolding()) {
            if (owned != null && owned.getX() == route.topRung.getX()
                    && owned.getZ() == route.topRung.getZ()
                    && owned.getY() >= route.bottomY
                    && owned.getY() <= route.topRung.getY()) {
                ownedAnchor = true;
                break;
            }
        }
        if (!ownedAnchor) return false;
        // Every cell from bottom to top must be a surviving ladder of the route's facing.
        for (int y = route.bottomY; y <= route.topRung.getY(); ++y) {
            if (!sameRealLadder(route.topRung.atY(y), route.facing)) return false;
        }
        return true;
    }

    /**
     * Finds the nearest tracked ladder column that reaches below the given
     * height and whose top landing is safe to stand on.
     */
    DescentRoute findDescentRoute(int exitBelowY) {
        return findDescentRoute(exitBelowY, false);
    }

    /**
     * Exterior columns are preferred; with {@code requireExterior} no interior
     * column is returned.
     */
    DescentRoute findDescentRoute(int exitBelowY, boolean requireExterior) {
        Set<Long> examinedColumns = new HashSet<>();
        DescentRoute bestExterior = null;
        double bestExteriorDistance = Double.MAX_VALUE;
        DescentRoute bestFallback = null;
        double bestFallbackDistance = Double.MAX_VALUE;
        for (BlockPos owned : citizen.getLadderHelper().getPlacedScaffolding()) {
            if (owned == null || !full(owned)) continue;
            BlockState state = level.getBlockState(owned);
            if (!state.is(Blocks.LADDER) || !state.hasProperty(LadderBlock.FACING)) continue;
            Direction facing = state.getValue(LadderBlock.FACING);
            long key = columnKey(owned, facing);
            if (!examinedColumns.add(key)) continue;

            int bottom = owned.getY();
            int top = owned.getY();
            // Grows up and down from the tracked rung over surviving ladders of the same facing,
            // capped at a span of 32.
            while (bottom > level.getMinBuildHeight()
                    && top - bottom < MAX_COLUMN_HEIGHT
                    && sameRealLadder(owned.atY(bottom - 1), facing)) --bottom;
            while (top + 1 < level.getMaxBuildHeight()
                    && top - bottom < MAX_COLUMN_HEIGHT
                    && sameRealLadder(owned.atY(top + 1), facing)) ++top;
            // The column must reach below exitBelowY and have at least two rungs.
            if (bottom >= exitBelowY || top <= bottom) continue;
            BlockPos topRung = owned.atY(top);
            BlockPos landing = topRung.relative(facing.getOpposite()).above();
            // The landing must be no higher than floor(y + 1.25) of the citizen and safe to stand
            // on.
            if (landing.getY() > Mth.floor(citizen.getY() + 1.25D) || !safeStand(landing)) continue;
            boolean exterior = isExteriorColumn(topRung, facing);
            double distance = citizen.distanceToSqr(landing.getX() + 0.5D, landing.getY(), landing.getZ() + 0.5D);
            DescentRoute candidate = new DescentRoute(topRung, landing, bottom, exterior, facing);
            // An exterior candidate that is not nearer than the best exterior one is dropped and
            // never considered as a fallback.
            if (exterior && distance < bestExteriorDistance) {
                bestExteriorDistance = distance;
                bestExterior = candidate;
                continue;
            }
            if (!exterior && distance < bestFallbackDistance) {
                bestFallbackDistance = distance;
                bestFallback = candidate;
            }
        }
        // A found exterior column becomes the retained route.
        if (bestExterior != null) {
            retainedExteriorRoute = bestExterior;
            return bestExterior;
        }
        return requireExterior ? null : bestFallback;
    }

    /**
     * Packs x into the high and z into the low 32 bits, then folds in the facing ordinal so
     * ladders on different sides of one x, z column are examined separately.
     */
    private static long columnKey(BlockPos rung, Direction facing) {
        long xz = ((long) rung.getX() << 32) | (rung.getZ() & 0xFFFFFFFFL);
        return xz * 31L + facing.ordinal();
    }

    /**
     * True only for a loaded cell holding a ladder of exactly this facing that can survive there.
     */
    private boolean sameRealLadder(BlockPos position, Direction facing) {
        if (!full(position)) return false;
        BlockState state = level.getBlockState(position);
        return state.is(Blocks.LADDER)
                && state.hasProperty(LadderBlock.FACING)
                && state.getValue(LadderBlock.FACING) == facing
                && state.canSurvive(level, position);
    }

    /**
     * True if any loaded cell in the planned range already holds a ladder of the plan's facing;
     * survival is left to validPlan.
     */
    private boolean continuesExistingColumn(Plan candidate) {
        for (int y = candidate.bottom.getY(); y <= candidate.top.getY(); ++y) {
            BlockPos position = candidate.bottom.atY(y);
            if (!full(position)) continue;
            BlockState state = level.getBlockState(position);
            if (state.is(Blocks.LADDER)
                    && state.hasProperty(LadderBlock.FACING)
                    && state.getValue(LadderBlock.FACING) == candidate.facing) return true;
        }
        return false;
    }

    /**
     * Proves a plan again from scratch: target still owned, owner unchanged, stand safe and
     * modifiable, sturdy floor under the bottom rung, body sweeps loaded and clear, and every rung
     * cell valid. With requireCompleteColumn each cell must already hold the ladder; without it,
     * empty cells pass if a ladder may be placed there.
     */
    private boolean validPlan(Plan candidate, boolean requireCompleteColumn) {
        if (!ownsTarget.test(candidate.target) || candidate.owner == null
                || !Objects.equals(candidate.owner, citizen.getOwnerUUID())
                || !safeStand(candidate.stand) || !mayModify.test(candidate.stand)
                || !full(candidate.bottom.below()) || !level.getBlockState(candidate.bottom.below())
                .isFaceSturdy(level, candidate.bottom.below(), Direction.UP)) return false;
        // Vertical sweep of the body from the bottom rung up to stand height.
        AABB column = bodyAt(candidate.bottom).minmax(bodyAt(candidate.bottom.atY(candidate.stand.getY())));
        // Sideways sweep from the top of the column onto the stand.
        AABB aboveColumn = bodyAt(candidate.bottom.atY(candidate.stand.getY()))
                .minmax(bodyAt(candidate.stand));
        if (!loaded(column) || !loaded(aboveColumn)
                || !level.noCollision(citizen, column) || !level.noCollision(citizen, aboveColumn)) return false;
        for (int y = candidate.bottom.getY(); y <= candidate.top.getY(); ++y) {
            if (!validRungSite(candidate.bottom.atY(y), candidate.facing, requireCompleteColumn)) return false;
        }
        return true;
    }

    /** Guard re-checked by the climb controller while this plan is being climbed. */
    private boolean validTraversal(Plan candidate) {
        // The identity comparison with plan means that after reject or a new plan, the guard of an
        // older climb fails at once. While extending, validPlan still allows missing rungs above.
        if (plan != candidate || !candidate.climbing
                || monotonicNanos.getAsLong() > candidate.deadline
                || !validPlan(candidate, !candidate.extending)) return false;
        AABB body = citizen.getBoundingBox();
        double horizontal = (candidate.bottom.getX() + 0.5D - citizen.getX())
                * (candidate.bottom.getX() + 0.5D - citizen.getX())
                + (candidate.bottom.getZ() + 0.5D - citizen.getZ())
                * (candidate.bottom.getZ() + 0.5D - citizen.getZ());
        if (citizen.getNavigationContext().getLadderClimbing().getState()
                == LadderClimbingSystem.ClimbState.EXITING) {
            // While exiting, the sweep runs toward the stand instead of the column.
            AABB releaseSweep = body.minmax(bodyAt(candidate.stand));
            // Release window: within 1.25 blocks horizontally of the column and 0.35 blocks
            // vertically of the stand, with the sweep toward the stand clear.
            return horizontal <= 1.5625D
                    && Math.abs(citizen.getY() - candidate.stand.getY()) <= 0.35D
                    && loaded(releaseSweep) && level.noCollision(citizen, releaseSweep);
        }
        // On the column: within 0.8 blocks of its centre, and the sweep to the centred body plus
        // 0.12 upward must be clear.
        if (horizontal > 0.64D) return false;
        AABB centered = body.move(candidate.bottom.getX() + 0.5D - citizen.getX(), 0.0D,
                candidate.bottom.getZ() + 0.5D - citizen.getZ());
        AABB sweep = body.minmax(centered).minmax(centered.move(0.0D, 0.12D, 0.0D));
        return loaded(sweep) && level.noCollision(citizen, sweep);
    }

    /** Whether the citizen is centered on the column with valid rungs up to its feet. */
    private boolean onExistingColumn(Plan candidate) {
        double dx = candidate.bottom.getX() + 0.5D - citizen.getX();
        double dz = candidate.bottom.getZ() + 0.5D - citizen.getZ();
        int currentY = citizen.blockPosition().getY();
        if (dx * dx + dz * dz > 0.64D
                || currentY < candidate.bottom.getY() || currentY > candidate.top.getY()) return false;
        // Rungs from the bottom up to the feet must all be in place; cells above the feet are not
        // checked.
        for (int y = candidate.bottom.getY(); y <= currentY; ++y) {
            if (!validRungSite(candidate.bottom.atY(y), candidate.facing, true)) return false;
        }
        return true;
    }

    /**
     * Counts column cells without a ladder and subtracts every ladder stack in inventory. Example:
     * 5 missing rungs with stacks of 3 and 1 leave 1, so the check fails; the slot loop stops as
     * soon as the count is covered.
     */
    private boolean hasRemainingLadders(Plan candidate) {
        int missing = 0;
        for (int y = candidate.bottom.getY(); y <= candidate.top.getY(); ++y) {
            if (!level.getBlockState(candidate.bottom.atY(y)).is(Blocks.LADDER)) ++missing;
        }
        SimpleContainer inventory = citizen.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize() && missing > 0; ++slot) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.is(Items.LADDER)) missing -= stack.getCount();
        }
        return missing <= 0;
    }

    /**
     * A rung cell must be outside the blueprint, loaded along with its support, both modifiable,
     * dry and free of a block entity. An existing ladder must already have this facing and
     * survive. Otherwise the cell must be air, the caller must not require it occupied, and the
     * ladder helper must allow temporary access there. Finally the support needs a sturdy face
     * toward facing.
     */
    private boolean validRungSite(BlockPos rung, Direction facing, boolean requireOccupied) {
        BlockPos support = rung.relative(facing.getOpposite());
        if (blueprintPositions.contains(rung) || !full(rung) || !full(support)
                || !mayModify.test(rung) || !mayModify.test(support)) return false;
        BlockState current = level.getBlockState(rung);
        if (!current.getFluidState().isEmpty() || level.getBlockEntity(rung) != null) return false;
        if (current.is(Blocks.LADDER)) {
            if (!current.hasProperty(LadderBlock.FACING)
                    || current.getValue(LadderBlock.FACING) != facing
                    || !current.canSurvive(level, rung)) return false;
        } else if (requireOccupied || !current.isAir()
                || !citizen.getLadderHelper().mayPlaceTemporaryAccessAt(rung)) {
            return false;
        }
        // Survival is tested with a fresh ladder state of this facing, even when a ladder is
        // already present.
        BlockState geometry = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing);
        return level.getBlockState(support).isFaceSturdy(level, support, facing) && geometry.canSurvive(level, rung);
    }

    /**
     * A rung is reachable when it lies from one below to two above the feet, its centre is within
     * 3 blocks of the eyes, and a collider ray from the eyes to that centre hits no block.
     */
    private boolean reachable(BlockPos rung) {
        int yDelta = rung.getY() - citizen.blockPosition().getY();
        if (yDelta < -1 || yDelta > 2) return false;
        Vec3 eye = citizen.getEyePosition();
        Vec3 center = Vec3.atCenterOf(rung);
        if (eye.distanceToSqr(center) > HAND_REACH_SQ || !loaded(new AABB(eye, center))) return false;
        return level.clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, citizen)).getType() == HitResult.Type.MISS;
    }

    /**
     * Places exactly one paid rung in a cell of the plan's column. Every plan, site and reach
     * check is repeated because this also runs as the placement callback of an extension climb.
     */
    private boolean placeOneRung(Plan candidate, BlockPos rung) {
        if (rung == null || rung.getX() != candidate.bottom.getX()
                || rung.getZ() != candidate.bottom.getZ()
                || rung.getY() < candidate.bottom.getY() || rung.getY() > candidate.top.getY()
                || !validPlan(candidate, false)
                || !validRungSite(rung, candidate.facing, false) || !reachable(rung)) return false;
        BlockState replacedState = level.getBlockState(rung);
        // Only an empty cell is filled; an existing ladder makes this return false.
        if (!replacedState.isAir()) return false;
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, candidate.facing);
        // The new ladder's collision boxes must not overlap the citizen or any other entity.
        for (AABB local : ladder.getCollisionShape(level, rung).toAabbs()) {
            AABB world = local.move(rung.getX(), rung.getY(), rung.getZ());
            if (world.intersects(citizen.getBoundingBox()) || !level.getEntities(citizen, world).isEmpty()) return false;
        }
        SimpleContainer inventory = citizen.getInventory();
        int ladderSlot = -1;
        // The first slot holding ladders pays.
        for (int slot = 0; slot < inventory.getContainerSize(); ++slot) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.is(Items.LADDER)) { ladderSlot = slot; break; }
        }
        if (ladderSlot < 0) return false;
        final int slot = ladderSlot;
        ItemStack original = inventory.getItem(slot).copy();
        // Same charge, place, restore and refund callbacks as the escape rung; here placement
        // re-checks the plan, the rung site and reach before setting the block.
        boolean success = RentalPlacementTransaction.commit(
                () -> {
                    ItemStack current = inventory.getItem(slot);
                    if (!ItemStack.isSameItemSameComponents(current, original)
                            || current.getCount() != original.getCount()) return false;
                    current.shrink(1);
                    if (current.isEmpty()) inventory.setItem(slot, ItemStack.EMPTY);
                    inventory.setChanged();
                    return true;
                },
                () -> validPlan(candidate, false) && validRungSite(rung, candidate.facing, false)
                        && reachable(rung) && level.setBlock(rung, ladder, 3)
                        && level.getBlockState(rung).equals(ladder) && ladder.canSurvive(level, rung),
                () -> full(rung) && (level.getBlockState(rung).equals(replacedState)
                        || mayModify.test(rung) && level.getBlockState(rung).equals(ladder)
                        && level.setBlock(rung, replacedState, 3)
                        && level.getBlockState(rung).equals(replacedState)),
                () -> refund(inventory, slot, original));
        // Tracking lets findRetainedExteriorPlan, the descent searches and the gap finder find
        // this rung later.
        if (success) {
            citizen.getLadderHelper().addPlacedScaffolding(rung);
            citizen.getNavigationContext().getLadderClimbing().invalidateCache(rung);
        }
        return success;
    }

    /**
     * Gives back one charged ladder. If the slot is exactly as the charge left it, one fewer or
     * emptied from a single item, the snapshot is written back. Otherwise one ladder is added
     * wherever it fits and any remainder drops at the citizen. Example: snapshot 16 and slot now
     * 15 restores 16; slot now 12 adds one ladder instead.
     */
    private void refund(SimpleContainer inventory, int slot, ItemStack original) {
        ItemStack current = inventory.getItem(slot);
        if (original.getCount() == 1 && current.isEmpty()
                || ItemStack.isSameItemSameComponents(current, original)
                && current.getCount() == original.getCount() - 1) {
            inventory.setItem(slot, original.copy());
        } else {
            ItemStack single = original.copy();
            single.setCount(1);
            ItemStack remaining = inventory.addItem(single);
            if (!remaining.isEmpty()) citizen.spawnAtLocation(remaining);
        }
        inventory.setChanged();
    }

    /**
     * True when within 0.8 blocks horizontally of the stand's centre and 1/8 block of its floor.
     */
    private boolean atFeet(BlockPos stand) {
        double dx = citizen.getX() - (stand.getX() + 0.5D);
        double dz = citizen.getZ() - (stand.getZ() + 0.5D);
        return dx * dx + dz * dz <= 0.64D && Math.abs(citizen.getY() - stand.getY()) <= 0.125D;
    }

    /**
     * The citizen's live bounding box moved so its bottom centre sits at the block's bottom
     * centre, keeping the current size.
     */
    private AABB bodyAt(BlockPos stand) {
        return citizen.getBoundingBox().move(stand.getX() + 0.5D - citizen.getX(),
                stand.getY() - citizen.getY(), stand.getZ() + 0.5D - citizen.getZ());
    }

    /**
     * A stand needs a loaded body box and floor, a tile WorkInteractionHelper accepts, and no
     * collision for the body placed there.
     */
    private boolean safeStand(BlockPos stand) {
        AABB sweep = bodyAt(stand);
        return loaded(sweep) && full(stand.below()) && WorkInteractionHelper.isSafeStandTile(level, stand)
                && level.noCollision(citizen, sweep);
    }

    /**
     * True when the position is inside the world height range and the border and its chunk is
     * already available through getChunkNow.
     */
    private boolean full(BlockPos position) {
        return level.isInWorldBounds(position) && level.getWorldBorder().isWithinBounds(position)
                && level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
    }

    /**
     * Rejects non-finite boxes, boxes wider than 4 or taller than 36, boxes outside build height
     * or the border, and boxes whose chunks, widened one block on each side, are not all present.
     * Example: minX 15.5 and maxX 16.2 check chunk x from (15 - 1) >> 4 = 0 to (16 + 1) >> 4 = 1.
     */
    private boolean loaded(AABB sweep) {
        if (!Double.isFinite(sweep.minX) || !Double.isFinite(sweep.minY) || !Double.isFinite(sweep.minZ)
                || !Double.isFinite(sweep.maxX) || !Double.isFinite(sweep.maxY)
                || !Double.isFinite(sweep.maxZ) || sweep.maxX - sweep.minX > 4.0D
                || sweep.maxZ - sweep.minZ > 4.0D || sweep.maxY - sweep.minY > 36.0D
                || sweep.minY < level.getMinBuildHeight() || sweep.maxY > level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(sweep)) return false;
        for (int cx = Mth.floor(sweep.minX) - 1 >> 4; cx <= Mth.floor(sweep.maxX) + 1 >> 4; ++cx) {
            for (int cz = Mth.floor(sweep.minZ) - 1 >> 4; cz <= Mth.floor(sweep.maxZ) + 1 >> 4; ++cz) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        return true;
    }

    /**
     * One chosen column: the target, the stand, the bottom and top rung cells, the facing, the
     * owner at creation, the deadline and the exterior flags. Only climbing and extending change
     * after construction.
     */
    private static final class Plan {
        final BlockPos target;
        final BlockPos stand;
        final BlockPos bottom;
        final BlockPos top;
        final Direction facing;
        final UUID owner;
        final long deadline;
        final boolean exterior;
        final boolean exteriorRequired;
        /**
         * Set while this plan owns a guarded climb; tick uses it to tell a finished climb from one
         * still running.
         */
        boolean climbing;
        /**
         * Set for an extension climb, which lets validTraversal accept rungs not yet placed.
         */
        boolean extending;

        Plan(BlockPos target, BlockPos stand, BlockPos support, Direction facing,
             UUID owner, long now, boolean exterior, boolean exteriorRequired) {
            this.target = target.immutable();
            this.stand = stand.immutable();
            this.bottom = support.immutable();
            // The top rung is one below the stand, so the stand sits beside and above it on the
            // block the ladder hangs on.
            this.top = support.atY(stand.getY() - 1);
            this.facing = facing;
            this.owner = owner;
            this.exterior = exterior;
            this.exteriorRequired = exteriorRequired;
            // Example: a bottom at y 64 and a stand at y 70 give a rise of 6 and a deadline of 10
            // s + 6 × 600 ms = 13.6 s after now.
            long risePenalty = Math.max(0L, stand.getY() - support.getY());
            this.deadline = now + APPROACH_BASE_NANOS + APPROACH_PER_LEVEL_NANOS * risePenalty;
        }
    }
}
