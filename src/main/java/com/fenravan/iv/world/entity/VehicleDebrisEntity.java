/*
 * A short-lived debris entity is spawned with a position, a velocity and two integer type codes.
 * Each tick it loses one unit of lifetime, falls under gravity and drag, bounces on ground
 * contact, and adds its spin speeds to three tumble angles. The type codes sit in synched entity
 * data, so client copies can read them through the getters. The tumble speeds, angles and lifetime
 * are plain fields that each side advances on its own. Smoke and flame particles appear only on
 * the client, during the early part of the lifetime.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Vehicle Debris Entity
 * Represents detached vehicle parts that tumble and bounce.
 * Uses debrisType and vehicleType synched data to determine appearance.
 * Despawns after ~5 seconds (100 ticks).
 */
public class VehicleDebrisEntity extends Entity {
    /**
     * Debris type code, synced to clients. It stays 0 unless the spawning constructor or a loaded
     * save sets it.
     */
    private static final EntityDataAccessor<Integer> DATA_DEBRIS_TYPE =
            SynchedEntityData.defineId(VehicleDebrisEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_VEHICLE_TYPE =
            SynchedEntityData.defineId(VehicleDebrisEntity.class, EntityDataSerializers.INT);
    // Lifetime counter (separate from entity tickCount)
    private int lifetime = 100;

    // Tumbling angular velocity (degrees per tick)
    private float xRotSpeed;
    private float yRotSpeed;
    private float zRotSpeed;

    // Current tumble rotation
    private float tumbleX = 0f;
    private float tumbleY = 0f;
    private float tumbleZ = 0f;

    /**
     * Constructor with the entity-type factory signature. It turns on collision handling for
     * move() and draws random tumble speeds.
     */
    public VehicleDebrisEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends Entity>) type, level);
        this.noPhysics = false;
        randomizeTumble();
    }

    /**
     * Spawning constructor: it places the entity, sets its initial velocity and writes both type
     * codes into synched data so they reach clients.
     */
    public VehicleDebrisEntity(Level level, Vec3 pos, Vec3 velocity, int debrisType, int vehicleType) {
        this(ModEntities.VEHICLE_DEBRIS.get(), level);
        this.setPos(pos.x, pos.y, pos.z);
        this.setDeltaMovement(velocity);
        this.entityData.set(DATA_DEBRIS_TYPE, debrisType);
        this.entityData.set(DATA_VEHICLE_TYPE, vehicleType);
        randomizeTumble();
    }

    private void randomizeTumble() {
        // Each axis speed is drawn from a gaussian with a standard deviation of 15 degrees per
        // tick, and its sign sets the spin direction.
        this.xRotSpeed = (float) (this.random.nextGaussian() * 15.0);
        this.yRotSpeed = (float) (this.random.nextGaussian() * 15.0);
        this.zRotSpeed = (float) (this.random.nextGaussian() * 15.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Both accessors get a default of 0 here, which has to happen before any entityData.set
        // call on them.
        builder.define(DATA_DEBRIS_TYPE, 0);
        builder.define(DATA_VEHICLE_TYPE, 0);
    }

    @Override
    public void tick() {
        super.tick();

        // Lifetime tracking
        lifetime--;
        // Lifetime starts at 100 and drops by one each tick, so the 100th tick brings it to 0 and
        // discards the entity before it moves that tick.
        if (lifetime <= 0) {
            this.discard();
            return;
        }

        // Apply gravity
        Vec3 vel = this.getDeltaMovement();
        // Gravity is applied before drag, so a piece starting with zero vertical speed has vy = (0
        // - 0.08) * 0.98 = -0.0784 after one tick.
        vel = new Vec3(vel.x, vel.y - 0.08, vel.z);
        // Air drag
        vel = vel.scale(0.98);
        // move() reads the stored delta, so that delta must be updated first; move() also sets the
        // on-ground flag tested next.
        this.setDeltaMovement(vel);

        // Move
        this.move(MoverType.SELF, this.getDeltaMovement());

        // Bounce off ground
        if (this.onGround()) {
            Vec3 current = this.getDeltaMovement();
            // Horizontal speed keeps 60%, so (1, y, 0.5) becomes (0.6, ?, 0.3). The vertical part
            // becomes a quarter of whatever magnitude move() left, and it always points upward.
            this.setDeltaMovement(
                    current.x * 0.6,
                    Math.abs(current.y) * 0.25,
                    current.z * 0.6
            );
            // Slow down rotation on ground contact
            xRotSpeed *= 0.5f;
            // Each grounded tick halves the spin, so a spin of 15 falls to 1.875 after three
            // contacts.
            yRotSpeed *= 0.5f;
            zRotSpeed *= 0.5f;
        }

        // Update tumble
        tumbleX += xRotSpeed;
        tumbleY += yRotSpeed;
        tumbleZ += zRotSpeed;

        // Client-side light smoke trail
        if (this.level().isClientSide && this.lifetime > 50) {
            // From a fresh spawn, smoke runs while lifetime is 99 down to 51, which is 49 ticks,
            // with a 30% chance each tick.
            if (this.random.nextFloat() < 0.3F) {
                this.level().addParticle(
                        ParticleTypes.SMOKE,
                        this.getX(), this.getY(), this.getZ(),
                        0, 0.02, 0
                );
            }
        }

        // Occasional spark particles early in the lifetime
        if (this.level().isClientSide && this.lifetime > 80 && this.random.nextFloat() < 0.5F) {
            // Flames appear while lifetime is 99 down to 81, which is 19 ticks, with a 50% chance
            // each tick, scattered by gaussian offsets of about 0.1 blocks.
            this.level().addParticle(
                    ParticleTypes.FLAME,
                    this.getX() + this.random.nextGaussian() * 0.1,
                    this.getY() + this.random.nextGaussian() * 0.1,
                    this.getZ() + this.random.nextGaussian() * 0.1,
                    0, 0.01, 0
            );
        }
    }

    /**
     * Reads synched data, so after sync a client sees the value the server set.
     */
    public int getDebrisType() {
        return this.entityData.get(DATA_DEBRIS_TYPE);
    }

    public int getVehicleType() {
        return this.entityData.get(DATA_VEHICLE_TYPE);
    }

    /**
     * Returns the accumulated degrees without wrapping them to 0–360.
     */
    public float getTumbleX() {
        return tumbleX;
    }

    public float getTumbleY() {
        return tumbleY;
    }

    public float getTumbleZ() {
        return tumbleZ;
    }

    /** Returns remaining lifetime in ticks */
    public int getLifetime() {
        return lifetime;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the debris renders only within 64 blocks.
        return distance < 64.0 * 64.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Restoring lifetime lets a reloaded piece keep its remaining time. Tumble speeds are not
        // saved and keep whatever the constructor drew.
        this.lifetime = tag.getInt("Lifetime");
        this.entityData.set(DATA_DEBRIS_TYPE, tag.getInt("DebrisType"));
        this.entityData.set(DATA_VEHICLE_TYPE, tag.getInt("VehicleType"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // These keys must match the ones readAdditionalSaveData reads.
        tag.putInt("Lifetime", this.lifetime);
        tag.putInt("DebrisType", this.getDebrisType());
        tag.putInt("VehicleType", this.getVehicleType());
    }
}
