package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.MilitaryEntityRegistry;
import com.fenravan.iv.world.damage.WarBlockPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Battering Ram - Heavy vehicle that requires 2 operators to move and ram.
 *
 * Features:
 * - Requires 2 soldiers to operate
 * - Ramming breaks a 3x3 area of blocks in front of the ram
 * - Doors, fence gates and trapdoors are always ramable; bedrock and obsidian are not
 * - Phased ram animation synced to clients
 * - Controlled movement
 */
public class BatteringRamEntity extends PathfinderMob {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatteringRamEntity.class);

    // Sync data
    private static final EntityDataAccessor<Boolean> IS_RAMMING =
        SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> RAM_ANIMATION_TICK =
        SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Float> YAW =
        SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.FLOAT);

    // Ram animation phase: 0=idle, 1=pulling back, 2=extending, 3=hitting
    private static final EntityDataAccessor<Integer> RAM_PHASE =
        SynchedEntityData.defineId(BatteringRamEntity.class, EntityDataSerializers.INT);

    // Owner tracking
    private UUID ownerUUID;

    // Military registry tracking
    private boolean registeredInMilitaryRegistry = false;
    private ChunkPos lastTrackedChunkMilitary = null;

    // Operators (UUIDs of soldiers operating this)
    private final List<UUID> operatorIds = new ArrayList<>(2);

    private static final int REQUIRED_OPERATORS = 2;

    // Ramming mechanics
    private BlockPos targetBlock;

    // Cooldown
    private int cooldownTime = 0;
    private static final int RAM_COOLDOWN = 60; // 3 seconds

    // Animation - 3 second ram cycle
    private int ramAnimationTick = 0;
    private static final int RAM_ANIMATION_DURATION = 60; // 3 seconds total

    // Movement
    private Vec3 moveTarget;
    private static final double MOVE_SPEED = 0.15;

    public BatteringRamEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setNoGravity(false);
        // Battering rams are vehicles - they don't have AI, they're controlled by their operators
        this.setNoAi(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 150.0)
            .add(Attributes.MOVEMENT_SPEED, 0.0) // Controlled by operators
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0); // Immune to knockback
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(IS_RAMMING, false);
        builder.define(RAM_ANIMATION_TICK, 0);
        builder.define(YAW, 0f);
        builder.define(RAM_PHASE, 0);
    }

    @Override
    public void tick() {
        super.tick();

        if (!level().isClientSide()) {
            // Register with military registry on first tick
            if (!registeredInMilitaryRegistry) {
                MilitaryEntityRegistry.getInstance().register(this);
                registeredInMilitaryRegistry = true;
                lastTrackedChunkMilitary = new ChunkPos(blockPosition());
            } else {
                // Update chunk tracking
                ChunkPos currentChunk = new ChunkPos(blockPosition());
                // The registry is told about the move only when the entity crosses a chunk
                // boundary, giving the old and new chunk so the registry index stays consistent.
                if (lastTrackedChunkMilitary != null && !currentChunk.equals(lastTrackedChunkMilitary)) {
                    MilitaryEntityRegistry.getInstance().updateChunkPosition(this, lastTrackedChunkMilitary, currentChunk);
                    lastTrackedChunkMilitary = currentChunk;
                }
            }
        }

        if (level().isClientSide) {
            handleClientAnimation();
            return;
        }

        // Cooldown
        if (cooldownTime > 0) {
            cooldownTime--;
        }

        // Ram animation
        if (entityData.get(IS_RAMMING)) {
            ramAnimationTick++;
            entityData.set(RAM_ANIMATION_TICK, ramAnimationTick);

            // Phase transitions
            if (ramAnimationTick <= 30) {
                // Pull back phase
                entityData.set(RAM_PHASE, 1);
            } else if (ramAnimationTick <= 50) {
                entityData.set(RAM_PHASE, 2);
                // Tick 31 is the first tick of the extend phase, so this sound plays once per ram
                // cycle.
                if (ramAnimationTick == 31) {
                    // Fence gate sound at start of extend phase
                    level().playSound(null, getX(), getY(), getZ(),
                        SoundEvents.FENCE_GATE_OPEN,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.6F);
                }
            } else {
                // Hit phase
                entityData.set(RAM_PHASE, 3);

                // Execute ram at tick 51
                if (ramAnimationTick == 51) {
                    executeRam();
                }
            }

            // End ramming
            if (ramAnimationTick >= RAM_ANIMATION_DURATION) {
                entityData.set(IS_RAMMING, false);
                entityData.set(RAM_PHASE, 0);
                ramAnimationTick = 0;
                cooldownTime = RAM_COOLDOWN;
            }
        }

        // Movement
        if (moveTarget != null && !entityData.get(IS_RAMMING)) {
            moveTowardsTarget();
        }
    }

    /**
     * Check if can add operator.
     */
    public boolean canAddOperator() {
        return operatorIds.size() < REQUIRED_OPERATORS;
    }

    /**
     * Add operator.
     */
    public void addOperator(UUID soldierUUID) {
        // Duplicate UUIDs and any operator beyond REQUIRED_OPERATORS are silently ignored.
        if (canAddOperator() && !operatorIds.contains(soldierUUID)) {
            operatorIds.add(soldierUUID);
            LOGGER.info("Soldier {} assigned to battering ram", soldierUUID);
        }
    }

    /**
     * Remove operator.
     */
    public void removeOperator(UUID soldierUUID) {
        // Removing a UUID that is not in the list changes nothing, but the removal is still
        // logged.
        operatorIds.remove(soldierUUID);
        LOGGER.info("Soldier {} removed from battering ram", soldierUUID);
    }

    /**
     * Check if fully manned.
     */
    public boolean isFullyManned() {
        return operatorIds.size() >= REQUIRED_OPERATORS;
    }

    /**
     * Get operators.
     */
    public List<UUID> getOperators() {
        // A copy is returned so callers cannot change the operator list directly.
        return new ArrayList<>(operatorIds);
    }

    /**
     * Check if can ram.
     */
    public boolean canRam() {
        return isFullyManned() &&
               cooldownTime == 0 &&
               !entityData.get(IS_RAMMING);
    }

    /**
     * Ram a block.
     */
    public void ram(BlockPos target) {
        if (!canRam()) {
            LOGGER.warn("Cannot ram - not ready");
            return;
        }

        Vec3 toTarget = Vec3.atCenterOf(target).subtract(position());
        double distance = toTarget.length();

        // The distance is measured from the entity's position to the centre of the block. A block
        // more than 3.0 away is rejected without changing any state.
        if (distance > 3.0) {
            LOGGER.warn("Target too far for ramming");
            return;
        }

        this.targetBlock = target;
        this.entityData.set(IS_RAMMING, true);
        this.ramAnimationTick = 0;

        // Face target
        float yaw = (float) Math.toDegrees(Math.atan2(toTarget.z, toTarget.x)) - 90.0f;
        this.entityData.set(YAW, yaw);

        // Wooden trapdoor close sound - at start of swing
        level().playSound(null, getX(), getY(), getZ(),
            SoundEvents.WOODEN_TRAPDOOR_CLOSE,
            net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.8F);

        LOGGER.info("Battering ram attacking {}", target);
    }

    /**
     * Execute ram on current target — 3x3 area in front of ram.
     * Destroys blocks using WarBlockPolicy.
     */
    private void executeRam() {
        if (targetBlock == null) {
            return;
        }

        // Ram impact sound
        level().playSound(null, targetBlock.getX() + 0.5, targetBlock.getY() + 0.5, targetBlock.getZ() + 0.5,
            SoundEvents.ANVIL_LAND,
            net.minecraft.sounds.SoundSource.BLOCKS, 2.0F, 0.4F);

        // Ram hit particles
        if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                targetBlock.getX() + 0.5, targetBlock.getY() + 0.5, targetBlock.getZ() + 0.5,
                40, 1.0, 1.0, 1.0, 0.15);
        }

        // Determine ram facing direction
        Vec3 dir = Vec3.atCenterOf(targetBlock).subtract(position()).normalize();

        // 3x3 area in front of ram: up to 9 blocks destroyed at once
        int dx = Math.abs(dir.x) > Math.abs(dir.z) ? (dir.x > 0 ? 1 : -1) : 0;
        // Ties go to the Z axis, so an exact diagonal rams along Z. Because dx and dz use strict
        // and non-strict comparisons in opposite ways, exactly one of them is nonzero even when
        // dir is zero.
        int dz = Math.abs(dir.z) >= Math.abs(dir.x) ? (dir.z > 0 ? 1 : -1) : 0;
        int blocksDestroyed = 0;

        for (int dy = -1; dy <= 1; dy++) {
            for (int perp = -1; perp <= 1; perp++) {
                // The 3x3 face is spread along the axis perpendicular to the ram. Ramming along Z
                // spreads blocks in X, and ramming along X spreads them in Z. Together with dy,
                // this covers 9 positions centred on targetBlock.
                int offX = dz != 0 ? perp : 0;
                int offZ = dx != 0 ? perp : 0;
                BlockPos pos = targetBlock.offset(offX, dy, offZ);
                BlockState state = level().getBlockState(pos);
                if (state.isAir()) continue;
                if (!canDestroyBlock(state)) continue;

                // Use WarBlockPolicy to break with tracking
                if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    // Blocks are broken only on the server, and each one goes through
                    // WarBlockPolicy, which gets the owner and this entity. Only the breaks it
                    // reports as done are counted.
                    boolean destroyed = WarBlockPolicy.tryDestroy(
                        getOwnerUUID(), pos, serverLevel, true, this);
                    if (destroyed) blocksDestroyed++;
                }
            }
        }

        LOGGER.info("Battering ram destroyed {} blocks in 3x3 area at {}", blocksDestroyed, targetBlock);
        targetBlock = null;
    }


    /**
     * Check if block can be destroyed by ram.
     * Returns false for non-ramable blocks (bedrock, obsidian, command blocks).
     * Doors, fence gates, and trapdoors: ramable (always, override destroy speed check).
     */
    private boolean canDestroyBlock(BlockState state) {
        // Non-ramable blocks
        if (state.getBlock() == Blocks.BEDROCK ||
            state.getBlock() == Blocks.OBSIDIAN ||
            state.getBlock() == Blocks.CRYING_OBSIDIAN) {
            return false;
        }

        // Doors, gates, and trapdoors are ramable — override any hardness check
        if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
            state.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock ||
            state.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock) {
            return true;
        }

        // Can only destroy blocks with destroy speed between 0 and 50 (inclusive)
        float hardness = state.getDestroySpeed(level(), targetBlock);
        // The limit of 50 is inclusive, so a block with exactly 50.0 hardness still breaks.
        return hardness >= 0 && hardness <= 50.0f;
    }

    /**
     * Move to target position.
     */
    public void moveTo(Vec3 target) {
        if (!isFullyManned()) {
            LOGGER.warn("Cannot move - not fully manned");
            return;
        }

        this.moveTarget = target;
    }

    /**
     * Move towards target.
     */
    private void moveTowardsTarget() {
        if (moveTarget == null) return;

        Vec3 currentPos = position();
        Vec3 direction = moveTarget.subtract(currentPos);
        double distance = direction.length();

        // Within 0.5 blocks the ram counts as arrived and clears its target. Without this it would
        // keep overshooting the target by 0.15 blocks at a time.
        if (distance < 0.5) {
            // Reached target
            moveTarget = null;
            setDeltaMovement(Vec3.ZERO);
            return;
        }

        // Normalize and apply speed
        Vec3 movement = direction.normalize().scale(MOVE_SPEED);
        setDeltaMovement(movement);

        // Face movement direction
        float yaw = (float) Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90.0f;
        entityData.set(YAW, yaw);
    }

    /**
     * Stop movement.
     */
    public void stop() {
        moveTarget = null;
        setDeltaMovement(Vec3.ZERO);
    }

    private void handleClientAnimation() {
        if (entityData.get(IS_RAMMING)) {
            int tick = entityData.get(RAM_ANIMATION_TICK);
        }
    }

    public boolean isRamming() {
        return entityData.get(IS_RAMMING);
    }

    public int getRamPhase() {
        return entityData.get(RAM_PHASE);
    }

    public float getRammingProgress(float partialTick) {
        int tick = entityData.get(RAM_ANIMATION_TICK);
        // At tick 60 with a partial tick of 0, this gives 1.0. Any higher value can go past 1.
        return (tick + partialTick) / RAM_ANIMATION_DURATION;
    }

    /**
     * Get animation progress for each phase.
     * Returns 0-1 for the current phase duration.
     */
    public float getPhaseProgress(float partialTick) {
        int tick = entityData.get(RAM_ANIMATION_TICK);
        // The partial tick smooths the animation between server ticks. For example, at tick 40
        // with a partial tick of 0.5, the result is (40.5 − 30) / 20 = 0.525 through the extend
        // phase.
        float t = tick + partialTick;

        if (t <= 30) {
            // Pull back: 0-30 ticks
            return t / 30f;
        } else if (t <= 50) {
            // Extend: 31-50 ticks
            return (t - 30f) / 20f;
        } else {
            // Hit: 51-60 ticks
            return (t - 50f) / 10f;
        }
    }

    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public void remove(RemovalReason reason) {
        // The entity is unregistered only when it is really destroyed. On other removal reasons,
        // such as unloading, the registration is kept.
        if (reason.shouldDestroy() && registeredInMilitaryRegistry) {
            MilitaryEntityRegistry.getInstance().unregister(this);
            registeredInMilitaryRegistry = false;
        }
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        tag.putInt("CooldownTime", cooldownTime);
        tag.putFloat("Yaw", entityData.get(YAW));
        if (targetBlock != null) {
            tag.putLong("TargetBlock", targetBlock.asLong());
        }
        if (moveTarget != null) {
            tag.putDouble("MoveTargetX", moveTarget.x);
            tag.putDouble("MoveTargetY", moveTarget.y);
            tag.putDouble("MoveTargetZ", moveTarget.z);
        }
        // Save operators
        CompoundTag operatorsTag = new CompoundTag();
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
        // A tag without a cooldown reads as 0, which means the ram is ready.
        cooldownTime = tag.getInt("CooldownTime");
        entityData.set(YAW, tag.getFloat("Yaw"));
        if (tag.contains("TargetBlock")) {
            targetBlock = BlockPos.of(tag.getLong("TargetBlock"));
        }
        if (tag.contains("MoveTargetX")) {
            moveTarget = new Vec3(
                tag.getDouble("MoveTargetX"),
                tag.getDouble("MoveTargetY"),
                tag.getDouble("MoveTargetZ")
            );
        }
        // Load operators
        operatorIds.clear();
        CompoundTag operatorsTag = tag.getCompound("Operators");
        // Only the slots Operator0 and Operator1 are read back. Any missing slot is skipped, so a
        // partial crew loads as a partial crew.
        for (int i = 0; i < REQUIRED_OPERATORS; i++) {
            if (operatorsTag.hasUUID("Operator" + i)) {
                operatorIds.add(operatorsTag.getUUID("Operator" + i));
            }
        }
    }
}
