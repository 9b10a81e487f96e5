/*
 * A stationary, rideable siege mob that throws boulder entities at a block position after a timed
 * firing sequence. A shot is requested through either fireFromPlayer, where the rider raycasts
 * along the body's facing, or fire, which needs two operators and a target in range. Both set
 * targetPos and IS_FIRING. tick then counts 20 animation ticks, calls launchProjectile, clears
 * IS_LOADED and starts a 100-tick reload. handleRotation runs every tick on both client and
 * server, turning the body toward the rider's yaw. Synced flags feed the renderer getters, and the
 * server keeps the entity in the military registry by chunk.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.MilitaryEntityRegistry;
import com.fenravan.iv.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catapult - siege weapon that fires boulders with arc trajectory.
 *
 * Requires 2 operators to fire at a target position.
 *
 * Flow:
 * 1. Operators are assigned to the catapult
 * 2. fire(BlockPos target) starts the firing animation
 * 3. Catapult launches a boulder with arc trajectory
 * 4. Reload cooldown after firing
 */
public class CatapultEntity extends PathfinderMob {
    private static final Logger LOGGER = LoggerFactory.getLogger(CatapultEntity.class);

    // Synced data
    private static final EntityDataAccessor<Boolean> IS_LOADED =
        SynchedEntityData.defineId(CatapultEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * True from a fire request until the launch at the end of the animation; while set, both
     * firing paths refuse new requests.
     */
    private static final EntityDataAccessor<Boolean> IS_FIRING =
        SynchedEntityData.defineId(CatapultEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Mirrors the server-only fireAnimationTick so clients can compute throw progress in
     * getThrowProgress.
     */
    private static final EntityDataAccessor<Integer> ANIMATION_TICK =
        SynchedEntityData.defineId(CatapultEntity.class, EntityDataSerializers.INT);

    // Owner
    private UUID ownerUUID;

    // Military entity registry tracking
    private boolean registeredInMilitaryRegistry = false;
    /**
     * Chunk last reported to the registry; null until the first server tick, then compared every
     * tick to detect a chunk crossing.
     */
    private net.minecraft.world.level.ChunkPos lastTrackedChunkMilitary = null;

    // Operators (exactly 2 required)
    private final List<UUID> operatorIds = new ArrayList<>(2);
    /**
     * Caps operatorIds: addOperator refuses beyond two, and readAdditionalSaveData reads only
     * slots Operator0 and Operator1.
     */
    private static final int REQUIRED_OPERATORS = 2;

    // State
    private BlockPos targetPos;
    /**
     * Ticks left before IS_LOADED is set back to true; 0 means no countdown is running.
     */
    private int reloadTime = 0;
    private static final int RELOAD_DURATION = 100;        // 5 seconds cooldown
    private static final int FIRE_ANIMATION_DURATION = 20; // 1 second fire animation
    /**
     * Server-side counter, reset to 0 on each fire request and again after launch, so every shot
     * plays the full 20 ticks.
     */
    private int fireAnimationTick = 0;

    // Projectile data
    private Vec3 projectileStart;
    /**
     * Both endpoints are recomputed on each launch and are read only inside launchProjectile.
     */
    private Vec3 projectileEnd;

    /**
     * Used as the raycast length in fireFromPlayer and as a squared limit (2500) in fire.
     */
    private static final double MAX_RANGE = 50.0;

    // Rotation - continuous
    private static final float ROTATION_SPEED = 1.5f;  // Degrees per tick
    /**
     * Keeps the last rider's yaw, so the body finishes turning after a dismount; saved to NBT.
     */
    private float targetYaw = 0;

    public CatapultEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setNoGravity(false);
        // With AI off, the body moves only through handleRotation.
        this.setNoAi(true);  // Fully controlled by player/soldiers
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 100.0)
            .add(Attributes.MOVEMENT_SPEED, 0.0)  // Stationary
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Mount the catapult if not sneaking
        if (!level().isClientSide && !player.isSecondaryUseActive()) {
            // Only the server mounts the player, and only without sneaking. Client calls and
            // sneaking players get SUCCESS without riding.
            player.startRiding(this);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Rotates the offset (0, 0.7, -1) by the body yaw. At yaw 0 the facing vector used for firing
     * is (0,0,1), so the seat sits one block behind it.
     */
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Seat at the back of the catapult (behind its facing), raised above seat level
        return new Vec3(0, 0.7, -1.0).yRot(-this.getYRot() * ((float) Math.PI / 180F));
    }

    @Override
    public LivingEntity getControllingPassenger() {
        Entity first = getFirstPassenger();
        // Only player riders count as controllers, so handleRotation follows player yaw and
        // ignores any other passenger.
        return first instanceof Player p ? p : null;
    }

    /**
     * Fire in the facing direction at the first block hit within range.
     */
    public void fireFromPlayer(Player player) {
        // This path checks only the loaded and firing flags, not the operator count.
        if (level().isClientSide) return;

        // Check if loaded
        if (!entityData.get(IS_LOADED)) {
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.catapult.reloading"),
                true
            );
            return;
        }

        // Already firing?
        if (entityData.get(IS_FIRING)) {
            return;
        }

        // Raycast from catapult facing direction
        float yaw = this.getYRot();
        double radians = Math.toRadians(yaw);
        // Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0), the same convention launchProjectile
        // uses.
        Vec3 direction = new Vec3(-Math.sin(radians), 0, Math.cos(radians));

        Vec3 startPos = this.position().add(0, 2, 0);  // From barrel height
        Vec3 endPos = startPos.add(direction.scale(MAX_RANGE));

        // Traces 50 blocks from 2 blocks above the base against collision shapes, ignoring fluids,
        // with the rider as the context entity.
        BlockHitResult hitResult = level().clip(new net.minecraft.world.level.ClipContext(
            startPos, endPos,
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE,
            player
        ));

        // Determine target position
        if (hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            targetPos = hitResult.getBlockPos();
        } else {
            // Miss - target far in direction
            targetPos = BlockPos.containing(endPos);
        }

        // Start firing
        entityData.set(IS_FIRING, true);
        fireAnimationTick = 0;

        // Launch sound
        level().playSound(null, this.getX(), this.getY(), this.getZ(),
            SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 1.0f, 0.5f);

        player.displayClientMessage(
            net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.catapult.firing", targetPos.toShortString()),
            true
        );
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(IS_LOADED, true);
        builder.define(IS_FIRING, false);
        builder.define(ANIMATION_TICK, 0);
    }

    @Override
    public void tick() {
        super.tick();

        // Track in military registry (catapults count as military entities)
        if (!this.level().isClientSide()) {
            // Registration waits for the first server tick; the flag prevents double registration
            // and gates the unregister in remove.
            if (!registeredInMilitaryRegistry) {
                MilitaryEntityRegistry.getInstance().register(this);
                registeredInMilitaryRegistry = true;
                lastTrackedChunkMilitary = new net.minecraft.world.level.ChunkPos(this.blockPosition());
            } else {
                net.minecraft.world.level.ChunkPos currentChunk = new net.minecraft.world.level.ChunkPos(this.blockPosition());
                // Only a chunk change since the last report triggers an update, so the registry's
                // old and new chunk arguments stay consistent.
                if (lastTrackedChunkMilitary != null && !currentChunk.equals(lastTrackedChunkMilitary)) {
                    MilitaryEntityRegistry.getInstance().updateChunkPosition(this, lastTrackedChunkMilitary, currentChunk);
                    lastTrackedChunkMilitary = currentChunk;
                }
            }
        }

        // Handle continuous rotation
        handleRotation();

        // Client-side animation
        if (level().isClientSide) {
            handleClientAnimation();
            return;
        }

        // Cooldown timer
        if (reloadTime > 0) {
            reloadTime--;
            // IS_LOADED is restored only on the tick the countdown reaches exactly zero.
            if (reloadTime == 0) {
                entityData.set(IS_LOADED, true);
                LOGGER.debug("Catapult reloaded");
            }
        }

        // Firing animation
        if (entityData.get(IS_FIRING)) {
            fireAnimationTick++;
            entityData.set(ANIMATION_TICK, fireAnimationTick);

            // Timeline: the counter hits 20 on the twentieth tick after the request, the boulder
            // launches, and 100 reload ticks follow, so at most one shot per 120 ticks.
            if (fireAnimationTick >= FIRE_ANIMATION_DURATION) {
                launchProjectile();
                entityData.set(IS_FIRING, false);
                entityData.set(IS_LOADED, false);
                fireAnimationTick = 0;
                reloadTime = RELOAD_DURATION;
            }
        }
    }

    /**
     * Handle continuous rotation.
     * Derives target angle from controller, then smoothly rotates body to face it.
     */
    private void handleRotation() {
        // Get controller and derive target angle from them
        LivingEntity controller = getControllingPassenger();
        if (controller instanceof Player player) {
            // Set target based on player's look direction
            targetYaw = player.getYRot();
        }

        // Smoothly rotate toward target - ALWAYS runs, even without controller
        float currentYaw = this.getYRot();

        // Calculate shortest rotation path
        float diff = targetYaw - currentYaw;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;

        // Stops stepping once within 0.1 degrees. Otherwise it steps by at most 1.5: a diff of -20
        // steps -1.5, and a diff of 0.8 steps 0.8 and lands exactly.
        if (Math.abs(diff) > 0.1f) {
            // Rotate at constant speed toward target
            float step = Math.signum(diff) * Math.min(Math.abs(diff), ROTATION_SPEED);
            this.setYRot(currentYaw + step);
            // Setting the previous yaw to the pre-step value makes client interpolation span
            // exactly one step.
            this.yRotO = currentYaw;  // Sync previous rotation for proper interpolation
        }
    }

    // === Operator Management ===

    /**
     * Check if the catapult can accept more operators.
     */
    public boolean canAddOperator() {
        return operatorIds.size() < REQUIRED_OPERATORS;
    }

    /**
     * Add an operator to the catapult.
     */
    public void addOperator(UUID soldierUUID) {
        // Duplicate UUIDs and a third operator are ignored without logging.
        if (canAddOperator() && !operatorIds.contains(soldierUUID)) {
            operatorIds.add(soldierUUID);
            LOGGER.info("Soldier {} assigned to catapult", soldierUUID);
        }
    }

    /**
     * Remove an operator from the catapult.
     */
    public void removeOperator(UUID soldierUUID) {
        // Logs the removal even when the UUID was not in the list.
        operatorIds.remove(soldierUUID);
        LOGGER.info("Soldier {} removed from catapult", soldierUUID);
    }

    /**
     * Check if catapult is fully manned (2 operators).
     */
    public boolean isFullyManned() {
        return operatorIds.size() >= REQUIRED_OPERATORS;
    }

    /**
     * Get list of operators.
     */
    public List<UUID> getOperators() {
        // Returns a copy, so callers cannot change the operator list through it.
        return new ArrayList<>(operatorIds);
    }

    /**
     * Check if catapult can fire.
     */
    public boolean canFire() {
        return isFullyManned()
            && entityData.get(IS_LOADED)
            && !entityData.get(IS_FIRING);
    }

    /**
     * Fire the catapult at a target position.
     */
    public void fire(BlockPos target) {
        if (!canFire()) {
            LOGGER.warn("Cannot fire catapult - not ready");
            return;
        }

        // Compares squared block distance against 2500. A target 40 blocks along x and 30 along z
        // gives 1600 + 900 = 2500, which is still accepted.
        double distance = this.blockPosition().distSqr(target);
        if (distance > MAX_RANGE * MAX_RANGE) {
            LOGGER.warn("Target out of range");
            return;
        }

        // Unlike fireFromPlayer, no raycast is done; the given position is used as the target.
        this.targetPos = target;
        entityData.set(IS_FIRING, true);
        this.fireAnimationTick = 0;

        // Play launch sound
        level().playSound(null, this.getX(), this.getY(), this.getZ(),
            SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 1.0f, 0.5f);

        LOGGER.info("Catapult firing at {}", target);
    }

    private void launchProjectile() {
        // Without a target the launch is skipped, but tick still clears the flags and starts the
        // reload.
        if (targetPos == null) return;

        // Calculate projectile start position (catapult arm tip)
        float yaw = this.getYRot();
        double radians = Math.toRadians(yaw);
        Vec3 direction = new Vec3(-Math.sin(radians), 0, Math.cos(radians));

        Vec3 launchOffset = direction.scale(1.5);
        // The boulder starts at the arm tip, 1.5 blocks forward along the facing and 3.8 blocks
        // up.
        projectileStart = this.position().add(launchOffset.x, 3.8, launchOffset.z);
        projectileEnd = Vec3.atCenterOf(targetPos);

        // Spawn the projectile
        if (level() instanceof ServerLevel serverLevel) {
            CatapultBoulderEntity boulder = new CatapultBoulderEntity(
                ModEntities.CATAPULT_BOULDER.get(),
                level()
            );

            // Calculate trajectory parameters
            double distance = projectileStart.distanceTo(projectileEnd);
            // Flight lasts at least 40 ticks and the arc peaks at most 15 blocks. At distance 40:
            // max(40, 60) = 60 ticks, arc min(15, 12) = 12. At distance 60: 90 ticks, with the arc
            // capped at 15.
            int flightTicks = (int) Math.max(40, distance * 1.5);
            double arcHeight = Math.min(15, distance * 0.3);

            boulder.launch(projectileStart, projectileEnd, flightTicks, arcHeight);
            // The boulder's shooter is the catapult owner, which is null unless setOwnerUUID was
            // called.
            boulder.setShooterUUID(ownerUUID);
            serverLevel.addFreshEntity(boulder);
        }

        // Launch sound (mechanical whoosh)
        level().playSound(null, this.getX(), this.getY(), this.getZ(),
            SoundEvents.ARROW_SHOOT, SoundSource.BLOCKS, 1.5f, 0.3f);
    }

    // === Client-side animation ===

    private void handleClientAnimation() {
        if (entityData.get(IS_FIRING)) {
            int tick = entityData.get(ANIMATION_TICK);
        }
    }

    // === Getters for renderer ===

    public boolean isLoaded() {
        return entityData.get(IS_LOADED);
    }

    public boolean isThrowingProjectile() {
        return entityData.get(IS_FIRING);
    }

    public float getThrowProgress(float partialTick) {
        int tick = entityData.get(ANIMATION_TICK);
        // Fraction of the 20-tick throw. ANIMATION_TICK 10 with partialTick 0.5 gives 10.5 / 20 =
        // 0.525.
        return (tick + partialTick) / (float) FIRE_ANIMATION_DURATION;
    }

    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /**
     * Unregister from military registry when removed from world.
     */
    @Override
    public void remove(RemovalReason reason) {
        // Only destroying removal reasons unregister; other reasons leave the registry entry and
        // the flag in place.
        if (reason.shouldDestroy() && registeredInMilitaryRegistry) {
            MilitaryEntityRegistry.getInstance().unregister(this);
            registeredInMilitaryRegistry = false;
        }
        super.remove(reason);
    }

    // === NBT ===

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);

        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }

        tag.putInt("ReloadTime", reloadTime);
        tag.putBoolean("IsLoaded", entityData.get(IS_LOADED));
        tag.putFloat("TargetYaw", targetYaw);

        if (targetPos != null) {
            tag.putLong("TargetPos", targetPos.asLong());
        }

        // Save operators
        CompoundTag operatorsTag = new CompoundTag();
        // Operators are written under indexed keys Operator0 and Operator1 in a nested compound,
        // matching the read loop.
        for (int i = 0; i < operatorIds.size(); i++) {
            operatorsTag.putUUID("Operator" + i, operatorIds.get(i));
        }
        tag.put("Operators", operatorsTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
        }

        // Absent keys read as 0 or false, so an old save without these entries loads with no
        // reload countdown, unloaded and facing yaw 0.
        reloadTime = tag.getInt("ReloadTime");
        entityData.set(IS_LOADED, tag.getBoolean("IsLoaded"));
        targetYaw = tag.getFloat("TargetYaw");

        if (tag.contains("TargetPos")) {
            targetPos = BlockPos.of(tag.getLong("TargetPos"));
        }

        // Load operators
        operatorIds.clear();
        CompoundTag operatorsTag = tag.getCompound("Operators");
        for (int i = 0; i < REQUIRED_OPERATORS; i++) {
            if (operatorsTag.hasUUID("Operator" + i)) {
                operatorIds.add(operatorsTag.getUUID("Operator" + i));
            }
        }
    }
}
