package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.citizen.action.CitizenActionExecutor;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * AI Action Goal — wraps CitizenActionExecutor so Minecraft ticks it every tick.
 *
 * Flags allow the executor to temporarily take over movement/looking. When the
 * executor is idle the goal simply returns false and other goals run as usual.
 */
public class AIActionGoal extends Goal {

    private final CitizenEntity citizen;
    private final CitizenActionExecutor executor;

    public AIActionGoal(CitizenEntity citizen, CitizenActionExecutor executor) {
        this.citizen = citizen;
        this.executor = executor;
        // We claim movement + looking while active, so the executor can steer the mob.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Shares its test with canContinueToUse, so the goal stops on the first tick the executor
     * reports idle, and stop() then records completion.
     */
    @Override
    public boolean canUse() {
        // The goal is ready whenever the executor is busy.
        return executor != null && executor.isBusy();
    }

    @Override
    public boolean canContinueToUse() {
        // Keep running until the executor finishes its active action.
        return executor != null && executor.isBusy();
    }

    @Override
    public void start() {
        // Trigger tracking
        String citizenName = citizen.getCitizenName();
        // A null or empty name falls back to the entity id, so tracker entries stay tied to a
        // specific citizen.
        if (citizenName == null || citizenName.isEmpty()) {
            citizenName = "Citizen-" + citizen.getId();
        }
        GoalTracker.getInstance().onGoalStart(
            citizen.getId(),
            citizenName,
            "CitizenEntity",
            "AIActionGoal",
            citizen.level() != null ? citizen.level().getGameTime() : 0
        );
    }

    @Override
    public void stop() {
        // Goal completed
        GoalTracker.getInstance().onGoalComplete(
            citizen.getId(),
            "AIActionGoal",
            citizen.level() != null ? citizen.level().getGameTime() : 0
        );
    }

    @Override
    public void tick() {
        // A null executor makes this a no-op, although canUse already returns false in that case.
        if (executor != null) {
            executor.tick();
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Returning true makes the goal selector call tick() on every game tick rather than every
        // other one, so the executor sees each tick.
        return true;
    }
}
