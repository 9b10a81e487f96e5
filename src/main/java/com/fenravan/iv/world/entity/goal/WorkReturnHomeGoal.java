/*
 * Steers a worker entity back home at night or while paused, ending at the stand cell beside its
 * assigned bed when one is valid, else at the bed or the home block. canUse runs the vetoes
 * (client side, miner in a shaft, asleep, fleeing, morning or work states) and may switch the
 * state manager to GOING_HOME. It also caches homePos, bedPos and bedStandPos, which the other
 * methods then read. start picks direct routing for short, flat trips and smart navigation
 * otherwise; tick restarts movement whenever it stalls, and canContinueToUse ends the goal on
 * arrival or after prolonged navigation failure. stop halts both navigators and, at sleep time,
 * tries to put a worker standing at its bed to sleep.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WorkReturnHomeGoal extends Goal {
    private final BaseWorkerEntity worker;
    /**
     * Filled by canUse and reused by every later method; the target precedence is bedStandPos,
     * then bedPos, then homePos.
     */
    private BlockPos homePos;
    private BlockPos bedPos;
    private BlockPos bedStandPos; // Position où l'ouvrier se tient pour dormir
    /**
     * Counts canContinueToUse calls during which smart navigation reports failure; reset by start,
     * stop, and any call where smart navigation is navigating again.
     */
    private int stuckTimer = 0;
    /**
     * True while the smart navigator drives movement, so tick polls it instead of issuing direct
     * router moves.
     */
    private boolean usingSmartNav = false;
    /**
     * At 20 ticks per second, 300 ticks gives the 15 seconds noted.
     */
    private static final int MAX_STUCK_TIME = 300; // 15 secondes avant d'abandonner
    /**
     * These radii are used only when no bed is known. The wider canUse value (3.5 against 2.0)
     * means a worker 3 blocks from home won't start the goal, while a running goal keeps walking
     * until it is within 2.
     */
    private static final double ARRIVAL_DISTANCE = 2.0;
    private static final double CANUSE_ARRIVAL_DISTANCE = 3.5;
    private static final double BED_ARRIVAL_DISTANCE = 1.5; // Distance à laquelle considérer qu'on est arrivé au lit

    public WorkReturnHomeGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        // Claiming MOVE and LOOK makes the goal selector keep other goals that claim those flags
        // from running alongside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // ✅ IMPORTANT: Vérifier que le niveau est un ServerLevel
        if (!(worker.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // ✅ Si c'est un mineur en train de faire la descente de puits, ne pas
        // interférer
        if (worker instanceof MinerEntity miner) {
            if (miner.isBelowShaftSurface() || miner.isInShaftClimbing() || miner.isShaftDigging()) {
                return false; // Laisser le mineur finir sa descente/remontée
            }
        }

        // Si déjà endormi, ne pas canUse
        if (worker.isSleeping()) {
            return false;
        }

        // Si l'ouvrier fuit la nuit, ne pas forcer le retour maison trop tôt
        if (worker.isFleeingAtNight()) {
            return false;
        }

        // Vérifier si l'ouvrier doit rentrer
        if (!worker.shouldReturnHomeAtNight()) {
            return false;
        }

        // Vérifier si l'ouvrier est pause
        boolean shouldGoHome = false;
        // With a state manager the daily state decides; without one, the fallback further down
        // looks only at pause and time of day.
        VillagerStateManager sm = worker.getStateManager();
        if (sm != null) {
            VillagerStateManager.VillagerDailyState state = sm.getState();
            // Morning and work states veto the return whatever the time.
            if (state == VillagerStateManager.VillagerDailyState.WAKING_UP
                    || state == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE
                    || state == VillagerStateManager.VillagerDailyState.BREAKFAST
                    || state == VillagerStateManager.VillagerDailyState.GOING_TO_WORK
                    || state == VillagerStateManager.VillagerDailyState.WORKING) {
                return false;
            }

            // Already GOING_HOME: accept without rechecking the time of day.
            if (state == VillagerStateManager.VillagerDailyState.GOING_HOME) {
                shouldGoHome = true;
            } else {
                // A worker that is not paused only qualifies once the detector says it should be
                // home or sleeping.
                if (!worker.isPaused() && !DayNightDetector.shouldBeHomeOrSleeping(serverLevel)) {
                    return false; // Ne pas intercepter la transition jour→nuit
                }

                // Ne pas intervenir pendant un break tant que ce n'est pas l'heure de dormir
                if (sm.isInBreakState() && !DayNightDetector.isSleepTime(serverLevel)) {
                    return false;
                }

                shouldGoHome = true;
                // This write happens before the home and arrival checks below, so the state stays
                // GOING_HOME even when canUse then returns false; later calls take the fast path
                // above.
                sm.setState(VillagerStateManager.VillagerDailyState.GOING_HOME);
            }
        } else {
            // ✅ Fallback: si en pause ou s'il doit être à la maison, rentrer
            shouldGoHome = worker.isPaused() || DayNightDetector.shouldBeHomeOrSleeping(serverLevel);
        }

        if (!shouldGoHome) {
            return false;
        }

        // Vérifier qu'il y a une maison assignée
        homePos = worker.getHome();
        if (homePos == null) {
            return false;
        }

        // Récupérer le lit assigné
        bedPos = worker.getValidAssignedBedFootPos();

        // Calculer la position où se tenir pour dormir (à côté du pied du lit)
        bedStandPos = null;
        BlockPos targetPos = homePos;
        if (bedPos != null) {
            BlockState state = worker.level().getBlockState(bedPos);
            if (state.getBlock() instanceof BedBlock) {
                try {
                    Direction facing = state.getValue(BedBlock.FACING);
                    // La position debout est à côté du pied du lit (dans la direction opposée à la
                    // tête)
                    bedStandPos = bedPos.relative(facing.getOpposite());

                    // The stand is kept only if the helper accepts it as a stand cell for this
                    // bed; otherwise the worker walks to the bed itself.
                    if (!WorkInteractionHelper.isWorkStandFor(worker.level(), bedStandPos, bedPos)) {
                        bedStandPos = null;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            targetPos = bedStandPos != null ? bedStandPos : bedPos;
        }

        // With a bed known, arrival is judged by the helpers and the 3.5 radius is ignored.
        if (isAtFinalHomeTarget(CANUSE_ARRIVAL_DISTANCE)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // ✅ IMPORTANT: Vérifier que le niveau est un ServerLevel
        if (!(worker.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Si endormi, arrêter
        if (worker.isSleeping()) {
            return false;
        }

        // ✅ Si c'est un mineur en train de faire la descente de puits, ne pas
        // interférer
        if (worker instanceof MinerEntity miner) {
            if (miner.isBelowShaftSurface() || miner.isInShaftClimbing() || miner.isShaftDigging()) {
                return false; // Laisser le mineur finir sa descente/remontée
            }
        }

        // Arrêter si l'ouvrier n'a plus à rentrer
        if (!worker.shouldReturnHomeAtNight()) {
            return false;
        }

        // Here only the morning and work states end the goal; fleeing and break states, which
        // canUse checks, are not rechecked.
        VillagerStateManager sm = worker.getStateManager();
        if (sm != null) {
            VillagerStateManager.VillagerDailyState state = sm.getState();
            if (state == VillagerStateManager.VillagerDailyState.WAKING_UP
                    || state == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE
                    || state == VillagerStateManager.VillagerDailyState.BREAKFAST
                    || state == VillagerStateManager.VillagerDailyState.GOING_TO_WORK
                    || state == VillagerStateManager.VillagerDailyState.WORKING) {
                return false;
            }
        }

        // Arrêter si arrivé à la maison ou au lit
        if (homePos == null) {
            return false;
        }

        BlockPos targetPos = bedPos != null ? (bedStandPos != null ? bedStandPos : bedPos) : homePos;

        // ✅ Si on est proche du lit, on arrête IMMÉDIATEMENT pour que l'ouvrier
        // se sente "arrivé".
        if (isAtFinalHomeTarget(ARRIVAL_DISTANCE)) {
            return false;
        }

        // ✅ Considérer l'état "paused" comme raison de continuer
        boolean shouldContinue = worker.isPaused() || DayNightDetector.shouldBeHomeOrSleeping(serverLevel);

        if (!shouldContinue) {
            return false;
        }

        // Example: 301 calls in a row with a failed navigator push stuckTimer past 300 and end the
        // goal. A navigator that is neither failed nor navigating leaves the count unchanged.
        SmartNavigationManager nav = worker.getSmartNavigation();
        if (nav != null && nav.hasFailed()) {
            stuckTimer++;
            if (stuckTimer > MAX_STUCK_TIME) {
                return false;
            }
        } else if (nav != null && nav.isNavigating()) {
            stuckTimer = 0;
        }

        return true;
    }

    @Override
    public void start() {
        stuckTimer = 0;
        usingSmartNav = false;
        GoalTracker.getInstance().onGoalStart(
                worker.getId(),
                worker.getWorkerName(),
                worker.getClass().getSimpleName(),
                "WorkReturnHomeGoal",
                worker.level() != null ? worker.level().getGameTime() : 0L);

        // ✅ Safety Net: Si le lit n'est pas défini, essayer de le récupérer de la
        // maison
        if (bedPos == null && homePos != null && worker.level().isLoaded(homePos)) {
            BlockEntity be = worker.level().getBlockEntity(homePos);
            if (be instanceof VillagersHomeBlockEntity home) {
                BlockPos assignedFromHome = home.getAssignedBed(worker.getUUID());
                if (assignedFromHome != null) {
                    // Storing the bed on the worker lets getValidAssignedBedFootPos validate it
                    // and return its foot position.
                    worker.setAssignedBedPos(assignedFromHome);
                    bedPos = worker.getValidAssignedBedFootPos();
                }
            }
            if (bedPos != null) {
                // Recalculer la position de couchage
                BlockState state = worker.level().getBlockState(bedPos);
                if (state.getBlock() instanceof BedBlock) {
                    try {
                        Direction facing = state.getValue(BedBlock.FACING);
                        bedStandPos = bedPos.relative(facing.getOpposite());
                    } catch (Exception e) {
                    }
                }
            }
        }

        BlockPos targetPos = bedPos != null ? (bedStandPos != null ? bedStandPos : bedPos) : homePos;

        if (targetPos != null) {
            // Within 20 blocks in straight-line distance and at most 1 block of height difference,
            // the goal routes straight to the target; otherwise it asks smart navigation for the
            // home. Example: a target 15 away and 1 higher goes direct; one 30 away or 3 higher
            // uses smart navigation.
            int yDiff = Math.abs(worker.blockPosition().getY() - targetPos.getY());
            double distToTarget = Math.sqrt(worker.blockPosition().distSqr(targetPos));
            if (bedPos != null && yDiff <= 1 && distToTarget <= 20) {
                usingSmartNav = false;
                navigateToFinalHomeTarget(targetPos, 1.0);
            } else if (distToTarget <= 20 && yDiff <= 1) {
                usingSmartNav = false;
                navigateToFinalHomeTarget(targetPos, 1.0);
            } else {
                // Smart navigation always aims at homePos; the last leg to the bed is issued by
                // tick once it reports arrival, and a refused request falls back to direct
                // routing.
                usingSmartNav = worker.smartNavigateToHome(homePos);

                if (!usingSmartNav) {
                    navigateToFinalHomeTarget(targetPos, 1.0);
                }
            }
        }
    }

    @Override
    public void tick() {
        BlockPos targetPos = bedPos != null ? (bedStandPos != null ? bedStandPos : bedPos) : homePos;

        if (targetPos == null)
            return;

        SmartNavigationManager nav = worker.getSmartNavigation();

        boolean smartNavActive = (nav != null && nav.isNavigating());
        boolean vanillaNavActive = worker.getNavigation().isInProgress();

        // When nothing is moving the worker and smart mode is off, smart navigation is tried first
        // again, then direct routing.
        if (!smartNavActive && !vanillaNavActive && !usingSmartNav) {
            usingSmartNav = worker.smartNavigateToHome(homePos != null ? homePos : targetPos);
            if (!usingSmartNav) {
                navigateToFinalHomeTarget(targetPos, 1.0);
            }
        }

        if (usingSmartNav) {
            // Returns true once the smart path reaches home.
            boolean arrived = worker.tickSmartNavigation();

            if (arrived) {
                usingSmartNav = false;

                // Smart arrival means reaching the home anchor, so a final leg to the bed or stand
                // follows unless the worker is already there.
                if (!isAtFinalHomeTarget(ARRIVAL_DISTANCE)) {
                    navigateToFinalHomeTarget(targetPos, 1.0);
                }
            } else if (nav != null && nav.hasFailed()) {
                usingSmartNav = false;
                navigateToFinalHomeTarget(targetPos, 1.0);
            }
        } else {
            // In direct mode the move is reissued on every tick that vanilla navigation is idle.
            if (!worker.getNavigation().isInProgress()) {
                navigateToFinalHomeTarget(targetPos, 1.0);
            }
        }
    }

    /**
     * Bed cases go to the helpers and ignore anchorDistance. Only the home case uses the radius:
     * home (0,64,0) and worker (1,64,1) give a squared distance of 2, under 4, so 2.0 counts as
     * arrived.
     */
    private boolean isAtFinalHomeTarget(double anchorDistance) {
        if (bedPos != null) {
            if (bedStandPos != null) {
                return WorkInteractionHelper.isAtStand(worker, bedStandPos);
            }
            return NavigationCommandRouter.isAtInteraction(worker, bedPos);
        }

        return homePos != null && worker.blockPosition().closerThan(homePos, anchorDistance);
    }

    /**
     * targetPos is used only in the anchor case; a known bed always sends the worker to
     * bedStandPos or bedPos. Callers in this class ignore the returned flag.
     */
    private boolean navigateToFinalHomeTarget(BlockPos targetPos, double speed) {
        if (targetPos == null) {
            return false;
        }

        if (bedPos != null) {
            if (bedStandPos != null) {
                return NavigationCommandRouter.moveToIndoorWaypoint(worker, bedStandPos, speed);
            }

            return NavigationCommandRouter.moveToInteraction(worker, bedPos, speed);
        }

        return NavigationCommandRouter.moveToAnchor(worker, targetPos, speed);
    }

    @Override
    public void stop() {
        GoalTracker.getInstance().onGoalComplete(
                worker.getId(),
                "WorkReturnHomeGoal",
                worker.level() != null ? worker.level().getGameTime() : 0L);

        // Both navigators are stopped first, whatever the reason the goal ended.
        worker.stopSmartNavigation();
        NavigationCommandRouter.stop(worker);
        usingSmartNav = false;
        stuckTimer = 0;

        if (worker.isSleeping())
            return;
        if (!(worker.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!DayNightDetector.isSleepTime(serverLevel)) {
            return;
        }

        // The assigned bed may have changed during the trip, so the bed and stand are recomputed
        // with the same stand check as canUse.
        BlockPos currentBedPos = worker.getValidAssignedBedFootPos();
        if (currentBedPos != null && !currentBedPos.equals(bedPos)) {
            bedPos = currentBedPos;
            bedStandPos = null;
            BlockState bedState = worker.level().getBlockState(bedPos);
            if (bedState.getBlock() instanceof BedBlock) {
                try {
                    Direction facing = bedState.getValue(BedBlock.FACING);
                    BlockPos candidate = bedPos.relative(facing.getOpposite());
                    if (WorkInteractionHelper.isWorkStandFor(worker.level(), candidate, bedPos)) {
                        bedStandPos = candidate;
                    }
                } catch (Exception e) {
                }
            }
        }

        if (currentBedPos == null && homePos == null) {
            return;
        }

        // A non-null currentBedPos has already been copied into bedPos above, so this arrival test
        // always measures against the bed or its stand.
        if (isAtFinalHomeTarget(ARRIVAL_DISTANCE) && currentBedPos != null) {
            boolean slept = worker.trySleepInAssignedBedIfPossible();
            if (!slept) {
                // A refused sleep attempt clears the worker's own sleeping flag.
                worker.setIsSleepingIV(false);
            }
        }
    }
}
