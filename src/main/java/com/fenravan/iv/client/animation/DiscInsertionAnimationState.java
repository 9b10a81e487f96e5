/*
 * Tracks a client-side animation in which a player bends toward a radio block, opens it, inserts a
 * disc and straightens up, and turns that into pose values. start arms the sequence at
 * BENDING_DOWN. tick is called once per game tick and steps through the phases in enum order. The
 * angle getters combine the current phase with a 0–1 progress fraction, eased by smoothStep. A
 * full run takes 16+12+16+6 = 50 ticks before returning to NONE.
 */
package com.fenravan.iv.client.animation;

import net.minecraft.core.BlockPos;

public class DiscInsertionAnimationState {
    /**
     * Each phase's length in ticks; NONE has 0, which getProgress checks so it reports idle
     * instead of dividing by zero.
     */
    public enum Phase {
        NONE(0),
        BENDING_DOWN(16),
        OPENING_RADIO(12),
        INSERTING_DISC(16),
        DONE(6);

        public final int durationTicks;

        Phase(int durationTicks) {
            this.durationTicks = durationTicks;
        }
    }

    private Phase currentPhase = Phase.NONE;
    private int ticksInPhase = 0;
    private BlockPos radioPos;
    private int playerEntityId;

    /**
     * Restarts from BENDING_DOWN even if a sequence is already running, discarding its progress.
     */
    public void start(int playerEntityId, BlockPos radioPos) {
        this.playerEntityId = playerEntityId;
        this.radioPos = radioPos;
        this.currentPhase = Phase.BENDING_DOWN;
        this.ticksInPhase = 0;
    }

    public void tick() {
        if (currentPhase == Phase.NONE) {
            return;
        }

        ticksInPhase++;

        // A phase ends on the tick its count reaches the duration, so BENDING_DOWN spans the first
        // 16 tick calls after start.
        if (ticksInPhase >= currentPhase.durationTicks) {
            advancePhase();
        }
    }

    private void advancePhase() {
        ticksInPhase = 0;

        switch (currentPhase) {
            case BENDING_DOWN:
                currentPhase = Phase.OPENING_RADIO;
                break;
            case OPENING_RADIO:
                currentPhase = Phase.INSERTING_DISC;
                break;
            case INSERTING_DISC:
                currentPhase = Phase.DONE;
                break;
            case DONE:
                currentPhase = Phase.NONE;
                break;
            default:
                currentPhase = Phase.NONE;
        }
    }

    public Phase getCurrentPhase() {
        return currentPhase;
    }

    public float getProgress(float partialTick) {
        if (currentPhase == Phase.NONE || currentPhase.durationTicks == 0) {
            return 0.0f;
        }

        // partialTick smooths between ticks: 8 ticks into BENDING_DOWN with partialTick 0.5 gives
        // 8.5 / 16 = 0.53125; the min caps the result at 1.
        float phaseProgress = (ticksInPhase + partialTick) / currentPhase.durationTicks;
        return Math.min(1.0f, phaseProgress);
    }

    public float getBodyBendAngle(float partialTick) {
        float progress = getProgress(partialTick);

        switch (currentPhase) {
            case BENDING_DOWN:
                float smoothProgress = smoothStep(progress);
                return smoothProgress * 0.785f;
            case OPENING_RADIO:
            case INSERTING_DISC:
                return 0.785f;
            case DONE:
                // Unwinds the bend from 0.785 back to 0 over the DONE phase, mirroring
                // BENDING_DOWN.
                smoothProgress = smoothStep(progress);
                return 0.785f * (1.0f - smoothProgress);
            default:
                return 0.0f;
        }
    }

    public float getRightArmPitch(float partialTick) {
        float progress = getProgress(partialTick);

        switch (currentPhase) {
            case BENDING_DOWN:
                float smoothProgress = smoothStep(progress);
                return smoothProgress * 1.2f;
            case OPENING_RADIO:
                return 1.2f;
            case INSERTING_DISC:
                smoothProgress = smoothStep(progress);
                // Adds up to 0.3 on top of the held 1.2, so INSERTING_DISC ends at 1.5, which is
                // where DONE's fall back to 0 begins.
                return 1.2f + (smoothProgress * 0.3f);
            case DONE:
                smoothProgress = smoothStep(progress);
                return 1.5f * (1.0f - smoothProgress);
            default:
                return 0.0f;
        }
    }

    public float getRadioLidAngle(float partialTick) {
        float progress = getProgress(partialTick);

        switch (currentPhase) {
            case OPENING_RADIO:
                float smoothProgress = smoothStep(progress);
                return smoothProgress * 60.0f;
            case INSERTING_DISC:
                return 60.0f;
            case DONE:
                smoothProgress = smoothStep(progress);
                return 60.0f * (1.0f - smoothProgress);
            default:
                return 0.0f;
        }
    }

    public boolean isAnimating() {
        return currentPhase != Phase.NONE;
    }

    public BlockPos getRadioPos() {
        return radioPos;
    }

    public int getPlayerEntityId() {
        return playerEntityId;
    }

    /**
     * playerEntityId keeps its value; only the phase, tick count and radio position are cleared.
     */
    public void reset() {
        this.currentPhase = Phase.NONE;
        this.ticksInPhase = 0;
        this.radioPos = null;
    }

    /**
     * Clamps t to 0..1 and applies 3t² − 2t³ easing, which starts and ends with zero slope; t =
     * 0.5 gives 0.25 × 2 = 0.5.
     */
    private static float smoothStep(float t) {
        t = Math.max(0.0f, Math.min(1.0f, t));
        return t * t * (3.0f - 2.0f * t);
    }
}
