/*
 * Builds the police car on top of the land vehicle. It adds a light armor profile and synced
 * siren, headlight, beacon, door and steering state. Each tick advances the beacon spin and plays
 * a siren sound from the server every 30 ticks while the siren is on. The same tick spins the
 * wheels with speed, eases the steering angle toward the held direction, and animates the doors.
 * Shift-interaction toggles the siren, and the synced flags, steering angle and door progress are
 * saved to NBT.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * 警车实体
 */
public class PoliceCarEntity extends LandVehicleEntity {
    
    /**
     * These values are registered in `defineSynchedData` and read through `entityData`, so both
     * sides see the same siren, lights, beacon angle, doors and steering.
     */
    private static final EntityDataAccessor<Boolean> DATA_SIREN_ACTIVE = SynchedEntityData.defineId(PoliceCarEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_HEADLIGHTS_ON = SynchedEntityData.defineId(PoliceCarEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_BEACON_ROTATION = SynchedEntityData.defineId(PoliceCarEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_DOORS_OPEN = SynchedEntityData.defineId(PoliceCarEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_STEERING_ANGLE = SynchedEntityData.defineId(PoliceCarEntity.class, EntityDataSerializers.FLOAT);
    
    private static final double POLICE_CAR_SPEED = 0.45;
    private static final float MAX_STEERING_ANGLE = 35.0F;
    
    /**
     * Counted only on the server, since it is incremented only when the level is not client-side.
     */
    private int sirenSoundTicks = 0;
    /**
     * Wheel rotation and door progress are plain fields, not synced. Each side advances them from
     * its own tick.
     */
    private float wheelRotation = 0.0F;
    private float targetSteeringAngle = 0.0F;
    private float doorOpenProgress = 0.0F;
    
    public PoliceCarEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);

        // Light vehicle - fragile
        this.maxHealth = 95.0f;
        this.bulletDamageMultiplier = 0.50f;  // Light armor - bullets hurt
        this.explosiveDamageMultiplier = 1.00f;  // 100% explosive damage
        initVehicleHealth();
    }
    
    /**
     * Police Car is a small target for engagement.
     */
    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.SMALL;
    }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        // Logical vehicle dimensions
        return new float[] { 4.0F, 1.8F, 1.5F };
    }

    @Override
    protected int getDebrisVehicleTypeId() {
        return 2;
    }
    
    public PoliceCarEntity(Level level) {
        this(ModEntities.POLICE_CAR.get(), level);
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SIREN_ACTIVE, false);
        builder.define(DATA_HEADLIGHTS_ON, false);
        builder.define(DATA_BEACON_ROTATION, 0.0F);
        builder.define(DATA_DOORS_OPEN, false);
        builder.define(DATA_STEERING_ANGLE, 0.0F);
    }
    
    @Override
    protected double getBaseSpeed() {
        return POLICE_CAR_SPEED;
    }
    
    @Override
    public void tick() {
        super.tick();
        
        // The beacon turns 15 degrees per tick, a full turn every 24 ticks, while the siren is on.
        if (this.isSirenActive()) {
            updateBeaconRotation();
            
            if (!this.level().isClientSide) {
                sirenSoundTicks++;
                // The counter resets after each sound, so the bell plays every 30 ticks.
                if (sirenSoundTicks >= 30) {
                    sirenSoundTicks = 0;
                    this.level().playSound(null, this.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 1.2F, 1.5F);
                }
            }
        }
        
        if (Math.abs(this.currentSpeed) > 0.01) {
            // Example: a speed of 0.3 turns the wheels 7.5 degrees per tick, and reverse spins
            // them the same way because of the absolute value.
            float speedFactor = (float)(Math.abs(this.currentSpeed) * 25.0);
            wheelRotation += speedFactor;
            if (wheelRotation >= 360.0F) wheelRotation -= 360.0F;
        }
        
        updateSteering();
        updateDoorAnimation();
    }
    
    private void updateBeaconRotation() {
        float rotation = this.getBeaconRotation() + 15.0F;
        if (rotation >= 360.0F) rotation -= 360.0F;
        this.entityData.set(DATA_BEACON_ROTATION, rotation);
    }
    
    private void updateSteering() {
        // Left takes priority when both keys are held.
        if (this.left) targetSteeringAngle = -MAX_STEERING_ANGLE;
        else if (this.right) targetSteeringAngle = MAX_STEERING_ANGLE;
        else targetSteeringAngle = 0.0F;
        
        float current = getSteeringAngle();
        float diff = targetSteeringAngle - current;
        // Each tick closes 15% of the gap. From 0 toward 35 the first step is 5.25. Updates stop
        // within 0.5 degrees, so the angle settles just short of the target.
        if (Math.abs(diff) > 0.5F) {
            float newAngle = current + diff * 0.15F;
            this.entityData.set(DATA_STEERING_ANGLE, newAngle);
        }
    }
    
    private void updateDoorAnimation() {
        // Opening takes 20 ticks at 0.05 per tick. Closing takes 13 ticks at 0.08, with the last
        // step clamped to 0.
        if (this.areDoorsOpen() && doorOpenProgress < 1.0F) {
            doorOpenProgress = Math.min(1.0F, doorOpenProgress + 0.05F);
        } else if (!this.areDoorsOpen() && doorOpenProgress > 0.0F) {
            doorOpenProgress = Math.max(0.0F, doorOpenProgress - 0.08F);
        }
    }
    
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Sneaking toggles the siren on the server only and does not fall through to the inherited
        // interaction. The sided result lets the client report success without changing state.
        if (player.isShiftKeyDown()) {
            if (!this.level().isClientSide) {
                this.toggleSiren();
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        return super.interact(player, hand);
    }
    
    public void toggleSiren() {
        // Headlights follow the new siren state, so turning the siren off also turns the lights
        // off.
        this.setSirenActive(!this.isSirenActive());
        this.setHeadlightsOn(this.isSirenActive());
    }
    
    public void toggleHeadlights() {
        this.setHeadlightsOn(!this.areHeadlightsOn());
    }
    
    public void toggleDoors() {
        this.setDoorsOpen(!this.areDoorsOpen());
    }
    
    public boolean isSirenActive() { return this.entityData.get(DATA_SIREN_ACTIVE); }
    public void setSirenActive(boolean active) { this.entityData.set(DATA_SIREN_ACTIVE, active); }
    public boolean areHeadlightsOn() { return this.entityData.get(DATA_HEADLIGHTS_ON); }
    public void setHeadlightsOn(boolean on) { this.entityData.set(DATA_HEADLIGHTS_ON, on); }
    public float getBeaconRotation() { return this.entityData.get(DATA_BEACON_ROTATION); }
    public boolean areDoorsOpen() { return this.entityData.get(DATA_DOORS_OPEN); }
    public void setDoorsOpen(boolean open) { this.entityData.set(DATA_DOORS_OPEN, open); }
    public float getSteeringAngle() { return this.entityData.get(DATA_STEERING_ANGLE); }
    public float getWheelRotation() { return wheelRotation; }
    public float getDoorOpenProgress() { return doorOpenProgress; }

    
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("SirenActive", this.isSirenActive());
        tag.putBoolean("HeadlightsOn", this.areHeadlightsOn());
        tag.putBoolean("DoorsOpen", this.areDoorsOpen());
        tag.putFloat("SteeringAngle", getSteeringAngle());
        tag.putFloat("DoorOpenProgress", doorOpenProgress);
    }
    
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is read only if present, so saves without it keep the defaults defined in
        // `defineSynchedData` and the field initializers.
        if (tag.contains("SirenActive")) this.setSirenActive(tag.getBoolean("SirenActive"));
        if (tag.contains("HeadlightsOn")) this.setHeadlightsOn(tag.getBoolean("HeadlightsOn"));
        if (tag.contains("DoorsOpen")) this.setDoorsOpen(tag.getBoolean("DoorsOpen"));
        if (tag.contains("SteeringAngle")) this.entityData.set(DATA_STEERING_ANGLE, tag.getFloat("SteeringAngle"));
        if (tag.contains("DoorOpenProgress")) this.doorOpenProgress = tag.getFloat("DoorOpenProgress");
    }
}
