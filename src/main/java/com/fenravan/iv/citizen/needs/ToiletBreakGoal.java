/*
 * Drives a worker through a toilet break as a vanilla AI goal. canUse decides when hygiene calls
 * for a break, start picks a toilet and an optional sink, tick advances a phase machine, and stop
 * undoes the side effects. Fixtures are looked up first from the workplace anchor's per-floor
 * bathroom lists, then by a block scan around it, then the same two ways around the home. Only a
 * home toilet goes through a ResourceQueueManager reservation. The shared phase field moves
 * forward through the tick methods, and DONE ends the goal through canContinueToUse. A break that
 * ends without completedSuccessfully counts toward a cooldown and an attempt cap, which only
 * resetDailyToiletAttempts clears.
 */
package com.fenravan.iv.citizen.needs;

import com.fenravan.iv.logic.ResourceQueueManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.SinkBlock;
import com.fenravan.iv.world.level.block.ToiletBlock;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goal for workers to take toilet breaks and wash hands at sinks.
 * Fixtures linked to the workplace are tried first, then those of the home.
 */
@SuppressWarnings("null")
public class ToiletBreakGoal extends Goal {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToiletBreakGoal.class);

    private final BaseWorkerEntity worker;

    /**
     * Steps of one break, in the order tick walks them; DONE is both the idle value and the end
     * signal read by canContinueToUse.
     */
    private enum Phase {
        GOING_TO_TOILET,
        USING_TOILET,
        GOING_TO_SINK,
        WASHING_HANDS,
        DONE
    }

    /**
     * Starts as DONE, so the goal has no work until start sets GOING_TO_TOILET.
     */
    private Phase phase = Phase.DONE;
    private BlockPos targetToilet;
    private BlockPos targetSink;
    /**
     * actionTicks counts ticks inside USING_TOILET and WASHING_HANDS; navigationTicks counts every
     * tick since the last phase change and drives the travel timeout in tick.
     */
    private int actionTicks = 0;
    private int navigationTicks = 0;
    /**
     * Set in start before any fixture lookup, so all four per-floor searches use the floor the
     * worker was on when the break began.
     */
    private int floorIndex = 0;

    /**
     * True only after ResourceQueueManager granted a home toilet; stop releases the toilet's slot
     * whenever targetToilet is set, whatever this flag says.
     */
    private boolean hasQueueAccess = false;

    // Persistent failure tracking — prevents villagers from spamming toilet breaks all day
    private long lastFailedToiletTick = -99999;
    /**
     * Counts breaks that stop ended without completedSuccessfully; once it reaches
     * MAX_FAILED_ATTEMPTS, canUse refuses until resetDailyToiletAttempts runs.
     */
    private int failedAttempts = 0;
    /**
     * Set only when the last phase finishes normally; stop reads it to decide whether to record a
     * failure.
     */
    private boolean completedSuccessfully = false;

    // Timing constants
    private static final int TOILET_DURATION = 40;
    private static final int HANDWASH_DURATION = 20;
    /**
     * Travel budget per leg, toilet or sink, before the break is abandoned.
     */
    private static final int MAX_NAV_TICKS = 600;
    /**
     * Scan radii for the block search, which covers a cube of (2r+1)² columns by 10 heights: 24
     * checks 49×49×10 = 24,010 positions and 16 checks 33×33×10 = 10,890.
     */
    private static final int SEARCH_RADIUS = 24;
    private static final int WORKPLACE_SEARCH_RADIUS = 16;

    // Hygiene below which a toilet break is taken
    private static final float TOILET_NEEDED_THRESHOLD = 65.0f;

    // Persistent cooldown constants
    private static final int FAILED_TOILET_COOLDOWN = 2400; // 2 minutes
    /**
     * Once this many breaks have failed, canUse stays false regardless of the time-based cooldown.
     */
    private static final int MAX_FAILED_ATTEMPTS = 2;

    public ToiletBreakGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        // MOVE and LOOK keep other goals that claim those flags from running alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Only interrupts when the state manager allows it, during the day, outside the
     * failure cooldown, and when the worker is critically dirty or hygiene is low.
     */
    @Override
    public boolean canUse() {
        // Cheap hard stops come first; MinerEntity workers never take this break.
        if (worker.isDeadOrDying() || worker.isSleeping()) return false;
        if (worker instanceof MinerEntity) return false;
        VillagerStateManager sm = worker.getStateManager();
        // The state manager has the final say over whether the current activity may be
        // interrupted.
        if (sm == null || !sm.canInterruptForToilet()) return false;

        if (worker.level() instanceof ServerLevel sl && DayNightDetector.isNight(sl)) {
            return false;
        }

        // The attempt cap is checked before the time-based cooldown.
        if (failedAttempts >= MAX_FAILED_ATTEMPTS) return false;
        // With the initial lastFailedToiletTick of -99999, game time 0 gives a gap of 99,999, so a
        // first attempt is never blocked. After a failure at tick 10,000, the goal stays off until
        // tick 12,400.
        if (worker.level() != null && worker.level().getGameTime() - lastFailedToiletTick < FAILED_TOILET_COOLDOWN) {
            return false;
        }

        CitizenNeeds needs = worker.getCitizenNeeds();
        if (needs == null) return false;

        // Critical dirtiness triggers a break even with hygiene at or above the threshold;
        // otherwise hygiene 64.9 starts one and 65.0 does not.
        if (needs.isCriticallyDirty()) return true;

        float hygiene = needs.getHygiene();
        if (hygiene < TOILET_NEEDED_THRESHOLD) return true;

        return false;
    }

    /**
     * Clears both the attempt cap and the cooldown, so the next canUse depends only on the state
     * manager, the time of day and hygiene.
     */
    public void resetDailyToiletAttempts() {
        failedAttempts = 0;
        lastFailedToiletTick = -99999;
    }

    @Override
    public boolean canContinueToUse() {
        VillagerStateManager sm = worker.getStateManager();
        if (sm == null) {
            return false;
        }
        // The goal ends as soon as the state manager leaves TOILET_BREAK or a phase method sets
        // DONE, including when start found no toilet.
        return sm.getState() == VillagerStateManager.VillagerDailyState.TOILET_BREAK && phase != Phase.DONE;
    }

    @Override
    public void start() {
        // Per-break fields are cleared because the same goal instance serves every break; the
        // failure counters are kept across breaks.
        targetToilet = null;
        targetSink = null;
        actionTicks = 0;
        navigationTicks = 0;
        floorIndex = worker.getFloorIndex();
        hasQueueAccess = false;
        completedSuccessfully = false;

        VillagerStateManager sm = worker.getStateManager();
        if (sm != null) {
            // The break state is set before the search, so even a break that finds no toilet
            // leaves the state manager in TOILET_BREAK until stop ends it.
            sm.startBreak(VillagerStateManager.VillagerDailyState.TOILET_BREAK);
        }

        // Dismounts so the worker can walk; the remembered mount lets stop put the worker back on
        // the same vehicle.
        if (worker.isPassenger()) {
            worker.rememberMountState();
            worker.stopRiding();
        }

        // Search order is workplace floor lists, a 16-block scan around the workplace, home floor
        // lists, then a 24-block scan around the home. Each step sets the sink together with the
        // toilet, and the sink may be null.
        BlockPos workplacePos = worker.getWorkSiteAnchor();
        if (workplacePos != null) {
            targetToilet = findWorkplaceToiletOnFloor(workplacePos);
            targetSink = findWorkplaceSinkOnFloor(workplacePos);
            if (targetToilet == null) {
                targetToilet = findToiletNear(workplacePos, WORKPLACE_SEARCH_RADIUS);
                targetSink = findSinkNear(workplacePos, WORKPLACE_SEARCH_RADIUS);
            }
        }

        if (targetToilet == null) {
            BlockPos homePos = worker.getHome();
            if (homePos != null) {
                targetToilet = findHomeToiletOnFloor(homePos);
                targetSink = findHomeSinkOnFloor(homePos);
                if (targetToilet == null) {
                    targetToilet = findToiletNear(homePos, SEARCH_RADIUS);
                    targetSink = findSinkNear(homePos, SEARCH_RADIUS);
                }
                // Only a home toilet is reserved. If the queue refuses, the worker's entry is
                // released and both targets are dropped, so the break ends with no toilet.
                if (targetToilet != null && homePos != null) {
                    hasQueueAccess = ResourceQueueManager.requestAccess(
                        targetToilet, worker.getUUID(), worker.level().getGameTime()
                    );
                    if (!hasQueueAccess) {
                        ResourceQueueManager.releaseAccess(targetToilet, worker.getUUID());
                        targetToilet = null;
                        targetSink = null;
                    }
                }
            }
        }

        // Leaving phase at DONE makes canContinueToUse false, so stop runs next and records this
        // as a failed attempt.
        if (targetToilet == null) {
            LOGGER.warn("[TOILET_BREAK] Worker {} no toilet found anywhere", worker.getId());
            phase = Phase.DONE;
            return;
        }

        phase = Phase.GOING_TO_TOILET;
        LOGGER.info("[TOILET_BREAK] Worker {} ({}) starting toilet break, hygiene={}, floor={}",
            worker.getId(), worker.getWorkerName(),
            worker.getCitizenNeeds() != null ? worker.getCitizenNeeds().getHygiene() : 0,
            floorIndex);
    }

    @Override
    public void tick() {
        // navigationTicks rises on every tick in every phase but only times out while travelling.
        // Arrival and the toilet-to-sink handoff reset it, so each leg gets its own 600 ticks.
        navigationTicks++;
        if (navigationTicks > MAX_NAV_TICKS && phase == Phase.GOING_TO_TOILET) {
            LOGGER.warn("[TOILET_BREAK] Worker {} nav timeout to toilet", worker.getId());
            phase = Phase.DONE;
            return;
        }
        // A timeout on the way to the sink still ends the break as failed, because
        // completedSuccessfully is set only after washing finishes or when no sink was chosen.
        if (navigationTicks > MAX_NAV_TICKS && phase == Phase.GOING_TO_SINK) {
            LOGGER.warn("[TOILET_BREAK] Worker {} nav timeout to sink, skipping handwash", worker.getId());
            phase = Phase.DONE;
            return;
        }

        // DONE does nothing here; the goal selector stops the goal when canContinueToUse next
        // returns false.
        switch (phase) {
            case GOING_TO_TOILET -> tickGoingToToilet();
            case USING_TOILET -> tickUsingToilet();
            case GOING_TO_SINK -> tickGoingToSink();
            case WASHING_HANDS -> tickWashingHands();
            default -> { }
        }
    }

    @Override
    public void stop() {
        // stop runs when the break ends normally and when it is interrupted, so it resets
        // everything tick may have changed: pose, gravity, movement, arm animation and both
        // navigators.
        NavigationCommandRouter.stop(worker);

        if (worker.isPassenger()) {
            worker.stopRiding();
        }

        worker.setSitting(false);
        worker.setPose(Pose.STANDING);
        worker.setNoGravity(false);
        worker.setDeltaMovement(0.0, 0.0, 0.0);
        worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);

        worker.getNavigation().stop();
        worker.stopSmartNavigation();

        // Close sink if left running
        if (targetSink != null && worker.level() != null) {
            BlockState sinkState = worker.level().getBlockState(targetSink);
            if (sinkState.hasProperty(SinkBlock.RUNNING) && sinkState.getValue(SinkBlock.RUNNING)) {
                // Flag 3 both notifies neighbours and sends the change to clients, as in every
                // setBlock call here.
                worker.level().setBlock(targetSink, sinkState.setValue(SinkBlock.RUNNING, false), 3);
            }
        }

        // Clean toilet if we were using it
        if (targetToilet != null && worker.level() != null) {
            BlockState toiletState = worker.level().getBlockState(targetToilet);
            BlockState cleanState = toiletState;
            boolean changed = false;
            if (cleanState.hasProperty(ToiletBlock.HAS_WASTE) && cleanState.getValue(ToiletBlock.HAS_WASTE)) {
                cleanState = cleanState.setValue(ToiletBlock.HAS_WASTE, false);
                changed = true;
            }
            if (cleanState.hasProperty(ToiletBlock.LID_OPEN) && cleanState.getValue(ToiletBlock.LID_OPEN)) {
                cleanState = cleanState.setValue(ToiletBlock.LID_OPEN, false);
                changed = true;
            }
            if (changed) {
                worker.level().setBlock(targetToilet, cleanState, 3);
            }
        }

        // The release is issued for any targeted toilet, whether or not access was granted.
        if (targetToilet != null) {
            ResourceQueueManager.releaseAccess(targetToilet, worker.getUUID());
            hasQueueAccess = false;
        }

        // Remounts first and only then clears the remembered mount, so the memory never outlives
        // this break.
        if (worker.shouldRemountAfterNeeds()) {
            tryRemount();
        }
        worker.clearMountState();

        // Track failures for persistent cooldown
        if (!completedSuccessfully) {
            failedAttempts++;
            if (worker.level() != null) {
                lastFailedToiletTick = worker.level().getGameTime();
            }
            LOGGER.warn("[TOILET_BREAK] Worker {} ({}) toilet break FAILED (attempt {}/{}), cooldown {}t",
                worker.getId(), worker.getWorkerName(), failedAttempts, MAX_FAILED_ATTEMPTS, FAILED_TOILET_COOLDOWN);
        }

        VillagerStateManager sm = worker.getStateManager();
        // endBreak runs only if the state is still TOILET_BREAK, so a state already set by
        // something else is not overwritten.
        if (sm != null && sm.getState() == VillagerStateManager.VillagerDailyState.TOILET_BREAK) {
            sm.endBreak();
            LOGGER.info("[TOILET_BREAK] Worker {} ({}) break ended (success={}), returning to {}",
                worker.getId(), worker.getWorkerName(), completedSuccessfully, sm.getState());
        }
    }

    private void tickGoingToToilet() {
        if (targetToilet == null) {
            phase = Phase.DONE;
            return;
        }

        // The target is the block in front of the toilet, not the toilet itself. closerThan
        // compares squared distance against 1.5² = 2.25, so the stand block, a face neighbour (1)
        // and a horizontal diagonal (2) count as arrived, but a full 3D diagonal (3) does not.
        BlockPos standPos = getToiletStandPos();
        if (worker.blockPosition().closerThan(standPos, 1.5)) {
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            worker.setDeltaMovement(0.0, 0.0, 0.0);

            Level level = worker.level();
            if (level != null) {
                BlockState toiletState = level.getBlockState(targetToilet);
                // The lid opens only if it is closed, and the state is read again afterwards so
                // the facing below comes from the block as it now stands.
                if (toiletState.hasProperty(ToiletBlock.LID_OPEN) && !toiletState.getValue(ToiletBlock.LID_OPEN)) {
                    level.setBlock(targetToilet, toiletState.setValue(ToiletBlock.LID_OPEN, true), 3);
                    level.playSound(null, targetToilet, SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.5f, 1.0f);
                    toiletState = level.getBlockState(targetToilet);
                }

                // Snaps the worker onto the seat, 0.47 above the toilet block's base; with gravity
                // off it stays there until USING_TOILET stands it up.
                worker.setPos(targetToilet.getX() + 0.5, targetToilet.getY() + 0.47, targetToilet.getZ() + 0.5);
                worker.setSitting(true);
                worker.setPose(Pose.SITTING);
                worker.setNoGravity(true);

                // Turns body, head and yaw to the toilet's FACING, so the worker looks the same
                // way as the block.
                if (toiletState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                    Direction facing = toiletState.getValue(HorizontalDirectionalBlock.FACING);
                    worker.setYRot(facing.toYRot());
                    worker.setYHeadRot(facing.toYRot());
                    worker.setYBodyRot(facing.toYRot());
                }
            }

            actionTicks = 0;
            phase = Phase.USING_TOILET;
            navigationTicks = 0;
            LOGGER.info("[TOILET_BREAK] Worker {} arrived at toilet stand pos {} (toilet at {})", worker.getId(), standPos, targetToilet);
            return;
        }

        // Smart navigation starts only when idle, after stopping any vanilla path so the two
        // navigators do not compete. Whenever it goes idle before arrival, a new path is requested
        // on the next tick until the timeout.
        if (!worker.getSmartNavigation().isNavigating()) {
            if (!worker.getNavigation().isDone()) {
                worker.getNavigation().stop();
            }
            LOGGER.debug("[TOILET_BREAK] Worker {} starting smart navigation to toilet stand pos {}", worker.getId(), standPos);
            worker.getSmartNavigation().navigateTo(standPos);
        } else {
            worker.tickSmartNavigation();
        }
    }

    private void tickUsingToilet() {
        // actionTicks is incremented first. Ticks 1–39 pin the worker to the seat, 15 marks waste,
        // 40 stands up and calls useToilet, 60 flushes, and 80 closes the lid and moves on.
        actionTicks++;

        // Re-pinning each tick stops the worker drifting while gravity is off.
        if (actionTicks < TOILET_DURATION && targetToilet != null) {
            worker.setDeltaMovement(0.0, 0.0, 0.0);
            worker.setPos(targetToilet.getX() + 0.5, targetToilet.getY() + 0.47, targetToilet.getZ() + 0.5);
        }

        if (actionTicks == 15 && targetToilet != null && worker.level() != null) {
            Level level = worker.level();
            BlockState toiletState = level.getBlockState(targetToilet);
            if (toiletState.hasProperty(ToiletBlock.HAS_WASTE)) {
                level.setBlock(targetToilet, toiletState.setValue(ToiletBlock.HAS_WASTE, true), 3);
            }
        }

        // The check is for exactly 40, so useToilet runs once per break.
        if (actionTicks == TOILET_DURATION) {
            worker.setSitting(false);
            worker.setPose(Pose.STANDING);
            worker.setNoGravity(false);
            CitizenNeeds needs = worker.getCitizenNeeds();
            if (needs != null) {
                needs.useToilet();
            }
            LOGGER.debug("[TOILET_BREAK] Worker {} stood up from toilet", worker.getId());
        }

        // The flush also clears waste. The goal never sets FLUSHING back to false itself; it only
        // schedules a block tick on the toilet 40 ticks later.
        if (actionTicks == 60) {
            if (targetToilet != null && worker.level() != null) {
                Level level = worker.level();
                BlockState toiletState = level.getBlockState(targetToilet);
                BlockState newState = toiletState;
                if (newState.hasProperty(ToiletBlock.FLUSHING)) {
                    newState = newState.setValue(ToiletBlock.FLUSHING, true);
                }
                if (newState.hasProperty(ToiletBlock.HAS_WASTE)) {
                    newState = newState.setValue(ToiletBlock.HAS_WASTE, false);
                }
                level.setBlock(targetToilet, newState, 3);
                level.playSound(null, targetToilet, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 1.0f, 0.8f);
                if (level instanceof ServerLevel serverLevel) {
                    serverLevel.scheduleTick(targetToilet, level.getBlockState(targetToilet).getBlock(), 40);
                }
            }
            LOGGER.debug("[TOILET_BREAK] Worker {} flushed toilet", worker.getId());
        }

        if (actionTicks == 80) {
            if (targetToilet != null && worker.level() != null) {
                Level level = worker.level();
                BlockState toiletState = level.getBlockState(targetToilet);
                if (toiletState.hasProperty(ToiletBlock.LID_OPEN) && toiletState.getValue(ToiletBlock.LID_OPEN)) {
                    level.setBlock(targetToilet, toiletState.setValue(ToiletBlock.LID_OPEN, false), 3);
                    level.playSound(null, targetToilet, SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5f, 1.0f);
                }
            }
            LOGGER.debug("[TOILET_BREAK] Worker {} closed toilet lid", worker.getId());

            // Without a sink the break counts as successful at once; with one, both counters reset
            // for the sink leg.
            if (targetSink != null) {
                phase = Phase.GOING_TO_SINK;
                navigationTicks = 0;
                actionTicks = 0;
            } else {
                completedSuccessfully = true;
                phase = Phase.DONE;
            }
        }
    }

    private void tickGoingToSink() {
        if (targetSink == null) {
            phase = Phase.DONE;
            return;
        }

        // As with the toilet, the worker heads for the block on the sink's FACING side and counts
        // as arrived within 1.5.
        BlockPos standPos = getSinkStandPos();
        if (worker.blockPosition().closerThan(standPos, 1.5)) {
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            worker.setDeltaMovement(0.0, 0.0, 0.0);
            actionTicks = 0;
            phase = Phase.WASHING_HANDS;
            navigationTicks = 0;
            LOGGER.info("[TOILET_BREAK] Worker {} arrived at sink stand pos {} (sink at {})", worker.getId(), standPos, targetSink);
            return;
        }

        if (!worker.getSmartNavigation().isNavigating()) {
            if (!worker.getNavigation().isDone()) {
                worker.getNavigation().stop();
            }
            worker.getSmartNavigation().navigateTo(standPos);
        } else {
            worker.tickSmartNavigation();
        }
    }

    /**
     * Wash hands at the sink: face the basin, turn on water, play sound, pause, then finish.
     */
    private void tickWashingHands() {
        Level level = worker.level();

        // Setup runs only on the first washing tick: face the basin, start the water and switch
        // the arm animation.
        if (actionTicks == 0 && targetSink != null && level != null) {
            BlockState sinkState = level.getBlockState(targetSink);
            Direction facing = Direction.NORTH;
            if (sinkState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = sinkState.getValue(HorizontalDirectionalBlock.FACING);
            }

            // Places the worker 0.6 from the sink's centre toward its front. For a NORTH-facing
            // sink at z=10 this gives z = 10 + 0.5 − 0.6 = 9.9, just inside the stand block, and
            // the worker turns to the opposite direction to face the basin. A sink without FACING
            // is treated as NORTH.
            double frontX = targetSink.getX() + 0.5 + facing.getStepX() * 0.6;
            double frontZ = targetSink.getZ() + 0.5 + facing.getStepZ() * 0.6;
            worker.setPos(frontX, targetSink.getY(), frontZ);

            worker.setYRot(facing.getOpposite().toYRot());
            worker.setYHeadRot(facing.getOpposite().toYRot());

            if (sinkState.hasProperty(SinkBlock.RUNNING)) {
                level.setBlock(targetSink, sinkState.setValue(SinkBlock.RUNNING, true), 3);
                level.playSound(null, targetSink, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 0.4f, 1.4f);
            }

            worker.getNavigation().stop();
            worker.setDeltaMovement(0.0, 0.0, 0.0);
            worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.WASHING_HANDS);
        }

        // Repeated on every tick, the setup tick included, so the worker stays at the basin for
        // the whole wash.
        if (targetSink != null && level != null) {
            BlockState sinkState = level.getBlockState(targetSink);
            Direction facing = Direction.NORTH;
            if (sinkState.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = sinkState.getValue(HorizontalDirectionalBlock.FACING);
            }
            double frontX = targetSink.getX() + 0.5 + facing.getStepX() * 0.6;
            double frontZ = targetSink.getZ() + 0.5 + facing.getStepZ() * 0.6;
            worker.setPos(frontX, targetSink.getY(), frontZ);
            worker.setDeltaMovement(0.0, 0.0, 0.0);
        }

        actionTicks++;

        // actionTicks reaches 1 on the setup tick and 20 on the twentieth, so washing lasts 20
        // ticks before the water is turned off and washHands runs.
        if (actionTicks >= HANDWASH_DURATION) {
            if (targetSink != null && level != null) {
                BlockState sinkOff = level.getBlockState(targetSink);
                if (sinkOff.hasProperty(SinkBlock.RUNNING) && sinkOff.getValue(SinkBlock.RUNNING)) {
                    level.setBlock(targetSink, sinkOff.setValue(SinkBlock.RUNNING, false), 3);
                }
            }

            worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
            CitizenNeeds needs = worker.getCitizenNeeds();
            if (needs != null) {
                needs.washHands();
            }
            LOGGER.debug("[TOILET_BREAK] Worker {} finished handwash", worker.getId());
            completedSuccessfully = true;
            phase = Phase.DONE;
        }
    }

    /**
     * Scans heights −3 to +6 around center and returns the toilet nearest to the worker rather
     * than to center. Ties keep the first found, unloaded positions are skipped, and null is
     * returned if nothing matches.
     */
    private BlockPos findToiletNear(BlockPos center, int radius) {
        Level level = worker.level();
        if (level == null || center == null) return null;

        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -3; dy <= 6; dy++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (!level.isLoaded(pos)) continue;
                    if (level.getBlockState(pos).getBlock() instanceof ToiletBlock) {
                        double dist = pos.distSqr(worker.blockPosition());
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = pos;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Same scan as findToiletNear but for SinkBlock; the sink is chosen independently of the
     * toilet, so the two need not sit next to each other.
     */
    private BlockPos findSinkNear(BlockPos center, int radius) {
        Level level = worker.level();
        if (level == null || center == null) return null;

        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -3; dy <= 6; dy++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (!level.isLoaded(pos)) continue;
                    if (level.getBlockState(pos).getBlock() instanceof SinkBlock) {
                        double dist = pos.distSqr(worker.blockPosition());
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = pos;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * -1 means no vehicle was remembered. The vehicle must still be alive and within 4 blocks
     * (squared distance under 16), otherwise the worker stays on foot.
     */
    private void tryRemount() {
        int vehicleId = worker.getPreviousVehicleId();
        if (vehicleId == -1) return;

        Level level = worker.level();
        if (level == null) return;

        Entity vehicle = level.getEntity(vehicleId);
        if (vehicle != null && vehicle.isAlive() && worker.distanceToSqr(vehicle) < 16.0) {
            worker.startRiding(vehicle);
        }
    }

    // === FIXTURE LOOKUP ===

    private BlockPos findWorkplaceToiletOnFloor(BlockPos workplacePos) {
        // The workplace anchor must hold a VillagersHomeBlockEntity. Toilets registered for the
        // captured floor are preferred, and if that floor has none, every registered toilet is
        // considered.
        Level level = worker.level();
        if (level == null || workplacePos == null || !level.isLoaded(workplacePos)) return null;
        BlockEntity be = level.getBlockEntity(workplacePos);
        if (!(be instanceof VillagersHomeBlockEntity home)) return null;
        List<VillagersHomeBlockEntity.BathroomFixture> toilets = home.getToiletsForFloor(floorIndex);
        if (toilets.isEmpty()) {
            toilets = home.getToilets();
        }
        return findClosestFixture(toilets);
    }

    private BlockPos findWorkplaceSinkOnFloor(BlockPos workplacePos) {
        // Sink counterpart of the workplace toilet lookup, with the same fallback from the floor's
        // list to all sinks.
        Level level = worker.level();
        if (level == null || workplacePos == null || !level.isLoaded(workplacePos)) return null;
        BlockEntity be = level.getBlockEntity(workplacePos);
        if (!(be instanceof VillagersHomeBlockEntity home)) return null;
        List<VillagersHomeBlockEntity.BathroomFixture> sinks = home.getSinksForFloor(floorIndex);
        if (sinks.isEmpty()) {
            sinks = home.getSinks();
        }
        return findClosestFixture(sinks);
    }

    private BlockPos findHomeToiletOnFloor(BlockPos homePos) {
        // Same lookup as for the workplace, reached with the home position only after the
        // workplace steps found no toilet.
        Level level = worker.level();
        if (level == null || homePos == null || !level.isLoaded(homePos)) return null;
        BlockEntity be = level.getBlockEntity(homePos);
        if (!(be instanceof VillagersHomeBlockEntity home)) return null;
        List<VillagersHomeBlockEntity.BathroomFixture> toilets = home.getToiletsForFloor(floorIndex);
        if (toilets.isEmpty()) {
            toilets = home.getToilets();
        }
        return findClosestFixture(toilets);
    }

    private BlockPos findHomeSinkOnFloor(BlockPos homePos) {
        // Sink counterpart for the home, again preferring the captured floor and falling back to
        // all sinks.
        Level level = worker.level();
        if (level == null || homePos == null || !level.isLoaded(homePos)) return null;
        BlockEntity be = level.getBlockEntity(homePos);
        if (!(be instanceof VillagersHomeBlockEntity home)) return null;
        List<VillagersHomeBlockEntity.BathroomFixture> sinks = home.getSinksForFloor(floorIndex);
        if (sinks.isEmpty()) {
            sinks = home.getSinks();
        }
        return findClosestFixture(sinks);
    }

    private BlockPos findClosestFixture(List<VillagersHomeBlockEntity.BathroomFixture> fixtures) {
        // Picks the fixture nearest to the worker's current block by squared distance. It returns
        // null for a null or empty list, and ties keep the earlier entry.
        if (fixtures == null || fixtures.isEmpty()) return null;
        BlockPos closest = null;
        double closestDist = Double.MAX_VALUE;
        for (VillagersHomeBlockEntity.BathroomFixture f : fixtures) {
            double dist = f.pos.distSqr(worker.blockPosition());
            if (dist < closestDist) {
                closestDist = dist;
                closest = f.pos;
            }
        }
        return closest;
    }

    private BlockPos getToiletStandPos() {
        // Returns the block one step along FACING, or the toilet block itself when there is no
        // FACING or no level; a toilet facing east at x=5 gives a stand block at x=6.
        if (targetToilet == null || worker.level() == null) return targetToilet;
        BlockState toiletState = worker.level().getBlockState(targetToilet);
        if (toiletState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            Direction facing = toiletState.getValue(HorizontalDirectionalBlock.FACING);
            return targetToilet.relative(facing);
        }
        return targetToilet;
    }

    private BlockPos getSinkStandPos() {
        // Same rule for the sink, so the stand block is the one tickWashingHands later places the
        // worker into.
        if (targetSink == null || worker.level() == null) return targetSink;
        BlockState sinkState = worker.level().getBlockState(targetSink);
        if (sinkState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            Direction facing = sinkState.getValue(HorizontalDirectionalBlock.FACING);
            return targetSink.relative(facing);
        }
        return targetSink;
    }
}
