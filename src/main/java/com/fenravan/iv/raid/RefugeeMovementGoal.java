package com.fenravan.iv.raid;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI Goal for refugees to move toward their target settlement.
 *
 * Goal lifecycle:
 * 1. canUse(): Check if entity is a refugee (has refugee_fleeing_to data)
 * 2. start(): Register with the goal tracker
 * 3. tick(): Update path periodically, check for arrival
 * 4. stop(): Clean up navigation
 *
 * Arrival detection: refugee within 2.0 blocks of destination = arrived
 */
public class RefugeeMovementGoal extends Goal {
    /**
     * Runs while the entity carries "refugee_fleeing_to" and a valid "refugee_target"; arrival
     * stops movement but does not clear the marker.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeMovementGoal.class);

    private final CitizenEntity refugee;
    private BlockPos targetPos;
    private int updateCounter = 0;
    /**
     * At 20 ticks per second this re-paths about once per second rather than every tick.
     */
    private static final int UPDATE_PATH_INTERVAL = 20; // Update periodically
    private static final double ARRIVAL_DISTANCE = 2.0; // Blocks - close enough

    public RefugeeMovementGoal(CitizenEntity refugee) {
        this.refugee = refugee;
        // Set goal flags: move and look
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Can only activate if entity is a refugee with target position.
     */
    @Override
    public boolean canUse() {
        // Check if this entity is a refugee
        if (!isRefugee()) {
            return false;
        }

        // Get target position from persistent data
        targetPos = getTargetPosition();
        // Target is re-read on each canUse, so edits to the stored target take effect the next
        // time the goal activates.
        return targetPos != null
            && refugee.blockPosition().distSqr(targetPos) >= ARRIVAL_DISTANCE * ARRIVAL_DISTANCE;
    }

    /**
     * Start moving toward refugee's destination.
     */
    @Override
    public void start() {
        // Register with tracker
        GoalTracker.getInstance().onGoalStart(
            refugee.getId(),
            refugee.getName().getString(),
            "CitizenEntity",
            "RefugeeMovementGoal",
            refugee.level() != null ? refugee.level().getGameTime() : 0L
        );

        LOGGER.debug("Refugee {} starting movement toward {}", refugee.getName().getString(), targetPos);
    }

    /**
     * Continue moving toward target. Update pathfinding periodically.
     */
    @Override
    public void tick() {
        if (targetPos == null) {
            stop();
            return;
        }

        // Check if arrived
        double distanceToTarget = refugee.blockPosition().distSqr(targetPos);
        // Compares squared distance to 2.0 squared, i.e. under 4; distSqr is between block
        // positions, so arrival means fewer than 2 blocks in a straight line.
        if (distanceToTarget < ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) {
            LOGGER.debug("Refugee {} arrived at destination {}", refugee.getName().getString(), targetPos);
            // stop() is called directly here as well as by the goal system, so the tracker may see
            // completion twice.
            stop();
            return;
        }

        // Update pathfinding periodically
        updateCounter++;
        if (updateCounter >= UPDATE_PATH_INTERVAL) {
            // The counter starts at 0, so the first path request is only issued on the 20th tick
            // after start.
            updateCounter = 0;
            // Re-path to target using unified navigation
            if (refugee.getNavigation() != null) {
                NavigationCommandRouter.moveToAnchor(refugee, targetPos, 1.0);
            }

            // Horizontal offset to target
            double dx = targetPos.getX() - refugee.getX();
            double dz = targetPos.getZ() - refugee.getZ();

            // Keep looking at target
            refugee.getLookControl().setLookAt(
                targetPos.getX() + 0.5,
                targetPos.getY() + 1.0,
                targetPos.getZ() + 0.5
            );
        }
    }

    /**
     * Stop moving toward target.
     */
    @Override
    public void stop() {
        NavigationCommandRouter.stop(refugee);

        // Safety net: if vanilla navigation is active, clear it as well.
        if (refugee.getNavigation() != null) {
            refugee.getNavigation().stop();
        }

        // Unregister from tracker
        GoalTracker.getInstance().onGoalComplete(
            refugee.getId(),
            "RefugeeMovementGoal",
            refugee.level() != null ? refugee.level().getGameTime() : 0L
        );
    }

    /**
     * Check if this entity is marked as a refugee.
     */
    private boolean isRefugee() {
        return refugee.getPersistentData().contains("refugee_fleeing_to");
    }

    /**
     * Get target position from entity's persistent data.
     * Stored as: refugee_target = int[] {x, y, z}
     */
    private BlockPos getTargetPosition() {
        // Requires the int-array tag type; a key stored as any other type is treated as no target.
        if (!refugee.getPersistentData().contains("refugee_target", net.minecraft.nbt.Tag.TAG_INT_ARRAY)) {
            return null;
        }

        int[] pos = refugee.getPersistentData().getIntArray("refugee_target");
        // A wrong length is logged and yields null, so canUse returns false rather than throwing.
        if (pos.length != 3) {
            LOGGER.warn("Invalid refugee_target data for {}: expected [x,y,z], got length {}",
                refugee.getName().getString(), pos.length);
            return null;
        }

        return new BlockPos(pos[0], pos[1], pos[2]);
    }
}
