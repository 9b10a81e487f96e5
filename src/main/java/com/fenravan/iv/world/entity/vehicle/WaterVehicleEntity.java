/*
 * Drives a boat-style vehicle with its own health and damage settings and simple per-tick physics.
 * Steering turns yaw, and the throttle accelerates toward an energy-scaled top speed along the
 * horizontal look direction. Water adds lift and drag, and outside water gravity builds up on the
 * previous vertical speed.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Sailing vehicle (boat-style)
 * TARGET SIZE: Medium
 */
public class WaterVehicleEntity extends VehicleEntity {

    private static final double BASE_SPEED = 0.25;
    private static final double TURN_SPEED = 1.5;

    public WaterVehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxHealth = 80.0F;

        this.bulletDamageMultiplier = 0.6F;
        this.explosiveDamageMultiplier = 1.0F;

        initVehicleHealth();
    }

    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.MEDIUM;
    }

    public WaterVehicleEntity(Level level) {
        this(ModEntities.WATER_VEHICLE.get(), level);
    }

    @Override
    protected double getBaseSpeed() {
        return BASE_SPEED;
    }

    @Override
    protected void updatePhysics() {
        // Steering turns 1.5 degrees per tick and needs a driver; the throttle flags are applied
        // even without one.
        if (driverUUID != null) {
            if (left) {
                this.setYRot(this.getYRot() - (float) TURN_SPEED);
            }
            if (right) {
                this.setYRot(this.getYRot() + (float) TURN_SPEED);
            }
        }

        double energyFactor = getEnergySpeedFactor();
        double effectiveMaxSpeed = this.maxSpeed * energyFactor;

        Vec3 movement = Vec3.ZERO;
        if (forward || backward) {
            if (forward) {
                // Speed grows by 0.01 per tick up to the cap; reverse is capped at half, e.g.
                // maxSpeed 0.5 and energy factor 1 give 0.25.
                currentSpeed = Math.min(currentSpeed + 0.01, effectiveMaxSpeed);
            } else {
                currentSpeed = Math.min(currentSpeed + 0.01, effectiveMaxSpeed * 0.5);
            }
            double speed = forward ? currentSpeed : -currentSpeed;
            movement = this.getLookAngle().scale(speed);
            movement = new Vec3(movement.x, 0, movement.z);
        } else {
            // Coasting decays the stored speed by 5% a tick, but no horizontal motion is applied
            // this tick.
            currentSpeed *= 0.95;
        }

        if (level().getFluidState(this.blockPosition()).is(FluidTags.WATER)) {
            BlockPos pos = this.blockPosition();
            FluidState fluidState = level().getFluidState(pos.above());
            // At the surface (no water above) lift is 0.02; fully submerged it is 0.05; all axes
            // then lose 10%.
            if (!fluidState.is(FluidTags.WATER)) {
                movement = movement.add(0, 0.02, 0);
            } else {
                movement = movement.add(0, 0.05, 0);
            }
            movement = movement.multiply(0.9, 0.9, 0.9);
        } else {
            Vec3 currentDelta = this.getDeltaMovement();
            // Out of water, only vertical speed carries over, minus 0.08 gravity per tick.
            movement = movement.add(0, currentDelta.y - 0.08, 0);
        }

        this.setDeltaMovement(movement);
        this.move(MoverType.SELF, movement);
    }
}
