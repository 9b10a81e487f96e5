package com.fenravan.iv.disease;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * DiseaseInstance - Represents a single disease affecting a player or entity.
 *
 * Tracks the disease type, duration, and treatment status.
 */
public class DiseaseInstance {
    private final Disease disease;
    private final UUID entityUUID;
    private int ticksRemaining;
    private int ticksActive;
    private boolean beingTreated;

    /**
     * Creates a new disease instance.
     *
     * @param disease The type of disease
     * @param entityUUID The entity suffering from the disease
     */
    public DiseaseInstance(Disease disease, UUID entityUUID) {
        this.disease = disease;
        this.entityUUID = entityUUID;
        this.ticksRemaining = disease.getMaxDurationTicks();
        this.ticksActive = 0;
        this.beingTreated = false;
    }

    /**
     * Constructor used when loading from NBT.
     *
     * @param disease The disease type
     * @param entityUUID The entity UUID
     * @param ticksRemaining Remaining ticks
     * @param ticksActive Active ticks
     * @param beingTreated Whether being treated
     */
    public DiseaseInstance(Disease disease, UUID entityUUID, int ticksRemaining,
                          int ticksActive, boolean beingTreated) {
        this.disease = disease;
        this.entityUUID = entityUUID;
        this.ticksRemaining = ticksRemaining;
        this.ticksActive = ticksActive;
        this.beingTreated = beingTreated;
    }

    /**
     * Updates the disease for one tick.
     *
     * @return DiseaseTickResult indicating what happened this tick
     */
    public DiseaseTickResult tick() {
        return tick(1);
    }

    /**
     * Updates the disease for multiple ticks at once.
     *
     * @param tickCount Number of ticks to process
     * @return DiseaseTickResult indicating final state
     */
    public DiseaseTickResult tick(int tickCount) {
        // Zero or negative counts leave the state unchanged.
        if (tickCount <= 0) return DiseaseTickResult.CONTINUE;
        
        DiseaseTickResult worstResult = DiseaseTickResult.CONTINUE;
        int oldActive = this.ticksActive;
        
        // Widened to long so huge counts saturate at Integer.MAX_VALUE instead of wrapping
        // negative.
        ticksActive = (int) Math.min(Integer.MAX_VALUE, (long) ticksActive + tickCount);
        ticksRemaining = (int) Math.max(0L, (long) ticksRemaining - tickCount);

        // Check if disease ended during this step
        if (ticksRemaining <= 0) {
            ticksRemaining = 0;
            // The order decides the outcome: self-healing becomes CURED, otherwise FATAL severity
            // becomes FATAL, and anything else becomes CHRONIC.
            if (disease.isSelfHealing()) {
                return DiseaseTickResult.CURED;
            }
            if (disease.canBeFatal()) {
                return DiseaseTickResult.FATAL;
            }
            return DiseaseTickResult.CHRONIC;
        }

        // Check for periodic effects (every 200 ticks) that may have triggered during this step
        int oldEffectCount = oldActive / 200;
        int newEffectCount = ticksActive / 200;
        if (newEffectCount > oldEffectCount) {
            worstResult = DiseaseTickResult.APPLY_EFFECT;
        }

        return worstResult;
    }

    public Disease getDisease() {
        return disease;
    }

    public UUID getEntityUUID() {
        return entityUUID;
    }

    public int getTicksRemaining() {
        return ticksRemaining;
    }

    public int getTicksActive() {
        return ticksActive;
    }

    public boolean isBeingTreated() {
        return beingTreated;
    }

    public void setBeingTreated(boolean beingTreated) {
        this.beingTreated = beingTreated;
    }

    /**
     * Returns the progress percentage (0-100).
     */
    public int getProgressPercent() {
        // Example: 1200 of 4800 ticks remaining gives 75. Values loaded from NBT or lowered by
        // accelerateHealing can push this outside 0 to 100.
        return (int) ((1.0 - (double) ticksRemaining / disease.getMaxDurationTicks()) * 100);
    }

    /**
     * Accelerates healing when treated (e.g., by paramedic).
     *
     * @param bonusTicks Extra ticks to reduce from remaining time
     */
    public void accelerateHealing(int bonusTicks) {
        // There is no lower bound here, so ticksRemaining can go negative; the next tick clamps it
        // to 0 and reports the end result.
        ticksRemaining -= bonusTicks;
    }

    /**
     * Serializes this disease instance to NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Stored by enum name, so renaming a Disease constant makes load fail for saved data.
        tag.putString("Disease", disease.name());
        tag.putString("EntityUUID", entityUUID.toString());
        tag.putInt("TicksRemaining", ticksRemaining);
        tag.putInt("TicksActive", ticksActive);
        tag.putBoolean("BeingTreated", beingTreated);
        return tag;
    }

    /**
     * Deserializes a disease instance from NBT.
     *
     * @param tag The NBT tag
     * @return The loaded DiseaseInstance, or null if invalid
     */
    public static DiseaseInstance load(CompoundTag tag) {
        try {
            Disease disease = Disease.valueOf(tag.getString("Disease"));
            UUID uuid = UUID.fromString(tag.getString("EntityUUID"));
            int ticksRemaining = tag.getInt("TicksRemaining");
            int ticksActive = tag.getInt("TicksActive");
            boolean beingTreated = tag.getBoolean("BeingTreated");

            return new DiseaseInstance(disease, uuid, ticksRemaining, ticksActive, beingTreated);
        } catch (Exception e) {
            // Any unknown disease name or malformed UUID yields null, so callers must skip null
            // results.
            return null; // Invalid data, skip this disease
        }
    }

    /**
     * Result of a disease tick, used to determine what actions to take.
     */
    public enum DiseaseTickResult {
        /** Disease continues, no notable events */
        CONTINUE,
        /** Disease progressed, apply periodic effects */
        APPLY_EFFECT,
        /** Disease cured itself (for self-healing diseases) */
        CURED,
        /** Disease ran out on a fatal disease */
        FATAL,
        /** Disease reached max duration without self-healing or being fatal (becomes chronic) */
        CHRONIC
    }
}
