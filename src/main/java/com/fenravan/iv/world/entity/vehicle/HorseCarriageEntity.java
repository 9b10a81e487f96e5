/*
 * Sets up a marketplace carrier with nine cargo slots, tier 1 and its mob attributes, overrides
 * the navigation speed and squared arrival distance, and derives wheel and gait animation values
 * from the tick count.
 */
package com.fenravan.iv.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class HorseCarriageEntity extends AbstractMarketplaceCarrierEntity {
    public static final int CARGO_SLOTS = 9;

    public HorseCarriageEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level, CARGO_SLOTS);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.FOLLOW_RANGE, 96.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.20D);
    }

    @Override
    public int getCarrierTier() {
        return 1;
    }

    @Override
    protected double getNavigationSpeed() {
        return 1.05D;
    }

    @Override
    protected double getArrivalDistanceSqr() {
        // The distance is squared, so 9.0 means 3 blocks.
        return 9.0D;
    }

    /**
     * The angle is the tick count times 20 while horizontal speed is above 0.01, and 0 otherwise.
     * At tick 100 with partialTick 0.5, a moving carriage returns 2010 and a stopped one returns
     * 0.
     */
    public float getWheelRotation(float partialTick) {
        double horizontalSpeed = this.getDeltaMovement().horizontalDistance();
        float multiplier = horizontalSpeed > 0.01D ? 20.0F : 0.0F;
        return (this.tickCount + partialTick) * multiplier;
    }

    /**
     * Uses the same time base; the phase advances 0.55 per tick while moving and 0.08 while idle.
     */
    public float getHorseGait(float partialTick) {
        return (this.tickCount + partialTick) * (this.getDeltaMovement().horizontalDistance() > 0.01D ? 0.55F : 0.08F);
    }
}
