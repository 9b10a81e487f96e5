package com.fenravan.iv.raid;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI Goal for soldiers to move toward a target chest.
 *
 * Once they arrive (within interaction range), the goal marks the target as reached.
 *
 * Uses pathfinding that updates periodically to handle dynamic pathways.
 */
public class SoldierMovementGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoldierMovementGoal.class);

    /**
     * 20 ticks, about one second between re-path requests.
     */
    private static final int PATHFIND_UPDATE_TICKS = 20; // Update pathfinding every 20 ticks
    private static final double ARRIVAL_DISTANCE = 2.0; // Interaction range

    private final PathfinderMob mob;
    private final BlockPos targetChest;
    private final PathNavigation navigation;

    private int updateTick = 0;
    /**
     * Once set, this stays true for the lifetime of the instance, so canUse never fires again; a
     * new goal is needed for a new trip.
     */
    private boolean reachedTarget = false;

    public SoldierMovementGoal(PathfinderMob mob, BlockPos targetChest) {
        this.mob = mob;
        this.targetChest = targetChest;
        // Navigation is captured at construction.
        this.navigation = mob.getNavigation();
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Goal can start while the target is set and not yet reached.
     */
    @Override
    public boolean canUse() {
        return !reachedTarget && targetChest != null;
    }

    /**
     * Start the goal and register with tracker.
     */
    @Override
    public void start() {
        // Resetting here cannot revive a finished goal, because canUse already refuses once
        // reachedTarget is true.
        this.reachedTarget = false;
        this.updateTick = 0;

        // Register goal start with tracker
        GoalTracker.getInstance().onGoalStart(
            mob.getId(),
            mob.getName().getString(),
            mob.getClass().getSimpleName(),
            "SoldierMovementGoal",
            mob.level() != null ? mob.level().getGameTime() : 0L
        );

        LOGGER.debug("Soldier {} starting movement to {}", mob.getName().getString(), targetChest);
    }

    /**
     * Update pathfinding and check arrival.
     */
    @Override
    public void tick() {
        updateTick++;

        // Update pathfinding periodically
        if (updateTick >= PATHFIND_UPDATE_TICKS) {
            updateTick = 0;
            updatePathfinding();
        }

        // Check if reached target
        if (NavigationCommandRouter.isAtInteraction(mob, targetChest)) {
            reachedTarget = true;
            NavigationCommandRouter.stop(mob);
            LOGGER.info("Soldier {} reached target chest at {}", mob.getName().getString(), targetChest);
        }
    }

    /**
     * Update the pathfinding to the target.
     */
    private void updatePathfinding() {
        // Speed 1.0 is passed as the movement speed modifier.
        NavigationCommandRouter.moveToInteraction(mob, targetChest, 1.0);
    }

    /**
     * Stop moving and clean up.
     */
    @Override
    public void stop() {
        NavigationCommandRouter.stop(mob);

        // Unregister goal completion
        GoalTracker.getInstance().onGoalComplete(
            mob.getId(),
            "SoldierMovementGoal",
            mob.level() != null ? mob.level().getGameTime() : 0L
        );
    }

    /**
     * Checks if this goal is interruptable (always true).
     */
    @Override
    public boolean isInterruptable() {
        return true;
    }

    /**
     * Is the soldier at target?
     */
    public boolean hasReachedTarget() {
        return reachedTarget;
    }

    /**
     * Get target chest position.
     */
    public BlockPos getTargetChest() {
        return targetChest;
    }
}
