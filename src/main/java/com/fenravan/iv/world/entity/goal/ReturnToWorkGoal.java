package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goal for walking back to the workplace while in the GOING_TO_WORK state.
 * <p>
 * Navigation phases (outdoor-indoor-outdoor model):
 * EXITING_KITCHEN → GOING_TO_HOME_CENTER → [GOING_TO_STAIRCASE_TOP if floor 2] →
 * [GOING_TO_STAIRCASE_BOTTOM] → GOING_TO_ENTRANCE_DOOR → EXITING_HOUSE →
 * GOING_TO_WORK (SmartNav)
 */
public class ReturnToWorkGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReturnToWorkGoal.class);
    private final BaseWorkerEntity worker;
    private BlockPos workplacePos;
    private int stuckTimer = 0;
    private boolean usingSmartNav = false;
    // Stuck timeout in ticks
    private static final int MAX_STUCK_TIME = 400;
    private static final double ARRIVAL_DISTANCE = 3.0;
    private static final double CANUSE_ARRIVAL_DISTANCE = 5.0;

    // Navigation phases
    private enum Phase {
        EXITING_KITCHEN, // Walking from kitchen back to normal home center
        GOING_TO_HOME_CENTER, // Walk to home floor center
        GOING_TO_STAIRCASE_TOP, // For floor 2 workers: walk to staircase top
        GOING_TO_STAIRCASE_BOTTOM, // Walk down the staircase
        GOING_TO_ENTRANCE_DOOR, // Walk to entrance door
        EXITING_HOUSE, // Step outside
        GOING_TO_WORK // Normal SmartNav to workplace
    }

    private Phase phase = Phase.GOING_TO_WORK;

    // Home navigation targets
    private BlockPos targetKitchenDoor = null;
    private BlockPos targetHomeCenter = null;
    private BlockPos targetStaircaseTop = null;
    private BlockPos targetStaircaseBottom = null;
    private BlockPos targetEntranceDoor = null;
    private int navigationTicks = 0;
    private int workerFloorIndex = 0;

    public ReturnToWorkGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!(worker.level() instanceof ServerLevel serverLevel))
            return false;

        // Don't activate if sleeping - wait for wake up
        if (worker.isSleeping())
            return false;

        // Check freeze state from activation system
        if (!worker.isActive())
            return false;

        // Don't run during night - villager goes to sleep instead
        if (DayNightDetector.isNight(serverLevel))
            return false;

        VillagerStateManager sm = worker.getStateManager();
        if (sm != null && sm.getState() == VillagerStateManager.VillagerDailyState.GOING_TO_WORK) {
            workplacePos = worker.getAnchor();
            if (workplacePos == null) {
                // With no anchor there is nothing to walk to, so the worker is marked WORKING at
                // once instead of retrying every tick.
                sm.setState(VillagerStateManager.VillagerDailyState.WORKING);
                return false;
            }

            // The start radius (5.0) is larger than the arrival radius (3.0), so a worker already
            // near the workplace is marked WORKING without moving, and one that starts the goal is
            // never already inside the stop radius.
            if (worker.blockPosition().closerThan(workplacePos, CANUSE_ARRIVAL_DISTANCE)) {
                sm.setState(VillagerStateManager.VillagerDailyState.WORKING);
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean canContinueToUse() {
        if (!(worker.level() instanceof ServerLevel serverLevel))
            return false;

        // Stop if paused by activation system
        if (!worker.isActive()) {
            return false;
        }

        VillagerStateManager sm = worker.getStateManager();
        if (sm == null || sm.getState() != VillagerStateManager.VillagerDailyState.GOING_TO_WORK) {
            return false;
        }

        // Stop if night starts
        if (DayNightDetector.isNight(serverLevel)) {
            return false;
        }

        if (workplacePos == null)
            return false;

        // Arrived at workplace
        if (worker.blockPosition().closerThan(workplacePos, ARRIVAL_DISTANCE)) {
            return false;
        }

        // ========== Navigation stuck detection ==========
        // Check appropriate navigator based on which one we're using
        SmartNavigationManager nav = worker.getSmartNavigation();
        boolean isStuck;

        // Only the navigator that was last started is checked, so a finished vanilla path is not
        // read as success while SmartNav is in charge, nor the other way round.
        if (usingSmartNav) {
            // Using SmartNav
            isStuck = nav.hasFailed() || (!nav.isNavigating() &&
                    !worker.blockPosition().closerThan(workplacePos, ARRIVAL_DISTANCE));
        } else {
            // Using vanilla navigation fallback
            isStuck = !worker.getNavigation().isInProgress() &&
                    !worker.blockPosition().closerThan(workplacePos, ARRIVAL_DISTANCE);
        }

        // The timer counts consecutive stuck ticks only; any tick with progress resets it, so 400
        // means about 20 seconds of continuous stall at 20 ticks per second.
        if (isStuck) {
            stuckTimer++;
            if (stuckTimer > MAX_STUCK_TIME) {
                return false; // Stop goal after being stuck too long
            }
        } else {
            stuckTimer = 0;
        }

        return true;
    }

    @Override
    public void start() {
        // The goal object is reused across activations, so all per-run state is cleared before new
        // targets are planned. targetKitchenDoor is reassigned further down only when the worker
        // is near home.
        stuckTimer = 0;
        usingSmartNav = false;
        navigationTicks = 0;
        targetHomeCenter = null;
        targetEntranceDoor = null;
        targetStaircaseTop = null;
        targetStaircaseBottom = null;
        workerFloorIndex = 0;

        // Track goal activation
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalStart(
                worker.getId(), worker.getWorkerName(), worker.getClass().getSimpleName(),
                "ReturnToWorkGoal", worker.level() != null ? worker.level().getGameTime() : 0);

        // Wake up the worker if they somehow are still sleeping
        if (worker.isSleeping()) {
            worker.setIsSleepingIV(false);
        }

        BlockPos homePos = worker.getHome();
        if (homePos != null && worker.level() != null) {
            if (worker.level().getBlockEntity(homePos) instanceof VillagersHomeBlockEntity home) {
                double distToHome = Math.sqrt(worker.blockPosition().distSqr(homePos));

                // Only use indoor navigation if close enough to home
                if (distToHome < 25.0) {
                    // Get worker's floor
                    workerFloorIndex = worker.getFloorIndex();

                    // Plan indoor→outdoor path
                    targetHomeCenter = home.getHomeCenterForFloor(workerFloorIndex);
                    targetEntranceDoor = home.findNearestEntranceDoor(worker.blockPosition());

                    // Check if floor 2 worker needs staircase navigation
                    if (workerFloorIndex == 1 && home.needsStaircaseForNavigation(1, 0)) {
                        targetStaircaseTop = home.getStaircaseWaypointForFloor(1);
                        targetStaircaseBottom = home.getStaircaseWaypointForFloor(0);
                        LOGGER.info(
                                "[GOING_TO_WORK] Worker {} on Floor 2 needs staircase: top={}, bottom={}",
                                worker.getId(), targetStaircaseTop, targetStaircaseBottom);
                    }

                    // Check if worker is in kitchen area (check if near kitchen door)
                    // Find the NEAREST kitchen door - workers may be at non-primary kitchen
                    // positions
                    targetKitchenDoor = home.findNearestKitchenDoor(worker.blockPosition());

                    // Only consider worker in kitchen if closer to KITCHEN than to
                    // home center
                    boolean inKitchenArea = false;
                    if (targetKitchenDoor != null) {
                        double distToKitchen = Math.sqrt(worker.blockPosition().distSqr(targetKitchenDoor));
                        double distToCenter = targetHomeCenter != null
                                ? Math.sqrt(worker.blockPosition().distSqr(targetHomeCenter))
                                : Double.MAX_VALUE;
                        // Worker is in kitchen if they're closer to kitchen door than home center AND
                        // within 8 blocks
                        inKitchenArea = (distToKitchen < distToCenter && distToKitchen < 8.0);
                    }

                    // Indoor phases start only if there is a door or a stair waypoint to reach; a
                    // home center alone falls through to SmartNav.
                    if (targetEntranceDoor != null || targetStaircaseTop != null) {
                        if (inKitchenArea && targetKitchenDoor != null) {
                            // Worker is in kitchen - start by going to kitchen door exit point
                            phase = Phase.EXITING_KITCHEN;
                            LOGGER.info(
                                    "[GOING_TO_WORK] Worker {} (floor {}) starting FROM KITCHEN: kitchenDoor={}, homeCenter={}, stairTop={}, entrance={}",
                                    worker.getId(), workerFloorIndex, targetKitchenDoor, targetHomeCenter,
                                    targetStaircaseTop, targetEntranceDoor);
                        } else {
                            phase = Phase.GOING_TO_HOME_CENTER;
                            LOGGER.info(
                                    "[GOING_TO_WORK] Worker {} (floor {}) starting house exit: homeCenter={}, stairTop={}, entrance={}",
                                    worker.getId(), workerFloorIndex, targetHomeCenter, targetStaircaseTop,
                                    targetEntranceDoor);
                        }
                        // Returning here skips startSmartNavToWorkplace; SmartNav is started later
                        // by the entrance-door or exiting-house phase.
                        return; // Will begin with indoor navigation
                    }
                }
            }
        }

        // No home navigation needed - worker is far from home, or there are no
        // indoor targets
        // SKIP directly to SmartNav workplace navigation
        phase = Phase.GOING_TO_WORK;
        startSmartNavToWorkplace();
    }

    /**
     * Start SmartNav navigation to workplace.
     */
    private void startSmartNavToWorkplace() {
        if (workplacePos != null) {
            LOGGER.info("[GOING_TO_WORK] Worker {} starting SmartNav to workplace {}", worker.getId(), workplacePos);
            // usingSmartNav records which navigator is in charge; canContinueToUse and
            // tickGoingToWork branch on it.
            usingSmartNav = worker.smartNavigateToWorkplace(workplacePos);

            if (!usingSmartNav) {
                // Fallback to vanilla if SmartNav can't start
                NavigationCommandRouter.moveToVanillaExact(worker, workplacePos, 1.0);
            }
        }
    }

    @Override
    public void tick() {
        // Every phase change resets navigationTicks, so each phase timeout is measured from that
        // phase's start.
        navigationTicks++;

        switch (phase) {
            case EXITING_KITCHEN -> tickExitingKitchen();
            case GOING_TO_HOME_CENTER -> tickGoingToHomeCenter();
            case GOING_TO_STAIRCASE_TOP -> tickGoingToStaircaseTop();
            case GOING_TO_STAIRCASE_BOTTOM -> tickGoingToStaircaseBottom();
            case GOING_TO_ENTRANCE_DOOR -> tickGoingToEntranceDoor();
            case EXITING_HOUSE -> tickExitingHouse();
            case GOING_TO_WORK -> tickGoingToWork();
        }
    }

    private void tickExitingKitchen() {
        if (targetKitchenDoor == null) {
            phase = Phase.GOING_TO_HOME_CENTER;
            navigationTicks = 0;
            return;
        }

        // Check if reached kitchen door exit point
        if (worker.blockPosition().closerThan(targetKitchenDoor, 1.5)) {
            worker.getNavigation().stop();
            phase = Phase.GOING_TO_HOME_CENTER;
            navigationTicks = 0;
            LOGGER.debug("[GOING_TO_WORK] Worker {} exited kitchen, going to home center", worker.getId());
            return;
        }

        // Timeout
        if (navigationTicks > 200) {
            LOGGER.warn("[GOING_TO_WORK] Worker {} stuck exiting kitchen, skipping to home center", worker.getId());
            phase = Phase.GOING_TO_HOME_CENTER;
            navigationTicks = 0;
            return;
        }

        // Re-issue doorway movement when navigation is idle
        if (worker.getNavigation().isDone()) {
            NavigationCommandRouter.moveToDoorway(worker, targetKitchenDoor, 0.8);
        }
    }

    private void tickGoingToHomeCenter() {
        if (targetHomeCenter == null) {
            // No home center - check if need staircase or skip to entrance
            if (workerFloorIndex == 1 && targetStaircaseTop != null) {
                phase = Phase.GOING_TO_STAIRCASE_TOP;
                navigationTicks = 0;
                return;
            }
            phase = Phase.GOING_TO_ENTRANCE_DOOR;
            navigationTicks = 0;
            return;
        }

        // The indoor waypoints use 2.0-block arrival, while the door points use 1.5, because the
        // worker has to stand close to a door to pass through it.
        if (worker.blockPosition().closerThan(targetHomeCenter, 2.0)) {
            worker.getNavigation().stop();
            // Check if floor 2 worker needs to go to staircase
            if (workerFloorIndex == 1 && targetStaircaseTop != null) {
                phase = Phase.GOING_TO_STAIRCASE_TOP;
                navigationTicks = 0;
                LOGGER.info("[GOING_TO_WORK] Worker {} arrived at home center (floor 2), going to staircase top",
                        worker.getId());
                return;
            }
            phase = Phase.GOING_TO_ENTRANCE_DOOR;
            navigationTicks = 0;
            LOGGER.debug("[GOING_TO_WORK] Worker {} arrived at home center, going to entrance door", worker.getId());
            return;
        }

        // Re-issue indoor waypoint movement when navigation is idle
        if (worker.getNavigation().isDone()) {
            NavigationCommandRouter.moveToIndoorWaypoint(worker, targetHomeCenter, 0.8);
        }
    }

    /**
     * For floor 2 workers: walk to the staircase top to descend.
     */
    private void tickGoingToStaircaseTop() {
        if (targetStaircaseTop == null) {
            phase = Phase.GOING_TO_ENTRANCE_DOOR;
            navigationTicks = 0;
            return;
        }

        if (worker.blockPosition().closerThan(targetStaircaseTop, 2.0)) {
            worker.getNavigation().stop();
            phase = Phase.GOING_TO_STAIRCASE_BOTTOM;
            navigationTicks = 0;
            // The floor is set to ground level before reaching the bottom so that later checks
            // treat the worker as downstairs.
            workerFloorIndex = 0; // Now on floor 1
            LOGGER.info("[GOING_TO_WORK] Worker {} reached staircase top, going down to floor 1", worker.getId());
            return;
        }

        // Timeout - skip to staircase bottom
        if (navigationTicks > 300) {
            LOGGER.warn("[GOING_TO_WORK] Worker {} stuck going to staircase top, skipping", worker.getId());
            phase = Phase.GOING_TO_STAIRCASE_BOTTOM;
            navigationTicks = 0;
            return;
        }

        // Re-issue indoor waypoint movement when navigation is idle
        if (worker.getNavigation().isDone()) {
            NavigationCommandRouter.moveToIndoorWaypoint(worker, targetStaircaseTop, 0.8);
        }
    }

    /**
     * Walk down the staircase and exit to entrance area.
     */
    private void tickGoingToStaircaseBottom() {
        if (targetStaircaseBottom == null) {
            // No bottom waypoint - just go to entrance
            phase = Phase.GOING_TO_ENTRANCE_DOOR;
            navigationTicks = 0;
            return;
        }

        if (worker.blockPosition().closerThan(targetStaircaseBottom, 2.0)) {
            worker.getNavigation().stop();
            phase = Phase.GOING_TO_ENTRANCE_DOOR;
            navigationTicks = 0;
            LOGGER.info("[GOING_TO_WORK] Worker {} reached staircase bottom (floor 1), going to entrance", worker.getId());
            return;
        }

        // Timeout - skip to entrance
        if (navigationTicks > 300) {
            LOGGER.warn("[GOING_TO_WORK] Worker {} stuck going to staircase bottom, skipping to entrance",
                    worker.getId());
            phase = Phase.GOING_TO_ENTRANCE_DOOR;
            navigationTicks = 0;
            return;
        }

        // Re-issue indoor waypoint movement when navigation is idle
        if (worker.getNavigation().isDone()) {
            NavigationCommandRouter.moveToIndoorWaypoint(worker, targetStaircaseBottom, 0.8);
        }
    }

    private void tickGoingToEntranceDoor() {
        if (targetEntranceDoor == null) {
            // No door - skip to workplace navigation
            phase = Phase.GOING_TO_WORK;
            startSmartNavToWorkplace();
            return;
        }

        // Use interior position for arrival check
        BlockPos approachPos = getEntranceDoorApproachPos(targetEntranceDoor, true);
        // The approach tile is the block inside the door, one step opposite the door's FACING; the
        // door is claimed only once that tile is reached, so a worker still walking never holds
        // the queue.
        if (worker.blockPosition().closerThan(approachPos, 1.5)) {
            worker.getNavigation().stop();
            // Queue door interaction to prevent crowd collision
            if (!com.fenravan.iv.server.DoorQueueManager.requestPass(targetEntranceDoor, worker.getUUID())) {
                LOGGER.debug("[GOING_TO_WORK] Worker {} waiting at entrance door (door in use)", worker.getId());
                // Returning without advancing keeps the phase, so requestPass is retried every
                // tick until granted; navigationTicks keeps growing, but the 300-tick timeout
                // below is never reached while the worker stands here, because the arrival branch
                // returns first.
                return; // Will retry on next tick
            }
            // Attempt to open the door
            tryOpenDoor(targetEntranceDoor);
            phase = Phase.EXITING_HOUSE;
            navigationTicks = 0;
            LOGGER.debug("[GOING_TO_WORK] Worker {} at entrance door, stepping outside", worker.getId());
            return;
        }

        // Timeout - skip to workplace
        if (navigationTicks > 300) {
            LOGGER.warn("[GOING_TO_WORK] Worker {} stuck going to entrance door, skipping to work", worker.getId());
            // Skipping here never requests the door pass, so no door lock is held when SmartNav
            // starts.
            phase = Phase.GOING_TO_WORK;
            startSmartNavToWorkplace();
            return;
        }

        // Re-issue doorway movement when navigation is idle
        if (worker.getNavigation().isDone()) {
            NavigationCommandRouter.moveToDoorway(worker, approachPos, 0.8);
        }
    }

    private void tickExitingHouse() {
        // For EXITING_HOUSE the target is the block outside the door, in the FACING direction;
        // with a null door this returns null, which only happens if the phase was entered without
        // a door, and tickGoingToEntranceDoor never does that.
        BlockPos outsidePos = getEntranceDoorApproachPos(targetEntranceDoor, false);
        if (worker.blockPosition().closerThan(outsidePos, 1.5)) {
            worker.getNavigation().stop();
            // Release door after passing through
            if (targetEntranceDoor != null) {
                // The pass is released as soon as the worker stands outside so the next queued
                // villager can use the door; stop() also releases it, so the call may run twice
                // for the same door.
                com.fenravan.iv.server.DoorQueueManager.releasePass(targetEntranceDoor, worker.getUUID());
                LOGGER.debug("[GOING_TO_WORK] Worker {} released entrance door lock", worker.getId());
            }
            phase = Phase.GOING_TO_WORK;
            navigationTicks = 0;
            LOGGER.info("[GOING_TO_WORK] Worker {} exited house, starting SmartNav to workplace", worker.getId());
            startSmartNavToWorkplace();
            return;
        }

        // Re-issue doorway movement when navigation is idle
        if (worker.getNavigation().isDone()) {
            NavigationCommandRouter.moveToDoorway(worker, outsidePos, 0.8);
        }
    }

    private void tickGoingToWork() {
        if (workplacePos == null)
            return;

        if (usingSmartNav) {
            // Let SmartNav handle the outdoor navigation
            boolean arrived = worker.tickSmartNavigation();
            if (arrived) {
                // Arrival is not handled here; canContinueToUse stops the goal once within
                // ARRIVAL_DISTANCE, and stop() then sets WORKING.
                return; // Goal's canContinueToUse() will handle stopping
            }

            // Check for navigation failure
            SmartNavigationManager nav = worker.getSmartNavigation();
            if (nav.hasFailed()) {
                // After a SmartNav failure the goal falls back to vanilla pathing for the rest of
                // this run; SmartNav is not tried again until the goal restarts.
                usingSmartNav = false;
                NavigationCommandRouter.moveToVanillaExact(worker, workplacePos, 1.0);
            }
        } else if (!worker.getNavigation().isInProgress()) {
            // Vanilla fallback - re-issue navigation if stopped
            NavigationCommandRouter.moveToVanillaExact(worker, workplacePos, 1.0);
        }
    }

    private BlockPos getEntranceDoorApproachPos(BlockPos doorPos, boolean inside) {
        if (doorPos == null || worker.level() == null)
            return doorPos;

        Level level = worker.level();
        BlockState doorState = level.getBlockState(doorPos);
        // Blocks without a FACING property, or an air block after the door was removed, fall back
        // to SOUTH so an approach position is still returned.
        Direction facing = Direction.SOUTH;

        if (doorState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            facing = doorState.getValue(HorizontalDirectionalBlock.FACING);
        }

        // Inside is taken as the side opposite FACING and outside as the FACING side. Example: a
        // door facing NORTH at (10,64,10) gives inside (10,64,11) and outside (10,64,9).
        Direction approachDir = inside ? facing.getOpposite() : facing;
        return doorPos.relative(approachDir);
    }

    private void tryOpenDoor(BlockPos doorPos) {
        if (doorPos == null || worker.level() == null)
            return;

        Level level = worker.level();
        BlockState state = level.getBlockState(doorPos);

        if (state.getBlock() instanceof com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock swingDoor) {
            swingDoor.openDoor(level, doorPos);
        } else if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock) {
            if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)) {
                boolean isOpen = state
                        .getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN);
                if (!isOpen) {
                    // Flag 10 is the sum of 2 (send to clients) and 8; only the OPEN property
                    // changes, and an already open door is left alone.
                    level.setBlock(doorPos,
                            state.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN,
                                    true),
                            10);
                }
            }
        }

        // Also try opening adjacent doors
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos nearbyPos = doorPos.relative(dir);
            BlockState nearbyState = level.getBlockState(nearbyPos);
            if (nearbyState.getBlock() instanceof com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock nearbySwingDoor) {
                nearbySwingDoor.openDoor(level, nearbyPos);
            }
        }
    }

    @Override
    public void stop() {
        // Track goal completion
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalComplete(
                worker.getId(), "ReturnToWorkGoal",
                worker.level() != null ? worker.level().getGameTime() : 0);

        // Release door lock if we were using it
        if (targetEntranceDoor != null) {
            // Released unconditionally because the goal can stop (night, pause, state change)
            // while the pass is still held between requesting it and stepping outside.
            com.fenravan.iv.server.DoorQueueManager.releasePass(targetEntranceDoor, worker.getUUID());
        }

        // Stop SmartNav when goal stops
        worker.stopSmartNavigation();
        NavigationCommandRouter.stop(worker);
        stuckTimer = 0;
        usingSmartNav = false;

        // Clean up state manager
        VillagerStateManager sm = worker.getStateManager();
        if (sm != null && sm.getState() == VillagerStateManager.VillagerDailyState.GOING_TO_WORK) {
            // Only a worker still in GOING_TO_WORK is moved to WORKING; if something else already
            // changed the state, it is kept. Stopping for night, pause or the stuck timeout also
            // ends in WORKING.
            sm.setState(VillagerStateManager.VillagerDailyState.WORKING);
        }
    }
}
