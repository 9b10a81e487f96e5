package com.fenravan.iv.world.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stone Golem: Large golem with animated legs and arm attacks.
 * - performPreciseHitCheck() looks for victims at the fist position at the punch moment
 * - Knockback when hit
 * - Can pick up the block beneath it and throw it at distant targets
 */
public class StoneGolemEntity extends PathfinderMob {
    
    // Synced data for animation state
    private static final EntityDataAccessor<Boolean> IS_ATTACKING = 
        SynchedEntityData.defineId(StoneGolemEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Ticks since the attack started, incremented each tick while IS_ATTACKING is set and reset to
     * 0 when the attack ends.
     */
    private static final EntityDataAccessor<Integer> ATTACK_TICK = 
        SynchedEntityData.defineId(StoneGolemEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACK_TYPE = 
        SynchedEntityData.defineId(StoneGolemEntity.class, EntityDataSerializers.INT); // 0/1 = punch arm, 2 = throw
    private static final EntityDataAccessor<Boolean> HAS_BLOCK = 
        SynchedEntityData.defineId(StoneGolemEntity.class, EntityDataSerializers.BOOLEAN);
    
    // Animation timing constants (in ticks)
    private static final int PUNCH_DURATION = 25; // total animation duration (in ticks)
    /**
     * Windup, strike and recover sum to PUNCH_DURATION: 10 + 8 + 7 = 25.
     */
    private static final int PUNCH_WINDUP = 10;   // slow wind up
    private static final int PUNCH_STRIKE = 8;    // fast impact
    private static final int PUNCH_RECOVER = 7;   // follow through recovery
    // Tick at which the punch hit check runs
    private static final int PUNCH_HIT_TICK = 14;
    
    // Throw attack timeline (50 ticks):
    // - bend down (tick 0-12), block grabbed at tick 12
    // - hold the block (tick 12-18)
    // - rise with the block (tick 18-28)
    // - windup (tick 28-38), block thrown at tick 38
    // - release (tick 38-43)
    // - recover (tick 43-50)
    private static final int THROW_DURATION = 50;
    private static final int THROW_BEND_DOWN = 12;   // bend down to grab (starts at tick 0)
    private static final int THROW_GRAB = 6;          // grab and hold (tick 12-18)
    private static final int THROW_RISE = 10;         // rise with block (tick 18-28)
    private static final int THROW_WINDUP = 10;       // windup to release position (tick 28-38)
    private static final int THROW_RELEASE = 5;       // release the block (tick 38-43)
    private static final int THROW_RECOVER = 7;       // recover (tick 43-50)
    
    // Timing derived from constants (for easier reference in code)
    private static final int THROW_GRAB_TICK = THROW_BEND_DOWN;  // 12
    /**
     * Each phase start is the previous start plus its length: 12 + 6 = 18, 18 + 10 = 28, 28 + 10 =
     * 38.
     */
    private static final int THROW_RISE_START = THROW_GRAB_TICK + THROW_GRAB;  // 18
    private static final int THROW_WINDUP_START = THROW_RISE_START + THROW_RISE; // 28
    /**
     * Release plus recover after this tick gives 38 + 5 + 7 = 50, matching THROW_DURATION.
     */
    private static final int THROW_RELEASE_TICK = THROW_WINDUP_START + THROW_WINDUP; // 38
    
    // Animation state
    private float walkPhase = 0f;
    private float prevWalkPhase = 0f;
    
    // Speed-based walk factor: smoothly accelerates/decelerates based on actual velocity
    private float walkSpeed = 0f;
    private float prevWalkSpeed = 0f;
    
    private int attackCooldown = 0;
    private int specialAttackCooldown = 0;
    private boolean hasDealtDamage = false;
    private Entity attackTarget = null;
    
    // Block being thrown - set from the ground block when grabbing
    private BlockState heldBlockState = Blocks.COBBLESTONE.defaultBlockState();
    
    // Previous position for speed calculation
    private double prevPosX = getX(), prevPosY = getY(), prevPosZ = getZ();
    
    private static final double ATTACK_REACH = 4.5;
    private static final double THROW_RANGE = 15.0;
    
    public StoneGolemEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
    
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 200.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.22D)  // Slow walking speed
            .add(Attributes.ATTACK_DAMAGE, 20.0D)  // Higher base damage
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
            .add(Attributes.ARMOR, 10.0D)
            .add(Attributes.FOLLOW_RANGE, 32.0D);

    }
    
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0D, false));
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
        
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Monster.class, true));
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(IS_ATTACKING, false);
        builder.define(ATTACK_TICK, 0);
        builder.define(ATTACK_TYPE, 0);
        builder.define(HAS_BLOCK, false);
    }
    
    @Override
    public void tick() {
        super.tick();
        
        // Update animation based on movement
        prevWalkPhase = walkPhase;
        prevWalkSpeed = walkSpeed;
        
        // Calculate actual movement speed (blocks per tick)
        double dx = this.getX() - prevPosX;
        double dz = this.getZ() - prevPosZ;
        // Only horizontal movement drives the walk cycle, so falling or jumping does not swing the
        // legs.
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        
        // Normalize to 0-1 range
        // Multiply by 8 so 0.22 blocks/tick becomes ~1.76 -> clamped to 1.0
        float targetSpeed = (float) Math.min(horizontalSpeed * 8.0, 1.0);
        
        // Smooth interpolation towards target speed (smooth acceleration/deceleration)
        // Lerp factor controls how fast to catch up (0.3 = relatively fast response)
        walkSpeed += (targetSpeed - walkSpeed) * 0.3f;
        
        // Advance walk phase scaled by actual movement speed
        if (walkSpeed > 0.01f) {
            // At full speed the phase advances 0.5 radians per tick, one leg cycle in about 13
            // ticks.
            walkPhase += walkSpeed * 0.5f;
            // Wrapping keeps the phase in 0..2π so the float does not grow without bound;
            // interpolation across the wrap jumps for one frame.
            if (walkPhase > Math.PI * 2) {
                walkPhase -= Math.PI * 2;
            }
        } else {
            // When standing still, gradually reset leg animation
            walkPhase *= 0.9f;
        }
        
        // Handle attack animation
        if (isAttacking()) {
            // Runs on both client and server, so each side counts ticks itself as well as
            // receiving the synced value.
            int tick = entityData.get(ATTACK_TICK) + 1;
            entityData.set(ATTACK_TICK, tick);
            
            int attackType = entityData.get(ATTACK_TYPE);
            
            // Hits and block throws run only on the server; the client only animates.
            if (!level().isClientSide) {
                if (attackType == 2) {
                    handleThrowAttack(tick);
                } else {
                    // Melee: single hit check at the punch moment
                    if (tick == PUNCH_HIT_TICK && !hasDealtDamage) {
                        performPreciseHitCheck();
                    }
                }
            }
            
            // reset animation at end
            int duration = (entityData.get(ATTACK_TYPE) == 2) ? THROW_DURATION : PUNCH_DURATION;
            // Reset clears HAS_BLOCK too, so a throw whose target died before release does not
            // leave the golem holding a block.
            if (tick >= duration) {
                entityData.set(IS_ATTACKING, false);
                entityData.set(ATTACK_TICK, 0);
                entityData.set(HAS_BLOCK, false);
                hasDealtDamage = false;
                attackTarget = null;
            }
        }
        
        // Cooldowns
        if (attackCooldown > 0) attackCooldown--;
        if (specialAttackCooldown > 0) specialAttackCooldown--;
        
        // Update previous position
        prevPosX = this.getX();
        prevPosY = this.getY();
        prevPosZ = this.getZ();
    }
    
    private void handleThrowAttack(int tick) {
        if (tick == THROW_GRAB_TICK) {
            // Grab the block from the ground beneath us when bending down
            BlockPos below = this.blockPosition().below();
            BlockState groundState = level().getBlockState(below);
            
            // Air below, for example while standing on a slab edge or in the air, falls back to
            // cobblestone.
            if (!groundState.isAir()) {
                // Use the actual ground block
                heldBlockState = groundState;
            } else {
                // Fallback if no ground block found
                heldBlockState = Blocks.COBBLESTONE.defaultBlockState();
            }
            
            entityData.set(HAS_BLOCK, true);
            playSound(SoundEvents.STONE_BREAK, 1.0f, 0.8f);
        }
        
        // At the release tick, throw the block
        if (tick == THROW_RELEASE_TICK && attackTarget != null && attackTarget.isAlive()) {
            throwBlockAtTarget();
            entityData.set(HAS_BLOCK, false);
            playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.2f, 0.6f);
        }
    }
    
    private void throwBlockAtTarget() {
        if (attackTarget == null) return;
        
        Vec3 targetPos = attackTarget.position().add(0, attackTarget.getBbHeight() * 0.5, 0);
        Vec3 startPos = this.position().add(0, 4.5, 0); // Throw from higher position
        
        Vec3 direction = targetPos.subtract(startPos).normalize();
        
        // Create thrown block entity
        ThrownBlockEntity block = new ThrownBlockEntity(level(), this, heldBlockState);
        block.setPos(startPos.x, startPos.y, startPos.z);
        
        // Calculate throw velocity
        double distance = startPos.distanceTo(targetPos);
        // Speed grows with distance and caps at 2.0: at 10 blocks 0.8 + 0.8 = 1.6, from 15 blocks
        // on it stays at 2.0.
        double speed = Math.min(2.0, 0.8 + distance * 0.08);
        
        // The extra 0.3 upward lift is added after scaling so the block arcs instead of flying
        // straight.
        Vec3 velocity = direction.scale(speed).add(0, 0.3, 0);
        block.setDeltaMovement(velocity);
        // Thrown blocks deal 80% of attack damage, 16 with the base value of 20.
        block.setDamage((float)getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.8f);
        
        level().addFreshEntity(block);
    }
    
    /**
     * Hit detection at the fist position using an AABB.
     * Called once at the punch moment of a melee attack.
     */
    private void performPreciseHitCheck() {
        // Get attack type to determine which arm
        int attackType = entityData.get(ATTACK_TYPE);
        
        float yawRad = (float) Math.toRadians(this.getYRot());
        float sinYaw = (float) Math.sin(yawRad);
        float cosYaw = (float) Math.cos(yawRad);
        
        // Sideways offset for arm separation (left vs right)
        float offsetX = attackType == 0 ? 0.8f : -0.8f;
        
        // Positive local X is the arm picked by attack type 0, negative X is type 1.
        float localX = offsetX;                    // sideways offset of the punching arm
        float localY = 3.5f;                       // height of arm
        float localZ = 4.05f;                      // distance in front of body
        
        // Forward direction is (-sin(yaw), cos(yaw)), sideways is (cos(yaw), sin(yaw))
        double fistX = this.getX() - sinYaw * localZ + cosYaw * localX;
        double fistY = this.getY() + localY;
        double fistZ = this.getZ() + cosYaw * localZ + sinYaw * localX;
        
        // large hitbox for easier hitting (bigger sweeping area)
        double hitboxSize = 1.5;
        double hitboxHeight = 2.5;
        
        // Create AABB for the fist hitbox
        AABB fistHitbox = new AABB(
            fistX - hitboxSize, fistY - hitboxHeight, fistZ - hitboxSize,
            fistX + hitboxSize, fistY + 0.5, fistZ + hitboxSize
        );
        
        // Find all entities in the hitbox
        List<LivingEntity> targets = level().getEntitiesOfClass(
            LivingEntity.class,
            fistHitbox,
            entity -> entity != this && entity.isAlive() && !entity.isSpectator()
        );
        
        // Deal damage to each target in range
        for (LivingEntity target : targets) {
            // Check if target is actually close enough
            if (target.getBoundingBox().intersects(fistHitbox)) {
                float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
                
                // Deal damage
                DamageSource source = this.damageSources().mobAttack(this);
                target.hurt(source, damage);
                
                // Apply knockback along the golem's facing direction
                double knockbackStrength = 1.5;
                // Knockback pushes along the golem's facing vector, matching the forward direction
                // used for the fist.
                target.knockback(knockbackStrength, sinYaw * knockbackStrength, -cosYaw * knockbackStrength);
                
                playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.2f, 0.7f);
                hasDealtDamage = true;
            }
        }
        
        // Play whiff sound if no hit
        if (!hasDealtDamage) {
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.6f);
        }
    }
    
    @Override
    public boolean doHurtTarget(Entity target) {
        // While cooling down the attack is refused, so MeleeAttackGoal's calls during an ongoing
        // animation start nothing new.
        if (attackCooldown > 0) return false;
        
        double distance = this.distanceTo(target);
        // Throws are only chosen between 6 and 15 blocks, 40% of the time, and at most once every
        // 100 ticks.
        boolean useThrow = distance > 6.0 && distance < THROW_RANGE && specialAttackCooldown <= 0 && random.nextFloat() < 0.4f;
        
        entityData.set(IS_ATTACKING, true);
        entityData.set(ATTACK_TICK, 0);
        
        if (useThrow) {
            entityData.set(ATTACK_TYPE, 2);
            // The 60 tick cooldown exceeds the 50 tick throw, and 35 exceeds the 25 tick punch, so
            // a new attack never restarts a running animation.
            attackCooldown = 60;
            specialAttackCooldown = 100;
            playSound(SoundEvents.STONE_STEP, 1.0f, 0.6f);
        } else {
            // Randomly pick left or right arm
            entityData.set(ATTACK_TYPE, random.nextInt(2));
            attackCooldown = 35;
            // Play a quieter step sound for normal attack
            playSound(SoundEvents.IRON_GOLEM_STEP, 0.8f, 0.5f);
        }
        
        hasDealtDamage = false;
        attackTarget = target;
        
        return true;
    }
    
    // Getters for animations (client-side rendering and interpolation)
    
    public float getWalkPhase(float partialTick) {
        return prevWalkPhase + (walkPhase - prevWalkPhase) * partialTick;
    }
    
    public float getWalkSpeed(float partialTick) {
        return prevWalkSpeed + (walkSpeed - prevWalkSpeed) * partialTick;
    }
    
    public boolean isAttacking() {
        return entityData.get(IS_ATTACKING);
    }
    
    public int getAttackType() {
        return entityData.get(ATTACK_TYPE);
    }
    
    public boolean hasBlock() {
        return entityData.get(HAS_BLOCK);
    }
    
    public BlockState getHeldBlockState() {
        return heldBlockState;
    }
    
    // Animation progress getters (0.0 to 1.0), interpolated with partialTick
    
    public float getAttackProgress(float partialTick) {
        if (!isAttacking()) return 0f;
        int tick = entityData.get(ATTACK_TICK);
        int duration = (getAttackType() == 2) ? THROW_DURATION : PUNCH_DURATION;
        // Progress can slightly exceed 1 on the last tick before reset, since tick + partialTick
        // may pass duration.
        return (tick + partialTick) / duration;
    }
    
    // ===== Melee animation phases =====
    // Slow windup -> quick strike (hard-hit) -> recovery
    
    public float getWindupProgress(float partialTick) {
        if (!isAttacking() || getAttackType() == 2) return 0f;
        int tick = entityData.get(ATTACK_TICK);
        float t = tick + partialTick;
        return Math.min(1f, t / (float) PUNCH_WINDUP);
    }
    
    public float getStrikeProgress(float partialTick) {
        // 0 before the strike, ramp through the quick forward thrust, 1 after
        if (!isAttacking() || getAttackType() == 2) return 0f;
        int tick = entityData.get(ATTACK_TICK);
        float t = tick + partialTick;
        if (t < PUNCH_WINDUP) return 0f;
        if (t < PUNCH_WINDUP + PUNCH_STRIKE) {
            return (t - PUNCH_WINDUP) / (float) PUNCH_STRIKE;
        }
        return 1f;
    }
    
    public float getRecoveryProgress(float partialTick) {
        if (!isAttacking() || getAttackType() == 2) return 0f;
        int tick = entityData.get(ATTACK_TICK);
        float t = tick + partialTick;
        if (t < PUNCH_WINDUP + PUNCH_STRIKE) return 0f;
        return Math.min(1f, (t - PUNCH_WINDUP - PUNCH_STRIKE) / (float) PUNCH_RECOVER);
    }
    
    /** Fist clench amount (0..1). */
    public float getFistClench(float partialTick) {
        if (!isAttacking()) return 0f;
        int attackType = getAttackType();
        
        if (attackType == 2) {
            // throw: grip while carrying the block, loosen during release
            int tick = entityData.get(ATTACK_TICK);
            float t = tick + partialTick;
            if (t < THROW_GRAB_TICK) return 0f;
            // Grip closes linearly over the 6 grab ticks, then holds at 0.7 until release.
            if (t < THROW_RISE_START) return (t - THROW_GRAB_TICK) / THROW_GRAB;
            if (t < THROW_RELEASE_TICK) return 0.7f;
            // Loosens from 0.7 over the 5 release ticks and is clamped at 0 for the recovery
            // ticks.
            return Math.max(0f, 0.7f - (t - THROW_RELEASE_TICK) / THROW_RELEASE);
        }
        
        // melee: clench during windup, unclench during recovery
        float windup = getWindupProgress(partialTick);
        float recovery = getRecoveryProgress(partialTick);
        
        // Recovery takes priority so the fist opens again after the strike instead of staying at
        // full windup.
        if (recovery > 0f) {
            return 1f - recovery;  // Unclench back to rest pose
        }
        return windup;
    }
    
    // ===== Throw animation phases =====
    
    public float getBendProgress(float partialTick) {
        if (!isAttacking() || getAttackType() != 2) return 0f;
        int tick = entityData.get(ATTACK_TICK);
        float t = tick + partialTick;
        if (t < THROW_GRAB_TICK) return t / THROW_GRAB_TICK;
        if (t < THROW_RISE_START) return 1f;
        // Straightens back up over the 10 rise ticks, from 1 at tick 18 to 0 at tick 28.
        if (t < THROW_WINDUP_START) return 1f - (t - THROW_RISE_START) / THROW_RISE;
        return 0f;
    }
    
    public float getThrowWindupProgress(float partialTick) {
        if (!isAttacking() || getAttackType() != 2) return 0f;
        int tick = entityData.get(ATTACK_TICK);
        float t = tick + partialTick;
        if (t < THROW_WINDUP_START) return 0f;
        if (t < THROW_RELEASE_TICK) return (t - THROW_WINDUP_START) / THROW_WINDUP;
        return 1f;
    }
    
    /** Ramps from 0 to 1 over the release phase, starting at the release tick */
    public float getThrowReleaseProgress(float partialTick) {
        if (!isAttacking() || getAttackType() != 2) return 0f;
        int tick = entityData.get(ATTACK_TICK);
        float t = tick + partialTick;
        if (t < THROW_RELEASE_TICK) return 0f;
        if (t < THROW_RELEASE_TICK + THROW_RELEASE) return (t - THROW_RELEASE_TICK) / THROW_RELEASE;
        return 1f;
    }
    
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.IRON_GOLEM_HURT;
    }
    
    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.IRON_GOLEM_DEATH;
    }
    
    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.IRON_GOLEM_STEP;
    }
    
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
    
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }
    
    @Override
    public boolean removeWhenFarAway(double distance) {
        // The golem is never despawned for being far from players.
        return false;
    }
}
