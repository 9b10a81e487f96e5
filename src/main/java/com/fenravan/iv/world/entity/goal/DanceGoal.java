package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * DanceGoal - Keeps a dancing citizen still and facing the radio
 * until the dance time runs out or the citizen has to leave for its needs.
 */
public class DanceGoal extends Goal {

    /**
     * At 20 ticks per second this is 800 / 20 = 40 seconds; tick() ends the dance once the counter
     * reaches it.
     */
    private static final int DANCE_DURATION_TICKS = 800; // 40 seconds of dancing

    private final CitizenEntity citizen;
    private int danceTicks;

    public DanceGoal(CitizenEntity citizen) {
        this.citizen = citizen;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!citizen.isDancing()) return false;

        // Check if they need to leave due to their needs
        if (citizen.shouldYieldForNeeds()) return false;

        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Continue for DANCE_DURATION_TICKS or until citizen stops dancing
        return citizen.isDancing() && danceTicks < DANCE_DURATION_TICKS;
    }

    @Override
    public void start() {
        // Navigation and velocity are both cleared so the citizen halts at once instead of
        // drifting out the rest of a path.
        citizen.getNavigation().stop();
        citizen.setDeltaMovement(Vec3.ZERO);

        danceTicks = 0;

        BlockPos radioPos = citizen.getDanceRadioPos();
        if (radioPos != null) {
            // Face the radio
            citizen.getLookControl().setLookAt(
                radioPos.getX() + 0.5,
                radioPos.getY() + 0.5,
                radioPos.getZ() + 0.5
            );
        }
    }

    @Override
    public void tick() {
        // Counted before the limit check, so stopDancing runs on exactly the 800th tick and
        // canContinueToUse then fails.
        danceTicks++;

        // Stay still
        citizen.getNavigation().stop();
        citizen.setDeltaMovement(Vec3.ZERO);

        // Look at radio
        BlockPos radioPos = citizen.getDanceRadioPos();
        // Re-aimed every tick because the look control only holds a target briefly; with no radio
        // position the citizen keeps its current facing.
        if (radioPos != null) {
            citizen.getLookControl().setLookAt(
                radioPos.getX() + 0.5,
                radioPos.getY() + 0.5,
                radioPos.getZ() + 0.5
            );
        }

        // Dance time is over
        if (danceTicks >= DANCE_DURATION_TICKS) {
            citizen.stopDancing();
        }
    }

    @Override
    public void stop() {
        // Resetting here as well as in start() keeps a later canContinueToUse from seeing a
        // leftover count.
        danceTicks = 0;
        // Always stop dancing when goal ends (regardless of reason)
        if (citizen.isDancing()) {
            citizen.stopDancing();
        }
    }
}
