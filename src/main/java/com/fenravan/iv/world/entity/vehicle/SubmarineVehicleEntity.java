/*
 * Drives a submarine that turns by fixed steps, moves along its look direction including pitch,
 * and switches between two motion modes. The mode depends on whether the fluid at its block
 * position is water. In water, up and down set the vertical speed directly and velocity is damped
 * each tick. Out of water, gravity builds on the previous vertical velocity.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** 潜艇实体 */
public class SubmarineVehicleEntity extends VehicleEntity {
    private static final double BASE_SPEED = 0.2;
    private static final double VERTICAL_SPEED = 0.15;
    private static final double TURN_SPEED = 1.2;
    public SubmarineVehicleEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);

        // Submarines have armored hulls
        this.maxHealth = 120.0f;
        // These values are assigned before `initVehicleHealth` runs, so it sees 120 health.
        this.bulletDamageMultiplier = 0.30f;  // Hardened submarine hull
        this.explosiveDamageMultiplier = 0.90f;  // 90% explosive damage
        initVehicleHealth();
    }
    
    /**
     * Submarines count as medium targets.
     */
    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.MEDIUM;
    }
    
    public SubmarineVehicleEntity(Level level) { this(ModEntities.SUBMARINE_VEHICLE.get(), level); }
    
    @Override protected double getBaseSpeed() { return BASE_SPEED; }
    
    @Override
    protected void updatePhysics() {
        // Turning does not check for a driver; left and right each shift yaw by 1.2 degrees per
        // tick.
        if (left) this.setYRot(this.getYRot() - (float) TURN_SPEED);
        if (right) this.setYRot(this.getYRot() + (float) TURN_SPEED);
        
        // 应用能量供应速度因子
        double energyFactor = getEnergySpeedFactor();
        double effectiveMaxSpeed = maxSpeed * energyFactor;
        
        Vec3 movement = Vec3.ZERO;
        if (forward || backward) {
            if (forward) {
                // Speed grows by 0.01 per tick up to the energy-scaled maximum. Reverse caps at
                // half of that, so a speed of 0.2 with a cap of 0.1 drops to 0.1 at once.
                currentSpeed = Math.min(currentSpeed + 0.01, effectiveMaxSpeed);
            } else {
                currentSpeed = Math.min(currentSpeed + 0.01, effectiveMaxSpeed * 0.5);
            }
            double speed = forward ? currentSpeed : -currentSpeed;
            // The sign is applied here, so `currentSpeed` itself stays non-negative under input.
            movement = this.getLookAngle().scale(speed);
        } else {
            // Without input, speed decays by 5% per tick, but no horizontal movement is produced
            // that tick.
            currentSpeed *= 0.95;
        }
        if (this.level().getFluidState(this.blockPosition()).is(FluidTags.WATER)) {
            double verticalMovement = 0;
            if (up) verticalMovement = VERTICAL_SPEED;
            else if (down) verticalMovement = -VERTICAL_SPEED;
            // In water, the look vector's vertical part is replaced by ±0.15 from up/down, or 0
            // with neither key.
            movement = new Vec3(movement.x, verticalMovement, movement.z);
            setDeltaMovement(movement);
            move(MoverType.SELF, movement);
            // After moving, velocity is scaled to 85%.
            setDeltaMovement(getDeltaMovement().multiply(0.85, 0.85, 0.85));
        } else {
            Vec3 currentDelta = getDeltaMovement();
            // Out of water, the previous vertical velocity minus 0.08 is added to the
            // look-direction movement.
            movement = movement.add(0, currentDelta.y - 0.08, 0);
            setDeltaMovement(movement);
            move(MoverType.SELF, movement);
        }
    }
}
