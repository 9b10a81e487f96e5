package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.MilitaryEntityRegistry;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.VehicleDebrisEntity;
import com.fenravan.iv.world.level.block.vehicle.LandingRunwayBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom base entity for all vehicles.
 * This entity does NOT extend a vanilla Minecraft vehicle class.
 */
public abstract class VehicleEntity extends Entity {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleEntity.class);

    // Synced data
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_DAMAGE_STATE =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SIMPLE_FUEL =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.INT);

    // ========== HEALTH SYSTEM ==========
    protected float maxHealth = 100.0f;
    protected float bulletDamageMultiplier = 1.0f;
    protected float explosiveDamageMultiplier = 1.0f;

    protected int invulnerabilityTicks = 0;
    protected static final int INVULNERABILITY_DURATION = 10;

    protected static final int DAMAGE_STATE_PRISTINE = 0;
    protected static final int DAMAGE_STATE_LIGHT = 1;
    protected static final int DAMAGE_STATE_HEAVY = 2;
    protected static final int DAMAGE_STATE_CRITICAL = 3;

    @Nullable
    private CompoundTag retiredBlockVehicleData;
    private static final EntityDataAccessor<Boolean> DATA_RETIRED_BLOCK_VEHICLE =
            SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);
    protected int simpleFuel = 0;
    protected static final int FUEL_PER_GASOLINE = 1200;
    protected static final int FUEL_PER_GASOLINE_CAN = 6000;
    protected static final int SIMPLE_FUEL_CONSUMPTION = 1;

    protected SimpleContainer fuelInventory = new SimpleContainer(3);
    protected boolean isSimpleVehicle = true;

    protected boolean cruiseControlActive = false;
    protected Vec3 cruiseControlVelocity = Vec3.ZERO;
    protected double cruiseControlSpeed = 0.0;

    @Nullable
    protected BlockPos aiTargetPos = null;
    protected boolean aiControlled = false;

    // Input state
    protected boolean forward, backward, left, right, up, down;

    // Owner information
    @Nullable
    protected UUID driverUUID;

    @Nullable
    protected UUID ownerUUID;

    // Physics state
    protected double currentSpeed = 0.0;
    protected double maxSpeed = 0.3; // blocks per tick

    // Damage system when going too fast
    protected static final double SPEED_DAMAGE_THRESHOLD = 0.5;
    protected int damageTimer = 0;

    // Vehicle dimensions
    private double vehicleHeight = 1.0;

    // Performance optimization caches
    private int collisionCheckTick = 0;
    private int waterCheckTick = -1;
    private boolean isInWaterCached = false;

    // Environment system - CRITICAL FEATURE
    private VehicleEnvironmentType environmentType = VehicleEnvironmentType.LAND;

    // Server-side chunk tracking for military vehicle registry
    private ChunkPos lastTrackedChunkMilitary = null;
    private int environmentCheckTick = 0;
    private static final int ENVIRONMENT_CHECK_INTERVAL = 20; // Check every second

    public VehicleEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
        this.blocksBuilding = false;

        // Initialize environment based on vehicle type
        this.environmentType = VehicleEnvironmentType.fromVehicleClass(this.getClass());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ACTIVE, false);
        builder.define(DATA_HEALTH, 100.0f);
        builder.define(DATA_DAMAGE_STATE, 0);
        builder.define(DATA_SIMPLE_FUEL, 0);
        builder.define(DATA_RETIRED_BLOCK_VEHICLE, false);
    }

    /**
     * Initialize vehicle health based on maxHealth.
     */
    protected void initVehicleHealth() {
        this.entityData.set(DATA_HEALTH, this.maxHealth);
    }

    /**
     * Get current vehicle health.
     */
    public float getVehicleHealth() {
        return this.entityData.get(DATA_HEALTH);
    }

    /**
     * Set vehicle health.
     */
    public void setVehicleHealth(float health) {
        // Health is capped at maxHealth but not floored here; hurt clamps to 0 itself. In
        // readAdditionalSaveData, maxHealth must be loaded before this is called, or the saved
        // health is capped by the default value.
        this.entityData.set(DATA_HEALTH, Math.min(health, this.maxHealth));
    }

    /**
     * Get max health.
     */
    public float getMaxHealth() {
        return this.maxHealth;
    }

    /**
     * Get damage state (0-3).
     */
    public int getDamageState() {
        return this.entityData.get(DATA_DAMAGE_STATE);
    }

    /**
     * Check if vehicle is destroyed.
     */
    public boolean isVehicleDestroyed() {
        return this.getVehicleHealth() <= 0;
    }

    /**
     * Get the UUID of the player who owns this vehicle.
     * @return Owner's UUID, or null if no owner (abandoned vehicle)
     */
    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    /**
     * Set the owner of this vehicle.
     * @param ownerUUID UUID of the new owner, or null for abandoned vehicle
     */
    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    /**
     * Check if this vehicle is owned by the specified player.
     * @param playerUUID Player's UUID to check
     * @return True if player is the owner
     */
    public boolean isOwnedBy(UUID playerUUID) {
        return playerUUID != null && playerUUID.equals(this.ownerUUID);
    }

    /**
     * Damage is handled on the server only. Each accepted hit starts a 10-tick window in which
     * further hits are ignored completely, not reduced.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (this.isRemoved() || this.level().isClientSide || this.isRetiredBlockVehicle()) {
            return false;
        }

        if (this.invulnerabilityTicks > 0) {
            return false;
        }

        // Zero or negative amounts are rejected before any multipliers, so they can neither heal
        // the vehicle nor reset the invulnerability window.
        if (amount <= 0) return false;

        float effectiveDamage = this.calculateEffectiveDamage(source, amount);
        if (effectiveDamage <= 0) return false;

        float currentHealth = this.getVehicleHealth();
        float newHealth = Math.max(0, currentHealth - effectiveDamage);
        this.setVehicleHealth(newHealth);

        this.updateDamageState();
        this.invulnerabilityTicks = INVULNERABILITY_DURATION;

        LOGGER.debug("Vehicle {} took {} damage ({} effective), health: {}/{}",
            this.getType().getDescriptionId(), amount, effectiveDamage, newHealth, this.maxHealth);

        // Reaching 0 health destroys the vehicle at once, within this same call.
        if (newHealth <= 0) {
            this.destroyVehicle(source);
        }

        return true;
    }

    /**
     * Method pour définir la taille de la cible à partir d'une instance de VehicleEntity
     * Override this method to customize the target size for this entity.
     */
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.getDefaultTargetSize(this);
    }

    protected float calculateEffectiveDamage(DamageSource source, float amount) {
        // Utilise le système de dégâts unifié
        return UnifiedDamageSystem.calculateDamage(source, amount, this.getTargetSize());
    }

    /**
     * Thresholds are strict, so exactly 75% health already counts as LIGHT. For example, with 100
     * max health: 76 is PRISTINE, 75 is LIGHT, 50 is HEAVY and 25 is CRITICAL. A maxHealth of 0
     * would give NaN, which falls through to CRITICAL.
     */
    protected void updateDamageState() {
        float healthPercent = this.getVehicleHealth() / this.maxHealth;

        // Update damage state based on health percentage thresholds
        // This function can be overridden by subclasses to add custom effects
        int newState;
        if (healthPercent > 0.75f) newState = DAMAGE_STATE_PRISTINE;
        else if (healthPercent > 0.5f) newState = DAMAGE_STATE_LIGHT;
        else if (healthPercent > 0.25f) newState = DAMAGE_STATE_HEAVY;
        else newState = DAMAGE_STATE_CRITICAL;

        this.entityData.set(DATA_DAMAGE_STATE, newState);
    }

    /**
     * Spawn particles based on damage state (smoke, flames).
     */
    protected void spawnDamageParticles() {
        // This function can be overridden by subclasses for custom smoke/fire effects
        int state = this.getDamageState();
        if (state == DAMAGE_STATE_PRISTINE) return;

        Vec3 center = this.position().add(0, 1, 0);

        if (state >= DAMAGE_STATE_LIGHT && this.random.nextFloat() < 0.3f) {
            this.level().addParticle(
                ParticleTypes.SMOKE,
                center.x + this.random.nextGaussian() * 0.5,
                center.y,
                center.z + this.random.nextGaussian() * 0.5,
                0, 0.05, 0
            );
        }

        if (state >= DAMAGE_STATE_HEAVY && this.random.nextFloat() < 0.6f) {
            this.level().addParticle(
                ParticleTypes.LARGE_SMOKE,
                center.x + this.random.nextGaussian() * 0.5,
                center.y,
                center.z + this.random.nextGaussian() * 0.5,
                0, 0.08, 0
            );
        }

        if (state >= DAMAGE_STATE_CRITICAL) {
            if (this.random.nextFloat() < 0.4f) {
                this.level().addParticle(
                    ParticleTypes.FLAME,
                    center.x + this.random.nextGaussian() * 0.3,
                    center.y + 0.5,
                    center.z + this.random.nextGaussian() * 0.3,
                    0, 0.02, 0
                );
            }

            if (this.random.nextFloat() < 0.2f) {
                this.level().addParticle(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    center.x + this.random.nextGaussian() * 0.4,
                    center.y + 0.3,
                    center.z + this.random.nextGaussian() * 0.4,
                    0, 0.05, 0
                );
            }
        }
    }

    protected void destroyVehicle(DamageSource source) {
        // Destruction runs on the server only and at most once, because the entity is discarded at
        // the end.
        if (this.level().isClientSide || this.isRemoved() || this.isRetiredBlockVehicle()) return;

        ServerLevel serverLevel = (ServerLevel) this.level();
        Vec3 center = this.position().add(0, 1, 0);

        // Eject passengers violently
        List<Entity> passengers = new ArrayList<>(this.getPassengers());
        for (Entity passenger : passengers) {
            passenger.stopRiding();
            // If a passenger stands exactly at the centre, normalize returns a zero vector, so
            // that passenger only gets the upward 0.5 push.
            Vec3 ejectVel = passenger.position()
                .subtract(center)
                .normalize()
                .scale(0.5);
            passenger.setDeltaMovement(ejectVel.x, 0.5, ejectVel.z);
            passenger.hurt(this.damageSources().explosion(null, null), 10.0f);
        }
        this.driverUUID = null;

        // ===== KABOOM! =====

        // 1. Huge explosion particles
        for (int i = 0; i < 5; i++) {
            serverLevel.sendParticles(
                ParticleTypes.EXPLOSION_EMITTER,
                center.x + random.nextGaussian() * 2,
                center.y + random.nextDouble() * 1.5,
                center.z + random.nextGaussian() * 2,
                1, 0, 0, 0, 0
            );
        }

        // 2. Massive smoke cloud (BLACK!)
        for (int i = 0; i < 100; i++) {
            serverLevel.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                center.x + random.nextGaussian() * 4,
                center.y + random.nextGaussian() * 3,
                center.z + random.nextGaussian() * 4,
                2, 1, 1, 1, 0.06
            );
        }

        // 3. Flames/Fire
        for (int i = 0; i < 50; i++) {
            serverLevel.sendParticles(
                ParticleTypes.FLAME,
                center.x + random.nextGaussian() * 3,
                center.y + random.nextGaussian() * 2.5,
                center.z + random.nextGaussian() * 3,
                2, 0.5, 0.5, 0.5, 0.1
            );
        }

        // 4. Campfire smoke burst (dense black smoke)
        for (int i = 0; i < 30; i++) {
            serverLevel.sendParticles(
                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                center.x + random.nextGaussian() * 2,
                center.y + random.nextDouble() * 5,
                center.z + random.nextGaussian() * 2,
                2, 0.5, 2, 0.5, 0.04
            );
        }

        // 5. Explosion sound
        this.level().playSound(
            null,
            this.blockPosition(),
            SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.BLOCKS,
            6.0f,  // Volume
            0.4f   // Pitch
        );

        // 6. Spawn debris blocks
        this.spawnDebris(serverLevel, center);

        // 7. Create explosion (damages nearby blocks)
        this.level().explode(
            this,
            center.x, center.y, center.z,
            2.0f,  // Radius
            Level.ExplosionInteraction.BLOCK
        );

        // Discard vehicle
        this.discard();
    }

    protected void spawnDebris(ServerLevel serverLevel, Vec3 center) {
        // This spawns 6 to 10 debris pieces, each with one of 5 debris types and a random
        // horizontal direction.
        int debrisCount = 6 + random.nextInt(5);

        for (int i = 0; i < debrisCount; i++) {
            int debrisType = random.nextInt(5);
            double angle = random.nextDouble() * Math.PI * 2;
            double upVel = 0.3 + random.nextDouble() * 0.7;
            double outVel = 0.5 + random.nextDouble() * 1.0;

            Vec3 velocity = new Vec3(
                Math.cos(angle) * outVel,
                upVel,
                Math.sin(angle) * outVel
            );

            Vec3 spawnPos = center.add(
                random.nextGaussian() * 0.5,
                random.nextDouble() * 0.5,
                random.nextGaussian() * 0.5
            );

            VehicleDebrisEntity debris = new VehicleDebrisEntity(
                this.level(),
                spawnPos,
                velocity,
                debrisType,
                this.getDebrisVehicleTypeId() // Type de véhicule pour la génération du debris
            );
            serverLevel.addFreshEntity(debris);
        }
    }

    protected int getDebrisVehicleTypeId() {
        return 0;
    }

    /**
     * Subclasses return {length, width, height} to size the hitbox. Null keeps the default 1x1x1
     * box.
     */
    protected float[] getSpawnedVehicleDimensions() {
        return null;
    }

    protected float getSpawnedVehicleDimensionsYawOffset() {
        return 0.0f;
    }

    /**
     * The yawed footprint is enclosed in an axis-aligned box. For example, a 4x2 vehicle at 90
     * degrees yaw gives half extents X=1 and Z=2; at 45 degrees both are about 2.12.
     */
    private AABB calculateSpawnedVehicleAABB(float[] dims) {
        float length = dims[0];
        float width = dims[1];
        float height = dims[2];
        float halfLength = length / 2.0f;
        float halfWidth = width / 2.0f;

        float yaw = this.getYRot() + this.getSpawnedVehicleDimensionsYawOffset();
        double yawRadians = Math.toRadians(yaw);
        double cosYaw = Math.abs(Math.cos(yawRadians));
        double sinYaw = Math.abs(Math.sin(yawRadians));
        double halfExtentX = halfLength * cosYaw + halfWidth * sinYaw;
        double halfExtentZ = halfLength * sinYaw + halfWidth * cosYaw;

        return new AABB(
            this.getX() - halfExtentX,
            this.getY(),
            this.getZ() - halfExtentZ,
            this.getX() + halfExtentX,
            this.getY() + height,
            this.getZ() + halfExtentZ
        );
    }

    @Override
    protected AABB makeBoundingBox() {
        float[] dims = this.getSpawnedVehicleDimensions();
        if (dims != null) {
            return calculateSpawnedVehicleAABB(dims);
        }

        double halfSize = 0.5;
        double height = 1.0;

        return new AABB(
            this.getX() - halfSize,
            this.getY(),
            this.getZ() - halfSize,
            this.getX() + halfSize,
            this.getY() + height,
            this.getZ() + halfSize
        );
    }

    private void updateBoundingBox() {
        this.setBoundingBox(this.makeBoundingBox());

        float[] dims = this.getSpawnedVehicleDimensions();
        // The mounted seat offset depends on this height, so it is refreshed together with the
        // box.
        this.vehicleHeight = dims == null ? 1.0 : dims[2];
    }

    @Override
    public void tick() {
        super.tick();

        // A retired block vehicle is kept inert every tick: no registry, fuel, AI or physics
        // updates.
        if (this.isRetiredBlockVehicle()) {
            this.currentSpeed = 0.0;
            this.setDeltaMovement(Vec3.ZERO);
            this.down = false;
            this.up = false;
            this.right = false;
            this.left = false;
            this.backward = false;
            this.forward = false;
            return;
        }

        if (!this.level().isClientSide) {
            // Enregistrer automatiquement les véhicules militaires au premier tick
            if (!registeredInMilitaryRegistry) {
                MilitaryEntityRegistry.getInstance().register(this);
                registeredInMilitaryRegistry = true;
                lastTrackedChunkMilitary = new ChunkPos(blockPosition());
            } else {
                // Mettre à jour la position dans le registre si on a changé de chunk
                ChunkPos currentChunk = new ChunkPos(blockPosition());
                if (lastTrackedChunkMilitary != null && !currentChunk.equals(lastTrackedChunkMilitary)) {
                    MilitaryEntityRegistry.getInstance().updateChunkPosition(this, lastTrackedChunkMilitary, currentChunk);
                    lastTrackedChunkMilitary = currentChunk;
                }
            }

            // Vérifier si le driver est toujours présent
            if (this.driverUUID != null) {
                Player driver = ((ServerLevel) this.level()).getPlayerByUUID(this.driverUUID);
                // The driver is also dropped when they ride something else or are not found in
                // this level, and held inputs are cleared so the vehicle does not keep driving by
                // itself.
                if (driver == null || !driver.isPassenger() || driver.getVehicle() != this) {
                    LOGGER.info("Driver left vehicle at {}", this.blockPosition());
                    this.driverUUID = null;
                    // Stop all movements since no driver
                    this.down = false;
                    this.up = false;
                    this.right = false;
                    this.left = false;
                    this.backward = false;
                    this.forward = false;
                }
            }

            // Periodic environment check (water/air/land)
            if (environmentCheckTick++ >= ENVIRONMENT_CHECK_INTERVAL) {
                if (!isInCorrectEnvironment()) {
                    // Wrong environment - stop the vehicle
                    this.currentSpeed = 0;
                    LOGGER.warn("Vehicle left its environment ({}), stopping",
                        environmentType.getDisplayName());
                }
                environmentCheckTick = 0;
            }

            // Update max speed from the base speed
            this.maxSpeed = this.getBaseSpeed();

            // Consume simple fuel if in simple vehicle mode
            this.consumeSimpleFuel();

            // Handle AI-controlled movement
            if (this.aiControlled) {
                this.updateAiControl();
            }

            // Update passenger position
            this.updatePassengerPosition();

            // Update physics
            this.updatePhysics();

            // Update bounding box to match rotation
            this.updateBoundingBox();

            // Check for vehicle collisions (optimized - every 10 ticks)
            if (collisionCheckTick++ >= 10) {
                this.checkVehicleCollisions();
                collisionCheckTick = 0;
            }

            // Check for damage when going too fast (skip for AI-controlled)
            if (!this.isAiControlledPhysics()) {
                this.checkSpeedDamage();
            }

            // Decrement invulnerability timer
            if (invulnerabilityTicks > 0) {
                invulnerabilityTicks--;
            }
        }

        // Spawn damage particles on client for simple vehicles
        if (this.level().isClientSide && this.isSimpleVehicle) {
            this.spawnDamageParticles();
        }
    }

    /**
     * Check if the vehicle is in the correct environment (water/air/land).
     */
    private boolean isInCorrectEnvironment() {
        BlockPos pos = this.blockPosition();

        // Check whether the vehicle is in water
        boolean inWater = this.level().getFluidState(pos).is(FluidTags.WATER);
        boolean onGround = this.onGround();

        // Check environment type
        if (environmentType == VehicleEnvironmentType.UNDERWATER) {
            // Submarines can be underwater
            return true;
        } else if (environmentType == VehicleEnvironmentType.WATER) {
            // Boats should be in water
            return inWater;
        } else if (environmentType == VehicleEnvironmentType.AIR) {
            // For aircraft: anywhere except in water
            return !inWater;  // Not in water (fine if in air/flying)
        } else if (environmentType == VehicleEnvironmentType.LAND) {
            // Land vehicles (like derricks) should not be in water
            return !inWater;
        }

        // Reached only if the environment type is null or a value not handled above.
        return true; // Default: allow if not sure
    }

    /**
     * Update vehicle physics (movement, rotation, etc.)
     * Must be implemented by subclasses.
     */
    protected abstract void updatePhysics();

    /**
     * Check if this vehicle is AI-controlled for physics purposes.
     * Override and return true in subclasses that use AI control.
     */
    protected boolean isAiControlledPhysics() {
        return false;
    }

    /**
     * Check if any movement input is active.
     */
    protected boolean isMoving() {
        return forward || backward || left || right || up || down;
    }

    /**
     * Set input state from controller.
     */
    public void setInput(boolean forward, boolean backward, boolean left, boolean right, boolean up, boolean down) {
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
    }

    /**
     * Set AI target position for automated vehicle pathfinding.
     * When set, the vehicle will move toward this position until reached.
     */
    public void setTargetPos(@Nullable BlockPos targetPos) {
        this.aiTargetPos = targetPos;
        this.aiControlled = targetPos != null;
    }

    /**
     * Get the current AI target position.
     */
    @Nullable
    public BlockPos getTargetPos() {
        return this.aiTargetPos;
    }

    /**
     * Check if this vehicle is currently AI-controlled.
     */
    public boolean isAiControlled() {
        // This also checks the target, so it can be false while the aiControlled field is still
        // true.
        return this.aiControlled && this.aiTargetPos != null;
    }

    /**
     * Update AI control - calculate input to move towards target position.
     */
    protected void updateAiControl() {
        if (aiTargetPos == null) {
            aiControlled = false;
            return;
        }

        BlockPos currentPos = this.blockPosition();
        double distSq = currentPos.distSqr(aiTargetPos);

        // Stop if close enough
        if (distSq < 9.0) { // ~3 blocks
            this.right = false;
            this.left = false;
            this.backward = false;
            this.forward = false;
            this.aiTargetPos = null;
            this.aiControlled = false;
            return;
        }

        // Calculate angle to target
        double dx = aiTargetPos.getX() + 0.5 - this.getX();
        double dz = aiTargetPos.getZ() + 0.5 - this.getZ();
        // atan2(-dx, dz) gives the yaw in Minecraft's convention, where 0 faces +Z and 90 faces
        // -X. For example, a target straight toward -X gives 90.
        double targetAngle = Math.toDegrees(Math.atan2(-dx, dz));
        float currentAngle = this.getYRot();

        // Normalize angle difference
        double angleDiff = targetAngle - currentAngle;
        while (angleDiff > 180.0) angleDiff -= 360.0;
        while (angleDiff < -180.0) angleDiff += 360.0;

        // Steering logic
        boolean turningToTarget = false;
        // There is a 10-degree dead zone. While the heading is outside it the vehicle only turns
        // and does not drive forward, so it turns in place before moving.
        if (angleDiff > 10.0) {
            this.left = false;
            this.right = true;
            turningToTarget = true;
        } else if (angleDiff < -10.0) {
            this.left = true;
            this.right = false;
            turningToTarget = true;
        } else {
            this.left = false;
            this.right = false;
        }

        // Move forward if not turning significantly
        this.forward = !turningToTarget;
        this.backward = false;
    }

    /**
     * Get the energy-based speed factor.
     * Returns 0 for retired block vehicles.
     * Returns 0.3 if out of fuel and no fuel item can be burned, otherwise 1.
     */
    protected double getEnergySpeedFactor() {
        if (this.isRetiredBlockVehicle()) {
            return 0.0;
        }
        // Burning an item here happens as a side effect of asking for the speed factor, so calling
        // this method can empty an inventory slot. With an empty tank and nothing burnable, the
        // vehicle keeps 30% speed instead of stopping.
        if (this.simpleFuel <= 0 && !this.tryConsumeFuelFromInventory()) {
            return 0.3;
        }
        return 1.0;
    }

    /**
     * Slots are scanned in order and only the first gasoline or gasoline can is burned, one item
     * per call. For example, one gasoline adds 1200 fuel, which lasts 1200 moving ticks at 1 fuel
     * per tick.
     */
    protected boolean tryConsumeFuelFromInventory() {
        for (int i = 0; i < this.fuelInventory.getContainerSize(); i++) {
            ItemStack stack = this.fuelInventory.getItem(i);
            if (!stack.isEmpty()) {
                if (stack.getItem() == ModItems.GASOLINE.get()) {
                    stack.shrink(1);
                    this.setSimpleFuelAmount(this.simpleFuel + FUEL_PER_GASOLINE);
                    LOGGER.debug("Consumed gasoline from inventory, fuel now: {}", this.simpleFuel);
                    return true;
                } else if (stack.getItem() == ModItems.GASOLINE_CAN.get()) {
                    stack.shrink(1);
                    this.setSimpleFuelAmount(this.simpleFuel + FUEL_PER_GASOLINE_CAN);
                    LOGGER.debug("Consumed gasoline can from inventory, fuel now: {}", this.simpleFuel);
                    return true;
                }
            }
        }
        return false;
    }

    protected void consumeSimpleFuel() {
        // Fuel is burned only while some input is held, so a parked or coasting vehicle uses none.
        // The tank never goes below 0.
        if (!this.isSimpleVehicle || !this.isMoving() || this.simpleFuel <= 0) {
            return;
        }

        this.setSimpleFuelAmount(this.simpleFuel - SIMPLE_FUEL_CONSUMPTION);

        if (this.simpleFuel == 0) {
            LOGGER.info("Vehicle out of fuel at {}", this.blockPosition());
        }
    }

    public SimpleContainer getFuelInventory() {
        return this.fuelInventory;
    }

    /** One block of a block-built vehicle, relative to the vehicle's base position. */
    public record RelativeBlockData(BlockPos relativePos, BlockState state) {}

    /** Entity vehicles are modelled rather than built from blocks, so they carry no block structure. */
    public List<RelativeBlockData> getBlockStructure() {
        return List.of();
    }

    /** Client render cache of the block structure mesh; typed Object so this class stays free of client types. */
    private Object cachedMesh;
    private boolean renderDirty = true;

    public Object getCachedMesh() { return cachedMesh; }
    public void setCachedMesh(Object mesh) { this.cachedMesh = mesh; }
    public boolean isRenderDirty() { return renderDirty; }
    public void markClean() { this.renderDirty = false; }

    /**
     * Clients read the synced copy, which may lag the server field during consumption; the server
     * reads the field directly.
     */
    public int getSimpleFuel() {
        return this.level().isClientSide ? this.entityData.get(DATA_SIMPLE_FUEL) : this.simpleFuel;
    }

    public void addSimpleFuel(int amount) {
        this.setSimpleFuelAmount(this.simpleFuel + amount);
    }

    protected final void setSimpleFuelAmount(int amount) {
        int previous = this.simpleFuel;
        this.simpleFuel = Math.max(0, amount);
        // Fuel decreases are pushed to clients only every 20 ticks, or when the tank reaches 0, to
        // limit sync traffic; increases are always pushed at once. Clients may therefore read a
        // value up to 20 ticks stale while the vehicle burns fuel.
        if (!this.level().isClientSide && (this.simpleFuel == 0 || this.simpleFuel > previous || this.tickCount % 20 == 0)) {
            this.entityData.set(DATA_SIMPLE_FUEL, this.simpleFuel);
        }
    }

    public boolean isSimpleVehicle() {
        return this.isSimpleVehicle;
    }

    protected Vec3 calculateMovementVector(double speed) {
        return calculateMovementVector(speed, this.getYRot());
    }

    protected Vec3 calculateMovementVector(double speed, float yawDegrees) {
        double dx = 0;
        double dy = 0;
        double dz = 0;

        if (forward) dz += speed;
        if (backward) dz -= speed;
        if (left) dx -= speed;
        if (right) dx += speed;
        if (up) dy += speed;
        if (down) dy -= speed;

        double yaw = Math.toRadians(yawDegrees);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);

        // Minecraft yaw 0 points toward +Z, and increasing yaw turns toward -X.
        double rotatedX = dx * cosYaw - dz * sinYaw;
        double rotatedZ = dx * sinYaw + dz * cosYaw;

        return new Vec3(rotatedX, dy, rotatedZ);
    }

    /**
     * This method uses its own local axis convention, which differs from calculateMovementVector:
     * localZ maps along (cos, sin) and localX along (sin, -cos) of the yaw.
     */
    protected Vec3 vehicleLocalToWorld(double localX, double localY, double localZ) {
        double yawRadians = Math.toRadians(this.getYRot());
        double sinYaw = Math.sin(yawRadians);
        double cosYaw = Math.cos(yawRadians);

        return new Vec3(
                this.getX() + localX * sinYaw + localZ * cosYaw,
                this.getY() + localY,
                this.getZ() - localX * cosYaw + localZ * sinYaw
        );
    }

    public final boolean isRetiredBlockVehicle() {
        return this.entityData.get(DATA_RETIRED_BLOCK_VEHICLE);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return !this.isRetiredBlockVehicle() && super.canAddPassenger(passenger);
    }

    /**
     * Get the environment type for this vehicle.
     * Critical feature: vehicles are tied to their physical medium.
     */
    public VehicleEnvironmentType getEnvironmentType() {
        return this.environmentType;
    }

    /**
     * Get base movement speed for this vehicle.
     * Must be implemented by subclasses to provide vehicle-specific speed values.
     * @return Base speed in blocks per tick
     */
    protected abstract double getBaseSpeed();

    /**
     * Check for collisions with other VehicleEntity instances and apply bump physics.
     */
    protected void checkVehicleCollisions() {
        AABB thisBox = this.getBoundingBox();
        List<VehicleEntity> nearbyVehicles = this.level().getEntitiesOfClass(
            VehicleEntity.class,
            thisBox.inflate(2.0),
            vehicle -> vehicle != this
        );

        // Skip collision handling if no nearby vehicles (optimization)
        if (nearbyVehicles.isEmpty()) return;

        for (VehicleEntity other : nearbyVehicles) {
            // Both vehicles run this check, so a collision between two vehicles is handled from
            // each side.
            if (thisBox.intersects(other.getBoundingBox())) {
                // Calculate bump direction
                Vec3 otherPos = other.position();
                Vec3 thisPos = this.position();
                Vec3 direction = otherPos.subtract(thisPos).normalize();

                // Apply bump force based on speed
                double impulse = this.currentSpeed * 0.5;

                // Both vehicles are pushed apart with half the current speed as impulse, with the
                // vertical part halved again. A stationary vehicle pushes with zero force.
                other.push(direction.x * impulse, direction.y * impulse * 0.5, direction.z * impulse);
                this.push(-direction.x * impulse, -direction.y * impulse * 0.5, -direction.z * impulse);

                // Damage only if speed exceeds 0.5
                if (this.currentSpeed > 0.5) {
                    this.damageVehicleBlocks(3);
                }
            }
        }
    }

    /**
     * Check for damage to the vehicle when driving into blocks too fast.
     */
    protected void checkSpeedDamage() {
        if (this.currentSpeed > SPEED_DAMAGE_THRESHOLD) {
            damageTimer++;

            // Every 20 ticks at high speed, check for blocks ahead
            if (damageTimer >= 20) {
                BlockPos basePos = this.blockPosition();
                Vec3 lookDir = this.getLookAngle();

                            double lookX = lookDir.x; // valeur de look X
                            double lookY = lookDir.y; // valeur de look Y
                            double lookZ = lookDir.z; // valeur de look Z

                // Check blocks in front
                for (int i = 1; i <= 3; i++) {
                    // The look vector components are truncated toward zero, so in a diagonal
                    // direction, small steps stay on the current block. For example, with lookX
                    // 0.7 and i=1 the X offset is 0.
                    BlockPos checkPos = basePos.offset(
                        (int)(lookX * i),
                        (int)(lookY * i),
                        (int)(lookZ * i)
                    );
                    BlockState state = this.level().getBlockState(checkPos);

                    // Any block that is not air counts as an obstacle here, including fluids and
                    // plants.
                    if (!state.isAir()) {
                        damageVehicleBlocks(1);
                        currentSpeed *= 0.8; // Slow down
                        break;
                    }
                }

                damageTimer = 0;
            }
        } else {
            damageTimer = 0;
        }
    }

    /**
     * Check if the vehicle is positioned on a landing runway block.
     * Landing runways provide safe landing zones without damage.
     */
    protected boolean isOnLandingRunway() {
        if (this.level() == null) return false;

        BlockPos pos = this.blockPosition();
        AABB bounds = this.getBoundingBox();

        // Check blocks under the bounding box
        for (int x = (int)Math.floor(bounds.minX); x <= (int)Math.floor(bounds.maxX); x++) {
            for (int z = (int)Math.floor(bounds.minZ); z <= (int)Math.floor(bounds.maxZ); z++) {
                BlockPos checkPos = new BlockPos(x, (int)Math.floor(bounds.minY) - 1, z);
                if (LandingRunwayBlock.isOnLandingRunway(this.level(), checkPos)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Damage the vehicle when it collides.
     * No damage when vehicle lands on a landing runway!
     */
    protected void damageVehicleBlocks(int count) {
        if (count <= 0 || this.isRetiredBlockVehicle() || this.level().isClientSide) return;

        // Landing runways = safe landing zones - no damage!
        if (isOnLandingRunway()) {
            return;
        }

        // Apply crash damage
        hurt(damageSources().flyIntoWall(),
                    Math.max(1, count) * 5.0f);
    }

    /**
     * Update passenger position (FREE LOOK): riders are locked to their seat
     * while the camera stays free from the vehicle's rotation.
     */
    private void updatePassengerPosition() {
        if (this.getPassengers().isEmpty()) return;

        for (Entity passenger : this.getPassengers()) {
            // Lock the rider exactly to the seat.
            Vec3 riderPos = getPassengerSeatPosition(passenger);
            passenger.setPos(riderPos.x, riderPos.y, riderPos.z);

            // Debug logging for local testing
            if (passenger instanceof Player player) {
                LOGGER.debug("Updated passenger position (FREE LOOK): pos={}", riderPos);
            }
        }
    }

    protected Vec3 getPassengerSeatPosition(Entity passenger) {
        return this.position().add(0, 0.75, 0);
    }

    /**
     * Allow pushing and collision with players and other entities
     */
    @Override
    public boolean canCollideWith(Entity entity) {
        // Don't collide with our own parts
        if (entity instanceof PartEntity<?> part) {
            if (part.getParent() == this) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allow entities (including players) to collide with and push this entity
     */
    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    /**
     * Allow players to click on / select this entity
     */
    @Override
    public boolean isPickable() {
        return true;
    }

    /**
     * Get the pick radius for this entity.
     * This should match the visual size of the vehicle.
     */
    @Override
    public float getPickRadius() {
        float[] dims = this.getSpawnedVehicleDimensions();
        if (dims != null) {
            // Any custom-sized vehicle gets the same 1.0 pick radius, no matter its dimensions.
            return 1.0f;
        }
        return 0.5f; // Default radius
    }

    /**
     * Allow pushing / being pushed by players
     */
    @Override
    public void push(Entity entity) {
        // Only push against players
        if (entity instanceof Player) {
            super.push(entity);
        }
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        if (this.isRetiredBlockVehicle()) {
            if (!this.level().isClientSide) {
                player.displayClientMessage(Component.translatableWithFallback(
                    "message.intelligentvillagers.vehicle.retired_recovery",
                    "This saved block vehicle is preserved for recovery. Its retired drive is disabled; no blocks or inventory were deleted."),
                    false);
            }
            return InteractionResult.FAIL;
        }
        if (this.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // Check ownership - only owner can mount/control the vehicle
        if (this.ownerUUID != null && !this.ownerUUID.equals(player.getUUID())) {
            // Player is not the owner - reject interaction
            player.displayClientMessage(
                Component.translatable("vehicle.intelligentvillagers.not_owner")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return InteractionResult.FAIL;
        }

        // Reject boarding while another driver is still riding
        if (this.driverUUID != null) {
            // A stored driver who is offline or not riding does not block boarding.
            Player currentDriver = ((ServerLevel) this.level()).getPlayerByUUID(this.driverUUID);
            if (currentDriver != null && currentDriver.isPassenger()) {
                LOGGER.info("Vehicle already has a driver - {} cannot board", player.getName().getString());
                return InteractionResult.FAIL;
            }
        }

        // Board the vehicle
        LOGGER.info("Player {} boarding vehicle at {}", player.getName().getString(), this.blockPosition());

        if (!player.startRiding(this)) {
            return InteractionResult.FAIL;
        }

        this.driverUUID = player.getUUID();

        // If no owner set (abandoned vehicle), set the driver as owner
        if (this.ownerUUID == null) {
            this.ownerUUID = player.getUUID();
        }

        // Disable cruise control when player boards
        this.cruiseControlActive = false;

        return InteractionResult.SUCCESS;
    }

    /**
     * Get the height offset for riding this vehicle
     */
    public double getMountedYOffset() {
        return vehicleHeight - 0.5;
    }

    private boolean registeredInMilitaryRegistry = false;

    @Override
    public void removePassenger(Entity passenger) {
        // This is read before super.removePassenger because the passenger is no longer in the list
        // afterwards.
        boolean wasDriver = passenger instanceof Player && this.getPassengers().contains(passenger);

        // Call vanilla dismount
        super.removePassenger(passenger);

        if (passenger instanceof Player player) {
            LOGGER.info("Player {} removed from vehicle", player.getName().getString());
            // Clear driver UUID when player leaves
            this.driverUUID = null;
        }

        // Immediately stop all vehicle movement when driver disconnects or dismounts
        if (wasDriver && !this.level().isClientSide) {
            // Clear all input states
            setInput(false, false, false, false, false, false);

            // Stop all vehicle motion completely
            this.currentSpeed = 0.0;
            this.cruiseControlActive = false;
            this.cruiseControlSpeed = 0.0;
            this.cruiseControlVelocity = Vec3.ZERO;

            // Stop horizontal motion, keep vertical velocity
            Vec3 delta = this.getDeltaMovement();
            this.setDeltaMovement(0, delta.y, 0);
        }
    }

    /**
     * Override to unregister from Military Registry on removal
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only removals that destroy the entity unregister it, so unloading a chunk keeps the
        // vehicle in the military registry.
        if (reason.shouldDestroy() && this.registeredInMilitaryRegistry) {
            MilitaryEntityRegistry.getInstance().unregister(this);
            this.registeredInMilitaryRegistry = false;
        }
        super.remove(reason);
    }

    private void activateCruiseControl() {
        this.cruiseControlActive = true;
        this.cruiseControlVelocity = this.getDeltaMovement();
        this.cruiseControlSpeed = this.currentSpeed;

        // Dismount passengers from active control
        for (Entity passenger : new ArrayList<>(this.getPassengers())) {
            passenger.stopRiding();
            LOGGER.info("Activated cruise control - removed passenger from active control");
        }
    }

    public void deactivateCruiseControl() {
        this.cruiseControlActive = false;
        this.cruiseControlVelocity = Vec3.ZERO;
        this.cruiseControlSpeed = 0.0;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        // Retired block vehicle data is written back unchanged, so the legacy contents survive
        // saving.
        RetiredVehicleData.write(compound, this.retiredBlockVehicleData);

        // Save driver UUID if present
        if (this.driverUUID != null) {
            compound.putUUID("DriverUUID", this.driverUUID);
        }

        // Save owner UUID if present
        if (this.ownerUUID != null) {
            compound.putUUID("OwnerUUID", this.ownerUUID);
        }

        // Save current speed (always save, even if 0)
        compound.putDouble("CurrentSpeed", this.currentSpeed);

        // Save cruise control state
        compound.putBoolean("CruiseControlActive", this.cruiseControlActive);

        // Save input states
        compound.putBoolean("Forward", this.forward);
        compound.putBoolean("Backward", this.backward);
        compound.putBoolean("Left", this.left);
        compound.putBoolean("Right", this.right);
        compound.putBoolean("Up", this.up);
        compound.putBoolean("Down", this.down);

        // Save simple vehicle fuel state
        compound.putBoolean("IsSimpleVehicle", this.isSimpleVehicle);
        compound.putInt("SimpleFuel", this.simpleFuel);

        // Save fuel inventory
        ListTag inventoryList = new ListTag();
        for (int i = 0; i < this.fuelInventory.getContainerSize(); i++) {
            ItemStack stack = this.fuelInventory.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag slotTag = new CompoundTag();
                slotTag.putInt("Slot", i);
                inventoryList.add(stack.save(this.level().registryAccess(), slotTag));
            }
        }
        compound.put("FuelInventory", inventoryList);

        // Save environment type - IMPORTANT for vehicle classification
        if (this.environmentType != null) {
            // The enum name is stored, so renaming an enum constant would make old saves fall back
            // to LAND.
            compound.putString("EnvironmentType", this.environmentType.name());
        }

        // Save health data
        compound.putFloat("VehicleHealth", this.getVehicleHealth());
        compound.putFloat("VehicleMaxHealth", this.maxHealth);
        compound.putFloat("BulletDamageMultiplier", this.bulletDamageMultiplier);
        compound.putFloat("ExplosiveDamageMultiplier", this.explosiveDamageMultiplier);

        LOGGER.debug("Saved prefab vehicle {}; retired block data preserved={}", this.getUUID(), this.isRetiredBlockVehicle());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        try {
            // The retired flag is set first because the rest of loading checks it: it decides
            // isSimpleVehicle and whether movement state is wiped.
            this.retiredBlockVehicleData = RetiredVehicleData.capture(compound);
            this.entityData.set(DATA_RETIRED_BLOCK_VEHICLE, this.retiredBlockVehicleData != null);

            // Restore driver UUID if present
            if (compound.contains("DriverUUID")) {
                this.driverUUID = compound.getUUID("DriverUUID");
            }

            // Restore owner UUID if present
            if (compound.contains("OwnerUUID")) {
                this.ownerUUID = compound.getUUID("OwnerUUID");
            }

            // Restore current speed
            this.currentSpeed = compound.getDouble("CurrentSpeed");

            // Restore cruise control state
            this.cruiseControlActive = compound.getBoolean("CruiseControlActive");

            // Restore input states
            this.forward = compound.getBoolean("Forward");
            this.backward = compound.getBoolean("Backward");
            this.left = compound.getBoolean("Left");
            this.right = compound.getBoolean("Right");
            this.up = compound.getBoolean("Up");
            this.down = compound.getBoolean("Down");

            // Restore simple vehicle fuel state
            // Legacy block-backed vehicle data is converted to a passive retired wreck.
            this.isSimpleVehicle = !this.isRetiredBlockVehicle();
            if (compound.contains("SimpleFuel")) {
                this.setSimpleFuelAmount(compound.getInt("SimpleFuel"));
            }

            // Restore fuel inventory
            if (compound.contains("FuelInventory")) {
                // Type 10 is the NBT compound tag id; entries of any other type are skipped by
                // getList.
                ListTag inventoryList = compound.getList("FuelInventory", 10); // 10 = CompoundTag
                for (int i = 0; i < inventoryList.size(); i++) {
                    CompoundTag slotTag = inventoryList.getCompound(i);
                    int slot = slotTag.getInt("Slot");
                    // Slot indices outside the 3-slot container are ignored rather than raising an
                    // error.
                    if (slot >= 0 && slot < this.fuelInventory.getContainerSize()) {
                        ItemStack stack = ItemStack.parse(this.level().registryAccess(), slotTag).orElse(ItemStack.EMPTY);
                        this.fuelInventory.setItem(slot, stack);
                    }
                }
            }

            // Restore environment type - needed to maintain vehicle classification
            if (compound.contains("EnvironmentType")) {
                try {
                    this.environmentType = VehicleEnvironmentType.valueOf(compound.getString("EnvironmentType"));
                } catch (IllegalArgumentException e) {
                    // An unknown environment name in old or edited data falls back to LAND instead
                    // of aborting the load.
                    LOGGER.warn("Invalid environment type in saved data: {}", compound.getString("EnvironmentType"));
                    this.environmentType = VehicleEnvironmentType.LAND; // fallback
                }
            }

            // Restore health data
            if (compound.contains("VehicleMaxHealth")) {
                this.maxHealth = compound.getFloat("VehicleMaxHealth");
            }
            if (compound.contains("VehicleHealth")) {
                this.setVehicleHealth(compound.getFloat("VehicleHealth"));
            }
            if (compound.contains("BulletDamageMultiplier")) {
                this.bulletDamageMultiplier = compound.getFloat("BulletDamageMultiplier");
            }
            if (compound.contains("ExplosiveDamageMultiplier")) {
                this.explosiveDamageMultiplier = compound.getFloat("ExplosiveDamageMultiplier");
            }
            this.updateDamageState();

            // Saved inputs, speed and cruise state are cleared again for retired vehicles, and
            // gravity is turned off, so the preserved wreck stays where it was saved.
            if (this.isRetiredBlockVehicle()) {
                this.currentSpeed = 0.0;
                this.cruiseControlActive = false;
                this.down = false;
                this.up = false;
                this.right = false;
                this.left = false;
                this.backward = false;
                this.forward = false;
                this.setDeltaMovement(Vec3.ZERO);
                this.setNoGravity(true);
                LOGGER.warn("Preserved retired entity-backed block vehicle {} at {} for recovery; old drive disabled", this.getUUID(), this.blockPosition());
            }

            // Update bounding box after loading data
            this.updateBoundingBox();

            // NOTE: NE PAS re-enregistrer dans MilitaryEntityRegistry ici
            // C'est fait dans tick() une seule fois au premier tick

        } catch (Exception e) {
            LOGGER.error("Error loading vehicle data from NBT", e);
        }
    }
}
