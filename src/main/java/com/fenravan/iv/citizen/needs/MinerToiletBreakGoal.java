/*
 * Runs a daytime toilet break for a miner worker once its hygiene is low: it prefers the toilet
 * block registered for the miner's shaft and otherwise squats beside a nearby wall. canUse gates
 * the break, start picks a target and the first phase, tick dispatches on the phase each tick, and
 * stop restores pose and navigation and records whether the break failed. The phase field, the
 * chosen toiletExitPos or squat spot, and the ownsToilet claim flag are shared between the
 * per-phase tick methods and stop. Failed breaks are counted and rate-limited until
 * resetDailyToiletAttempts clears them.
 */
package com.fenravan.iv.citizen.needs;

import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.DixiKloBlock;
import com.fenravan.iv.world.level.block.entity.DixiKloBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goal for Miners to find and use the DixiKlo registered for their shaft.
 * If no free shaft toilet is available, the miner squats at a spot next to a wall nearby.
 */
public class MinerToiletBreakGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinerToiletBreakGoal.class);

    private final BaseWorkerEntity worker;

    /**
     * State machine for one break. DONE means both idle and finished, and canContinueToUse ends
     * the goal as soon as the phase reaches DONE.
     */
    private enum Phase {
        GOING_TO_TOILET, USING_TOILET, GOING_TO_SQUAT_SPOT, SQUATTING, DONE
    }

    private Phase phase = Phase.DONE;
    private BlockPos targetToilet;
    private BlockPos squatSpot;
    /**
     * Counts ticks spent seated or squatting and is compared against TOILET_DURATION.
     */
    private int actionTicks = 0;
    /**
     * Incremented on every tick but only checked during the two GOING phases. It is reset on
     * arrival and on fallback, so each walk gets its own MAX_NAV_TICKS budget.
     */
    private int navigationTicks = 0;
    /**
     * The sentinel keeps the first cooldown check from blocking: at game time 0, 0 - (-99999) =
     * 99999, which is at least 2400.
     */
    private long lastFailedToiletTick = -99999;
    /**
     * Incremented by stop whenever a break ends without completing. After MAX_FAILED_ATTEMPTS such
     * stops, canUse refuses until resetDailyToiletAttempts runs.
     */
    private int failedAttempts = 0;
    private boolean completedSuccessfully = false;
    /**
     * Set only after this goal has written OCCUPIED=true on the toilet, so releaseAndExitToilet
     * only undoes a claim this goal made.
     */
    private boolean ownsToilet = false;
    /**
     * The stand position in front of the toilet, refreshed each tick while walking there and tried
     * first when leaving.
     */
    private BlockPos toiletExitPos;

    /**
     * Forty ticks is two seconds at the normal 20 ticks per second, and the same length is used
     * for the toilet and for squatting.
     */
    private static final int TOILET_DURATION = 40;
    private static final int MAX_NAV_TICKS = 600;
    private static final float TOILET_NEEDED_THRESHOLD = 65.0F;
    /**
     * With one failure at game tick 10000, canUse stays false until tick 12400.
     */
    private static final int FAILED_TOILET_COOLDOWN = 2400;
    private static final int MAX_FAILED_ATTEMPTS = 2;

    public MinerToiletBreakGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        // MOVE and LOOK stop other goals that need movement or looking from running at the same
        // time as this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Cheap rejections come first: non-miners, dead or sleeping workers, shaft climbing, a state
     * manager that disallows interruption, and night. The failure cap and cooldown follow, and
     * only then the hygiene test.
     */
    @Override
    public boolean canUse() {
        // Only Miners use the shaft toilet goal
        if (!(worker instanceof MinerEntity miner)) {
            return false;
        }

        if (worker.isDeadOrDying() || worker.isSleeping()) {
            return false;
        }

        // Don't interrupt shaft climbing
        if (miner.isInShaftClimbing()) {
            return false;
        }

        var sm = worker.getStateManager();
        if (sm == null || !sm.canInterruptForToilet()) {
            return false;
        }

        // No toilet breaks at night
        if (worker.level() instanceof ServerLevel sl && DayNightDetector.isNight(sl)) {
            return false;
        }

        CitizenNeeds needs = worker.getCitizenNeeds();
        if (needs == null)
            return false;

        if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
            return false;
        }
        if (worker.level() != null) {
            long currentTick = worker.level().getGameTime();
            if (currentTick - lastFailedToiletTick < FAILED_TOILET_COOLDOWN) {
                return false;
            }
        }

        // Either condition is enough, for example a hygiene of 64.9 triggers a break even when the
        // worker is not critically dirty.
        if (needs.isCriticallyDirty())
            return true;
        if (needs.getHygiene() < TOILET_NEEDED_THRESHOLD)
            return true;

        return false;
    }

    /**
     * Resets the daily toilet failure statistics.
     */
    public void resetDailyToiletAttempts() {
        // Clearing both the counter and the timestamp lets the attempt cap and the cooldown in
        // canUse pass again.
        this.failedAttempts = 0;
        this.lastFailedToiletTick = -99999L;
    }

    /**
     * The goal keeps running only while the state manager still reports TOILET_BREAK and the phase
     * is not DONE. An outside state change or reaching DONE both end the goal and lead to stop.
     */
    @Override
    public boolean canContinueToUse() {
        var sm = worker.getStateManager();
        if (sm == null)
            return false;
        return sm.getState() == VillagerStateManager.VillagerDailyState.TOILET_BREAK
                && this.phase != Phase.DONE;
    }

    /**
     * The same goal instance is reused, so all per-break fields are cleared before a target is
     * chosen.
     */
    @Override
    public void start() {
        targetToilet = null;
        squatSpot = null;
        actionTicks = 0;
        navigationTicks = 0;
        completedSuccessfully = false;
        ownsToilet = false;
        toiletExitPos = null;

        var sm = worker.getStateManager();
        if (sm != null) {
            // Entering TOILET_BREAK here is what canContinueToUse checks for on later ticks.
            sm.startBreak(VillagerStateManager.VillagerDailyState.TOILET_BREAK);
        }

        // The mount is remembered before dismounting so stop can remount the worker if
        // shouldRemountAfterNeeds allows it.
        if (worker.isPassenger()) {
            worker.rememberMountState();
            worker.stopRiding();
        }
        worker.setNoGravity(false);

        // Miners only use the toilet registered for their shaft
        if (worker instanceof MinerEntity miner && miner.getShaftId() != null) {
            if (worker.level() instanceof ServerLevel serverLevel) {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                BlockPos dixiKloPos = registry.getDixiKloForShaft(miner.getShaftId());

                if (isAvailableDixiKlo(dixiKloPos)) {
                    LOGGER.debug("[MINER TOILET] Found shaft toilet at {} for shaft {}", dixiKloPos, miner.getShaftId());
                    // The position is kept across many ticks, so an immutable copy is stored.
                    targetToilet = dixiKloPos.immutable();
                    // The door is opened before the walk starts, and tickGoingToToilet reopens it
                    // on every tick on the way.
                    DixiKloBlock.setDoorOpen(worker.level(), targetToilet, true);
                    phase = Phase.GOING_TO_TOILET;
                    return;
                }
                // No toilet available for this shaft - find a safe spot to squat
                LOGGER.debug("[MINER TOILET] No shaft toilet found for shaft {}. Finding squat spot.",
                        miner.getShaftId());
                squatSpot = findSquatSpotNearby();
                if (squatSpot != null) {
                    LOGGER.debug("[MINER TOILET] Miner {} will squat at {}", worker.getId(), squatSpot);
                    phase = Phase.GOING_TO_SQUAT_SPOT;
                    return;
                }
            }
        }

        // Fallback for miners without a shaft toilet
        squatSpot = findSquatSpotNearby();
        if (squatSpot != null) {
            LOGGER.debug("[MINER TOILET] Miner {} (no shaft) will squat at {}", worker.getId(), squatSpot);
            phase = Phase.GOING_TO_SQUAT_SPOT;
        } else {
            LOGGER.warn("[MINER TOILET] Miner {} cannot find any toilet or squat spot. Ending goal.", worker.getId());
            // A DONE phase makes canContinueToUse false right away, and stop then counts this run
            // as a failure.
            phase = Phase.DONE;
        }
    }

    /**
     * Find a safe spot near the miner to squat (next to a wall).
     */
    private BlockPos findSquatSpotNearby() {
        // Searches square rings of radius 1 to 4 at the miner's own height, nearest ring first.
        // For radius 2 the ring covers 16 cells, which is the 5x5 square minus its 3x3 interior.
        // It returns the first cell with empty feet and head, non-empty ground and at least one
        // non-empty horizontal neighbour.
        BlockPos minerPos = worker.blockPosition();
        for (int radius = 1; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // This skips cells inside the ring, because those were already covered at a
                    // smaller radius.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius)
                        continue;

                    BlockPos checkPos = minerPos.offset(dx, 0, dz);
                    if (!worker.level().isLoaded(checkPos) || !worker.level().isLoaded(checkPos.above())
                            || !worker.level().isLoaded(checkPos.below()))
                        continue;

                    BlockPos feetPos = checkPos;
                    BlockPos headPos = checkPos.above();
                    BlockPos groundPos = checkPos.below();

                    // Must be air at feet and head, and solid at ground (to stand on)
                    if (!worker.level().isEmptyBlock(feetPos) || !worker.level().isEmptyBlock(headPos)
                            || worker.level().isEmptyBlock(groundPos)) {
                        continue;
                    }

                    // Require at least one adjacent wall
                    int wallCount = 0;
                    for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                        BlockPos neighbor = checkPos.relative(dir);
                        if (worker.level().isLoaded(neighbor) && !worker.level().isEmptyBlock(neighbor)) {
                            wallCount++;
                        }
                    }

                    if (wallCount >= 1) {
                        return checkPos;
                    }
                }
            }
        }

        // If no wall spot found, try current position
        if (worker.level().isLoaded(minerPos) && worker.level().isLoaded(minerPos.below())) {
            if (!worker.level().isEmptyBlock(minerPos.below())) {
                return minerPos;
            }
        }

        return null;
    }

    @Override
    public void tick() {
        // With navigationTicks at 601 in a GOING phase, a walk to the toilet switches to squatting
        // with a fresh budget, while a walk to a squat spot ends the break.
        navigationTicks++;

        if (navigationTicks > MAX_NAV_TICKS
                && (phase == Phase.GOING_TO_TOILET || phase == Phase.GOING_TO_SQUAT_SPOT)) {
            if (phase == Phase.GOING_TO_TOILET) {
                LOGGER.warn("[MINER TOILET] Miner {} could not reach DixiKlo at {}; using squat fallback",
                        worker.getId(), targetToilet);
                beginSquatFallback();
            } else {
                phase = Phase.DONE;
            }
            return;
        }

        switch (phase) {
            case GOING_TO_TOILET -> tickGoingToToilet();
            case USING_TOILET -> tickUsingToilet();
            case GOING_TO_SQUAT_SPOT -> tickGoingToSquatSpot();
            case SQUATTING -> tickSquatting();
            default -> {
            }
        }
    }

    /**
     * Navigation is halted and the sitting pose and gravity are undone first. Any toilet claim is
     * then released, the worker may remount, and the break is recorded as a failure if it did not
     * complete.
     */
    @Override
    public void stop() {
        NavigationCommandRouter.stop(worker);
        if (worker.isPassenger()) {
            worker.stopRiding();
        }
        worker.setSitting(false);
        worker.setPose(net.minecraft.world.entity.Pose.STANDING);
        worker.setNoGravity(false);
        worker.getNavigation().stop();
        worker.stopSmartNavigation();

        // Releasing here frees the block when the break is interrupted mid-use. If tickUsingToilet
        // already released it, this call does nothing because ownsToilet is false.
        releaseAndExitToilet();

        if (worker.shouldRemountAfterNeeds()) {
            tryRemount();
        }
        worker.clearMountState();

        // Any stop without completion counts as a failure, including an interruption by a state
        // change.
        if (!completedSuccessfully) {
            failedAttempts++;
            if (worker.level() != null) {
                lastFailedToiletTick = worker.level().getGameTime();
            }
        }

        var sm = worker.getStateManager();
        // The break is ended only if the state is still TOILET_BREAK, so a state that was set from
        // outside is left in place.
        if (sm != null && sm.getState() == VillagerStateManager.VillagerDailyState.TOILET_BREAK) {
            sm.endBreak();
        }
    }

    /**
     * Availability is checked again every tick, so a toilet claimed by someone else sends the
     * miner to the squat fallback. Within 1.5 blocks of the stand position the miner is seated,
     * faced along FACING, and the block is marked occupied with its door closed.
     */
    private void tickGoingToToilet() {
        if (!isAvailableDixiKlo(targetToilet)) {
            beginSquatFallback();
            return;
        }

        BlockState toiletState = worker.level().getBlockState(targetToilet);
        BlockPos standPos = DixiKloBlock.getFrontStandPosition(targetToilet, toiletState);
        toiletExitPos = standPos.immutable();
        DixiKloBlock.setDoorOpen(worker.level(), targetToilet, true);

        if (worker.blockPosition().closerThan(standPos, 1.5)) {
            worker.getNavigation().stop();
            worker.stopSmartNavigation();

            toiletState = worker.level().getBlockState(targetToilet);
            // The OCCUPIED flag is read again just before sitting so that two workers arriving
            // together cannot both take the seat.
            if (!(toiletState.getBlock() instanceof DixiKloBlock)
                    || toiletState.getValue(DixiKloBlock.OCCUPIED)) {
                beginSquatFallback();
                return;
            }

            Vec3 seat = DixiKloBlock.getSeatPosition(targetToilet, toiletState);
            worker.setPos(seat.x, seat.y, seat.z);
            worker.setSitting(true);
            worker.setPose(net.minecraft.world.entity.Pose.SITTING);
            worker.setNoGravity(true);

            if (toiletState.hasProperty(DixiKloBlock.FACING)) {
                float yaw = toiletState.getValue(DixiKloBlock.FACING).toYRot();
                worker.setYRot(yaw);
                worker.setYHeadRot(yaw);
                worker.setYBodyRot(yaw);
            }

            // Flag 3 in setBlock sends a block update and notifies clients. The claim is made only
            // on the server side, so ownsToilet stays false on the client.
            if (!worker.level().isClientSide && toiletState.getBlock() instanceof DixiKloBlock) {
                worker.level().setBlock(targetToilet,
                        toiletState
                                .setValue(DixiKloBlock.OCCUPIED, true)
                                .setValue(DixiKloBlock.DOOR_OPEN, false),
                        3);
                BlockEntity blockEntity = worker.level().getBlockEntity(targetToilet);
                if (blockEntity instanceof DixiKloBlockEntity dixi) {
                    dixi.setDoorOpen(false);
                }
                ownsToilet = true;
            }

            actionTicks = 0;
            phase = Phase.USING_TOILET;
            navigationTicks = 0;
        } else {
            // Smart navigation is started only when it is idle. Vanilla navigation is stopped
            // first so that two movement controllers do not both steer the worker.
            if (!worker.getSmartNavigation().isNavigating()) {
                if (!worker.getNavigation().isDone()) {
                    worker.getNavigation().stop();
                }
                worker.getSmartNavigation().navigateTo(standPos);
            } else {
                worker.tickSmartNavigation();
            }
        }
    }

    /**
     * The break ends without success if the claim or the block is lost. Otherwise the worker is
     * pinned to the seat for TOILET_DURATION ticks and then hygiene is restored through useToilet.
     */
    private void tickUsingToilet() {
        if (!ownsToilet || targetToilet == null || worker.level() == null
                || !worker.level().isLoaded(targetToilet)
                || !(worker.level().getBlockState(targetToilet).getBlock() instanceof DixiKloBlock)) {
            releaseAndExitToilet();
            phase = Phase.DONE;
            return;
        }

        Vec3 seat = DixiKloBlock.getSeatPosition(targetToilet, worker.level().getBlockState(targetToilet));
        // 0.0025 is 0.05 squared, so the worker is put back on the seat once it drifts more than
        // 0.05 blocks away.
        if (worker.position().distanceToSqr(seat) > 0.0025) {
            worker.setPos(seat.x, seat.y, seat.z);
        }
        worker.setNoGravity(true);
        actionTicks++;

        if (actionTicks >= TOILET_DURATION) {
            worker.setSitting(false);
            worker.setPose(net.minecraft.world.entity.Pose.STANDING);
            worker.setNoGravity(false);
            releaseAndExitToilet();

            CitizenNeeds needs = worker.getCitizenNeeds();
            if (needs != null) {
                needs.useToilet();
            }
            completedSuccessfully = true;
            phase = Phase.DONE;
        }
    }

    /**
     * The method returns false for null, for an unloaded position, for a different block, or for a
     * toilet already marked OCCUPIED.
     */
    private boolean isAvailableDixiKlo(BlockPos pos) {
        if (pos == null || worker.level() == null || !worker.level().isLoaded(pos)) {
            return false;
        }
        BlockState state = worker.level().getBlockState(pos);
        return state.getBlock() instanceof DixiKloBlock
                && state.hasProperty(DixiKloBlock.OCCUPIED)
                && !state.getValue(DixiKloBlock.OCCUPIED);
    }

    /**
     * The navigation budget is reset so the walk to the squat spot gets a full MAX_NAV_TICKS.
     */
    private void beginSquatFallback() {
        NavigationCommandRouter.stop(worker);
        squatSpot = findSquatSpotNearby();
        phase = squatSpot != null ? Phase.GOING_TO_SQUAT_SPOT : Phase.DONE;
        navigationTicks = 0;
    }

    /**
     * The claim flag is cleared first so a repeated call is a no-op. On the server the block is
     * freed with its door open, and the worker is then placed at the centre of a safe exit cell.
     */
    private void releaseAndExitToilet() {
        if (!ownsToilet) {
            return;
        }
        ownsToilet = false;

        BlockPos claimedToilet = targetToilet;
        if (claimedToilet == null || worker.level() == null) {
            return;
        }

        if (!worker.level().isClientSide && worker.level().isLoaded(claimedToilet)) {
            BlockState state = worker.level().getBlockState(claimedToilet);
            if (state.getBlock() instanceof DixiKloBlock) {
                worker.level().setBlock(claimedToilet,
                        state.setValue(DixiKloBlock.OCCUPIED, false)
                                .setValue(DixiKloBlock.DOOR_OPEN, true),
                        3);
                BlockEntity blockEntity = worker.level().getBlockEntity(claimedToilet);
                if (blockEntity instanceof DixiKloBlockEntity dixi) {
                    dixi.setDoorOpen(true);
                }
            }
        }

        BlockPos exit = findSafeToiletExit();
        if (exit != null) {
            worker.setPos(exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5);
            // Resetting fallDistance keeps the move off the raised seat from counting as a fall.
            worker.fallDistance = 0.0F;
        }
    }

    /**
     * Candidates are tried in order: the cached front stand position, the front position
     * recomputed from the current block state, then the four horizontal neighbours of the toilet.
     * The method returns null if none of them is safe.
     */
    private BlockPos findSafeToiletExit() {
        if (toiletExitPos != null && isSafeStand(toiletExitPos)) {
            return toiletExitPos;
        }
        if (targetToilet == null || worker.level() == null || !worker.level().isLoaded(targetToilet)) {
            return null;
        }

        BlockState state = worker.level().getBlockState(targetToilet);
        if (!(state.getBlock() instanceof DixiKloBlock)) {
            return null;
        }

        BlockPos preferred = DixiKloBlock.getFrontStandPosition(targetToilet, state);
        if (isSafeStand(preferred)) {
            return preferred;
        }

        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos candidate = targetToilet.relative(direction);
            if (isSafeStand(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A stand is safe when the ground has a sturdy top face, feet and head have no collision
     * shape, and there is no fluid at the feet. Any unloaded cell among the three makes it unsafe.
     */
    private boolean isSafeStand(BlockPos pos) {
        if (pos == null || worker.level() == null || !worker.level().isLoaded(pos)
                || !worker.level().isLoaded(pos.above()) || !worker.level().isLoaded(pos.below())) {
            return false;
        }

        BlockState ground = worker.level().getBlockState(pos.below());
        BlockState feet = worker.level().getBlockState(pos);
        BlockState head = worker.level().getBlockState(pos.above());
        return ground.isFaceSturdy(worker.level(), pos.below(), net.minecraft.core.Direction.UP)
                && feet.getCollisionShape(worker.level(), pos).isEmpty()
                && head.getCollisionShape(worker.level(), pos.above()).isEmpty()
                && feet.getFluidState().isEmpty();
    }

    /**
     * The spot is rechecked with the stricter isSafeStand test, and a new search runs whenever it
     * fails. On arrival the worker is centred 0.1 above the spot, seated without gravity and
     * turned toward a wall.
     */
    private void tickGoingToSquatSpot() {
        if (!isSafeStand(squatSpot)) {
            squatSpot = findSquatSpotNearby();
        }
        if (squatSpot == null) {
            phase = Phase.DONE;
            return;
        }
        if (worker.blockPosition().closerThan(squatSpot, 1.5)) {
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            worker.setPos(squatSpot.getX() + 0.5, squatSpot.getY() + 0.1, squatSpot.getZ() + 0.5);
            worker.setSitting(true);
            worker.setPose(net.minecraft.world.entity.Pose.SITTING);
            worker.setNoGravity(true);
            lookAtNearbyWall();
            actionTicks = 0;
            phase = Phase.SQUATTING;
            navigationTicks = 0;
        } else {
            if (!worker.getSmartNavigation().isNavigating()) {
                if (!worker.getNavigation().isDone()) {
                    worker.getNavigation().stop();
                }
                worker.getSmartNavigation().navigateTo(squatSpot);
            } else {
                worker.tickSmartNavigation();
            }
        }
    }

    private void tickSquatting() {
        actionTicks++;
        // Clouds appear at actionTicks 10, 20, 30 and 40, giving four bursts of two particles, and
        // only on the server level.
        if (actionTicks % 10 == 0 && worker.level() instanceof ServerLevel sl) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    worker.getX(), worker.getY() + 0.5, worker.getZ(),
                    2, 0.2, 0.1, 0.2, 0.01);
        }
        if (actionTicks >= TOILET_DURATION) {
            worker.setSitting(false);
            worker.setPose(net.minecraft.world.entity.Pose.STANDING);
            worker.setNoGravity(false);
            CitizenNeeds needs = worker.getCitizenNeeds();
            if (needs != null) {
                needs.useToilet();
            }
            completedSuccessfully = true;
            phase = Phase.DONE;
            LOGGER.debug("[MINER TOILET] Miner {} finished squatting at {}", worker.getId(), squatSpot);
        }
    }

    /**
     * The worker faces the first non-empty neighbour checked in the order north, south, east,
     * west, using the standard yaws of 180, 0, -90 and 90. With no such neighbour the rotation is
     * left unchanged.
     */
    private void lookAtNearbyWall() {
        BlockPos pos = worker.blockPosition();
        if (worker.level().isLoaded(pos.north()) && !worker.level().isEmptyBlock(pos.north())) {
            worker.setYRot(180f);
        } else if (worker.level().isLoaded(pos.south()) && !worker.level().isEmptyBlock(pos.south())) {
            worker.setYRot(0f);
        } else if (worker.level().isLoaded(pos.east()) && !worker.level().isEmptyBlock(pos.east())) {
            worker.setYRot(-90f);
        } else if (worker.level().isLoaded(pos.west()) && !worker.level().isEmptyBlock(pos.west())) {
            worker.setYRot(90f);
        }
    }

    /**
     * -1 means no vehicle was remembered. The worker remounts only a living vehicle that is within
     * 4 blocks, since 16.0 is 4 squared.
     */
    private void tryRemount() {
        int vehicleId = worker.getPreviousVehicleId();
        if (vehicleId == -1)
            return;
        net.minecraft.world.level.Level level = worker.level();
        if (level == null)
            return;
        net.minecraft.world.entity.Entity vehicle = level.getEntity(vehicleId);
        if (vehicle != null && vehicle.isAlive() && worker.distanceToSqr(vehicle) < 16.0) {
            worker.startRiding(vehicle);
        }
    }
}
