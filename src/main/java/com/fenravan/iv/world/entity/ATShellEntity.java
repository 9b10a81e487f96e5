/*
 * Models a shell projectile that moves itself each tick under light gravity and drag, counts down
 * a lifetime, and explodes on impact or, with the fuse on, near airborne targets. tick works in a
 * fixed order: lifetime countdown, the server-only proximity fuse, a swept hit test, an overlap
 * check through ProjectileHitHelper, then the move and re-aim, then client trail particles.
 * Impacts reach createExplosion through onHitEntity or onHitBlock; on the server it plays sound,
 * sends particles, applies splash damage and tries block breaking through WarBlockPolicy. The
 * airburst and impact paths share hasExploded, so a shell detonates at most once.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An anti-tank shell projectile.
 * The shell leaves a smoke and flame trail and explodes on impact.
 */
public class ATShellEntity extends Projectile {
    
    /**
     * Used in full for a direct hit, and halved as the peak splash damage in damageNearbyEntities,
     * so changing it scales both.
     */
    private float damage = 40.0F;  // High damage for direct hits
    /**
     * Counted down at the start of tick, before any hit check; reaching zero discards the shell
     * with no explosion.
     */
    private int lifetime = 300;    // Lifetime in ticks (15 seconds)
    /**
     * Serves three roles: the vanilla explosion power for an airburst, the splash radius minus
     * one, and the half-width of the block-breaking cube.
     */
    private int explosionRadius = 3; // Small explosion radius on impact
    /**
     * Set by whichever of detonateInAir or createExplosion runs first; both return at once when it
     * is already true.
     */
    private boolean hasExploded = false;
    private boolean proximityFuse = false; // Can be set to explode near targets
    /**
     * The fuse inflates the bounding box by this amount on every side, so the detection region is
     * a box, not a sphere.
     */
    private float proximityRadius = 3.0F; // Radius for proximity fuse detonation
    
    // Track previous rotations for smooth interpolation
    private float prevYRot = 0.0F;
    /**
     * Hold the angles from before the latest rotation update in tick, exposed through getPrevYRot
     * and getPrevXRot.
     */
    private float prevXRot = 0.0F;

    public ATShellEntity(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
    }

    /**
     * Spawns with no owner and no velocity; shoot must be called for it to move.
     */
    public ATShellEntity(Level level, double x, double y, double z) {
        super(ModEntities.AT_SHELL.get(), level);
        this.setPos(x, y, z);
    }

    /**
     * The owner is set so the shooter is excluded from hits, the fuse and splash; the spawn point
     * is 0.1 below the shooter's eye height.
     */
    public ATShellEntity(Level level, LivingEntity shooter) {
        super(ModEntities.AT_SHELL.get(), level);
        this.setOwner(shooter);
        this.setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synched data needed for this entity
    }

    /**
     * Splash damage is derived from this value, so it also changes explosion damage.
     */
    public void setDamage(float damage) {
        this.damage = damage;
    }
    
    public float getDamage() {
        return this.damage;
    }
    
    /**
     * Also sets the power of the airburst explosion in detonateInAir.
     */
    public void setExplosionRadius(int radius) {
        this.explosionRadius = radius;
    }
    
    /**
     * Enable proximity fuse - shell will explode when near a target
     */
    public void setProximityFuse(boolean enabled, float radius) {
        this.proximityFuse = enabled;
        this.proximityRadius = radius;
    }

    /**
     * Shoot the projectile in a direction with optional inaccuracy
     */
    public void shoot(double directionX, double directionY, double directionZ, float speed, float inaccuracy) {
        // Normalizing first makes speed alone set the magnitude, whatever length the caller's
        // direction has.
        Vec3 direction = new Vec3(directionX, directionY, directionZ).normalize();
        
        // Add slight randomness for inaccuracy
        if (inaccuracy > 0) {
            // The jitter is added after normalizing, so the final vector is no longer unit length
            // and the speed varies slightly; with inaccuracy 1 each axis shifts by a Gaussian with
            // standard deviation 0.0075.
            direction = direction.add(
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy
            );
        }
        
        this.setDeltaMovement(direction.scale(speed));
        
        // Update rotation to match direction
        double horizontalDist = direction.horizontalDistance();
        // Yaw is atan2(x, z) in degrees: a direction of +Z gives 0 and +X gives 90.
        this.setYRot((float)(Math.atan2(direction.x, direction.z) * (180.0 / Math.PI)));
        // Pitch is positive when pointing up; a direction of (0, 1, 1) gives atan2(1, 1.414) of
        // about 35.3 degrees.
        this.setXRot((float)(Math.atan2(direction.y, horizontalDist) * (180.0 / Math.PI)));
        // Copying the new angles into the old-rotation fields stops the first rendered frame from
        // interpolating from a stale rotation.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
        prevYRot = this.getYRot();
        prevXRot = this.getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        
        // Decrementing before the check means a shell with lifetime 300 is discarded on its 300th
        // tick, having moved on 299 of them.
        this.lifetime--;
        if (this.lifetime <= 0) {
            this.discard();
            return;
        }

        // Check for proximity fuse detonation
        if (proximityFuse && !this.level().isClientSide && !hasExploded) {
            // Runs only on the server and only before detonation; it triggers on the first match,
            // living or vehicle.
            AABB detectionBox = this.getBoundingBox().inflate(proximityRadius);
            
            List<LivingEntity> nearbyLiving = this.level().getEntitiesOfClass(
                LivingEntity.class, 
                detectionBox,
                le -> le != this.getOwner() && le.isAlive()
            );
            
            // Check for targets in the air
            for (LivingEntity entity : nearbyLiving) {
                // If entity is not on the ground, consider it an air target
                if (!entity.onGround()) {
                    // Any living entity in the box that is not on the ground counts as an air
                    // target, whatever its type.
                    detonateInAir();
                    return;
                }
            }
            
            // Check for aircraft and missiles by class name
            List<Entity> vehicles = this.level().getEntities(this, detectionBox,
                e -> {
                    // The match rests only on substrings of the runtime class's simple name, so
                    // renaming an entity class changes whether it sets off the fuse; getEntities
                    // already leaves out this shell.
                    String className = e.getClass().getSimpleName();
                    return (className.contains("F22") || className.contains("Plane") || 
                            className.contains("Bomber") || className.contains("Helicopter") ||
                            className.contains("Apache") || className.contains("Missile")) &&
                            e != this.getOwner() && e.isAlive();
                });
            
            if (!vehicles.isEmpty()) {
                detonateInAir();
                return;
            }
        }

        // Check for collisions with blocks and entities
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // Sweeps the current velocity against blocks and entities that pass canHitEntity; a
        // non-miss goes to onHit, which dispatches to onHitEntity or onHitBlock.
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            // Stops here once an impact discards the shell, so it neither moves nor spawns trail
            // particles afterwards.
            if (this.isRemoved()) {
                return;
            }
        }

        // Runs only when the sweep found nothing; it catches a hit from the overlap check even
        // when the sweep reports no impact.
        if (hitResult.getType() == HitResult.Type.MISS) {
            EntityHitResult entityHitResult = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (entityHitResult != null) {
                this.onHitEntity(entityHitResult);
                if (this.isRemoved()) {
                    return;
                }
            }
        }

        // Apply velocity and gravity
        Vec3 vec3 = this.getDeltaMovement();
        
        // Update previous rotations for smooth interpolation
        this.prevYRot = this.getYRot();
        // Saved before the new rotation is set below, so these keep last tick's angles.
        this.prevXRot = this.getXRot();
        
        // The new position uses the velocity from before gravity and drag, which only take effect
        // on the next tick.
        double d0 = this.getX() + vec3.x;
        double d1 = this.getY() + vec3.y;
        double d2 = this.getZ() + vec3.z;

        // Very slight gravity effect
        vec3 = vec3.add(0.0, -0.01, 0.0);
        
        // Slight air drag
        vec3 = vec3.scale(0.995);
        
        // Worked example: a level velocity (3, 0, 0) becomes (2.985, -0.00995, 0) after gravity
        // and drag.
        this.setDeltaMovement(vec3);
        this.setPos(d0, d1, d2);

        // Update rotation to match velocity
        double horizontalDist = vec3.horizontalDistance();
        // Re-aimed from the updated velocity, so the nose dips as the shell falls.
        this.setYRot((float)(Math.atan2(vec3.x, vec3.z) * (180.0 / Math.PI)));
        this.setXRot((float)(Math.atan2(vec3.y, horizontalDist) * (180.0 / Math.PI)));

        // Spawn trail particles
        spawnTrailParticles();
    }
    
    /**
     * Detonate in the air for proximity fuse
     */
    private void detonateInAir() {
        // Sharing the flag with createExplosion stops a fuse burst and an impact on the same tick
        // from exploding twice.
        if (hasExploded) return;
        hasExploded = true;
        
        // Explosion without block damage when airburst
        if (this.level() instanceof ServerLevel serverLevel) {
            // A vanilla explosion with ExplosionInteraction.NONE damages entities but breaks no
            // blocks; it replaces the custom splash and block logic of createExplosion.
            serverLevel.explode(
                this, 
                this.getX(), this.getY(), this.getZ(), 
                (float) this.explosionRadius, 
                net.minecraft.world.level.Level.ExplosionInteraction.NONE // No block damage
            );
        }
        // Discards on both sides; on the client no explosion was created above.
        this.discard();
    }

    private void spawnTrailParticles() {
        // Trail particles are spawned on the client only
        if (!this.level().isClientSide()) {
            // The server returns at once, since addParticle on it shows nothing.
            return;
        }
        
        Vec3 pos = this.position();
        Vec3 velocity = this.getDeltaMovement();
        
        // Spawn smoke trail
        for (int i = 0; i < 2; i++) {
            // Puts the smoke behind the shell: at velocity (3, 0, 0) the centre sits 0.9 blocks
            // back, with about 0.05 of random scatter.
            double offsetX = -velocity.x * 0.3 + random.nextGaussian() * 0.05;
            double offsetY = -velocity.y * 0.3 + random.nextGaussian() * 0.05;
            double offsetZ = -velocity.z * 0.3 + random.nextGaussian() * 0.05;
            
            this.level().addParticle(
                net.minecraft.core.particles.ParticleTypes.SMOKE,
                pos.x + offsetX, pos.y + offsetY, pos.z + offsetZ,
                -velocity.x * 0.1, -velocity.y * 0.1, -velocity.z * 0.1
            );
        }
        
        // Flame particles for jet effect
        if (random.nextFloat() < 0.2f) {
            // About one tick in five adds a flame 0.2 of the velocity behind the shell, with no
            // motion of its own.
            this.level().addParticle(
                net.minecraft.core.particles.ParticleTypes.FLAME,
                pos.x - velocity.x * 0.2, pos.y - velocity.y * 0.2, pos.z - velocity.z * 0.2,
                0, 0, 0
            );
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult entityHitResult) {
        Entity target = entityHitResult.getEntity();
        
        // A target the rules say the owner may not damage makes the shell vanish with no damage
        // and no explosion.
        if (!CombatTargetingUtil.canProjectileDamage(this.getOwner(), target)) {
            this.discard();
            return;
        }
        
        if (target instanceof LivingEntity livingTarget) {
            // The thrown damage source names the shell as the direct cause and the owner as the
            // attacker.
            livingTarget.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
            
            // Apply knockback
            Vec3 knockback = this.getDeltaMovement().normalize().scale(2.0);
            livingTarget.setDeltaMovement(livingTarget.getDeltaMovement().add(knockback.x, 0.5, knockback.z));
        } else if (target instanceof com.fenravan.iv.world.entity.vehicle.VehicleEntity vehicle) {
            // Damage vehicles
            vehicle.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        } else if (target instanceof com.fenravan.iv.world.entity.StarDomeEntity ironDome) {
            // Damage Iron Dome
            ironDome.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        }
        
        // Create explosion on hit
        createExplosion();
    }

    @Override
    protected void onHitBlock(BlockHitResult blockHitResult) {
        // Any block hit explodes, whatever the block's hardness.
        createExplosion();
    }

    private void createExplosion() {
        // The flag is set before the client check, so a client-side shell is also marked as
        // exploded.
        if (hasExploded) return;
        hasExploded = true;
        
        // The client only removes its copy; sound, particles, damage and block breaking all run on
        // the server.
        if (this.level().isClientSide) {
            this.discard();
            return;
        }

        Vec3 pos = this.position();
        // BlockPos.containing floors the coordinates, so the sound plays at the block's corner
        // rather than at the exact impact point.
        BlockPos blockPos = BlockPos.containing(pos);

        // Play explosion sound at high volume
        // Volume 6.0F gives approximately 96 block audible range (6.0 * 16 = 96)
        this.level().playSound(
            null, // Play for all nearby players
            blockPos.getX(), blockPos.getY(), blockPos.getZ(),
            SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.BLOCKS,
            6.0F,  // High volume for long range
            0.6F   // Deeper pitch
        );
        
        // Additional explosion effect particles for visual impact
        if (this.level() instanceof ServerLevel serverLevel) {
            // Large explosion particles
            for (int i = 0; i < 2; i++) {
                // Each burst sends one particle with zero spread, so the offsets computed here
                // provide the scatter.
                serverLevel.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                    pos.x + random.nextGaussian() * 0.5,
                    pos.y + random.nextDouble() * 0.5,
                    pos.z + random.nextGaussian() * 0.5,
                    1, 0, 0, 0, 0
                );
            }
            
            // Intense white smoke pillar shooting up
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                pos.x, pos.y + 0.3, pos.z, 
                15, 0.8, 0.3, 0.8, 0.02
            );
            
            // Large white smoke clouds spreading outward
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                pos.x, pos.y + 0.3, pos.z, 
                12, 1.5, 0.2, 1.5, 0.04 // Wider spread
            );
            
            // Dense gray/dark smoke for heavy explosion
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                pos.x, pos.y + 0.5, pos.z,
                20, 1.0, 0.5, 1.0, 0.03
            );
            
            // Upward rising smoke column
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                pos.x, pos.y + 1.5, pos.z, 
                8, 0.5, 2.0, 0.5, 0.03
            );
            
            // Additional smoke at higher altitude
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                pos.x, pos.y + 2.0, pos.z,
                6, 0.8, 1.5, 0.8, 0.02
            );
            
            // Orange/red fire particles at base
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.FLAME,
                pos.x, pos.y + 0.3, pos.z, 
                8, 1.0, 0.3, 1.0, 0.06
            );
            
            // Ground-level smoke spreading horizontally
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.SMOKE,
                pos.x, pos.y + 0.2, pos.z,
                6, 2.5, 0.1, 2.5, 0.01
            );
            
            // Damage entities and blocks in explosion radius
            damageNearbyEntities(pos);
            // Entities are damaged before blocks are broken, so splash is applied to entities at
            // their positions before the blast.
            destroyBlocks(blockPos);
        }
        
        // Discard after explosion
        this.discard();
    }
    
    private void damageNearbyEntities(Vec3 center) {
        // One block wider than the explosion radius: a radius of 3 gives 4.
        double radius = (double)(this.explosionRadius + 1);
        // The box query overshoots at the corners, so the exact distance check below trims the
        // result to a sphere.
        List<Entity> nearbyEntities = this.level().getEntities(
            this,
            this.getBoundingBox().inflate(radius),
            e -> (e instanceof LivingEntity || e instanceof com.fenravan.iv.world.entity.vehicle.VehicleEntity || e instanceof com.fenravan.iv.world.entity.StarDomeEntity) && e.isAlive() && e != this.getOwner()
                && CombatTargetingUtil.canProjectileDamage(this.getOwner(), e)
        );
        
        for (Entity entity : nearbyEntities) {
            double distance = entity.position().distanceTo(center);
            if (distance <= radius) {
                // Damage falls off with distance
                float splashDamage = (float)((1.0 - distance / radius) * (damage * 0.5F));
                entity.hurt(this.damageSources().explosion(this, this.getOwner()), splashDamage);
                
                // Light knockback
                if (entity instanceof LivingEntity) {
                    // Pushes away from the centre at strength 1.5, using only the horizontal part,
                    // plus a fixed 0.3 upward.
                    Vec3 knockback = entity.position().subtract(center).normalize().scale(1.5);
                    entity.setDeltaMovement(entity.getDeltaMovement().add(knockback.x, 0.3, knockback.z));
                }
            }
        }
    }
    
    private void destroyBlocks(BlockPos center) {
        // Chance-based block destruction within the explosion radius
        for (int x = -explosionRadius; x <= explosionRadius; x++) {
            for (int y = -explosionRadius; y <= explosionRadius; y++) {
                for (int z = -explosionRadius; z <= explosionRadius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    double distance = Math.sqrt((double)(x * x + y * y + z * z));
                    
                    if (distance <= explosionRadius) {
                        BlockState state = this.level().getBlockState(pos);
                        
                        if (!state.isAir() && !isIndestructibleBlock(state)) {
                            // Vanilla hardness; blocks such as bedrock report a negative value and
                            // are skipped by the next check.
                            float hardness = state.getDestroySpeed(this.level(), pos);
                            
                            // Worked example: distance 2, radius 3 and hardness 1.5 give (1 - 2/4)
                            // * 1/1.15, a break chance of about 0.43.
                            if (!(hardness < 0.0F)) { // Must have valid hardness
                                // Higher chance near center and for softer blocks
                                float breakChance = (1.0F - (float)(distance / (explosionRadius + 1))) * (1.0F / (1.0F + hardness * 0.1F));
                                
                                // Blocks with hardness below 30 right at the center always break
                                if (distance < 1.0 && hardness < 30.0F) {
                                    // With integer offsets only the centre block has distance
                                    // below 1, so this guarantees just the impact block.
                                    breakChance = 1.0F;
                                }
                                
                                // The roll only offers the block; WarBlockPolicy.tryDestroy
                                // decides whether it is removed, given the owner's id.
                                if (random.nextFloat() < breakChance && this.level() instanceof ServerLevel sl) {
                                    java.util.UUID shooterId = com.fenravan.iv.util.CombatTargetingUtil.getCombatOwner(this.getOwner());
                                    com.fenravan.iv.world.damage.WarBlockPolicy.tryDestroy(shooterId, pos, sl, true, this);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Check if a block is indestructible (obsidian, bedrock, ancient debris, etc.)
     */
    private boolean isIndestructibleBlock(BlockState state) {
        // Check for obsidian and other hardened blocks
        if (state.getBlock() == Blocks.OBSIDIAN) return true;
        // These blocks are never offered for destruction, whatever their hardness.
        if (state.getBlock() == Blocks.CRYING_OBSIDIAN) return true;
        if (state.getBlock() == Blocks.BEDROCK) return true;
        if (state.getBlock() == Blocks.END_PORTAL_FRAME) return true;
        if (state.getBlock() == Blocks.END_PORTAL) return true;
        if (state.getBlock() == Blocks.END_GATEWAY) return true;
        if (state.getBlock() == Blocks.REINFORCED_DEEPSLATE) return true;
        if (state.getBlock() == Blocks.ANCIENT_DEBRIS) return true;
        if (state.getBlock() == Blocks.RESPAWN_ANCHOR) return true;
        if (state.getBlock() == Blocks.BARRIER) return true;
        if (state.getBlock() == Blocks.STRUCTURE_BLOCK) return true;
        if (state.getBlock() == Blocks.JIGSAW) return true;
        if (state.getBlock() == Blocks.COMMAND_BLOCK) return true;
        if (state.getBlock() == Blocks.CHAIN_COMMAND_BLOCK) return true;
        if (state.getBlock() == Blocks.REPEATING_COMMAND_BLOCK) return true;
        return false;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Rejects other projectiles so shells never collide in flight, and accepts the same entity
        // kinds as the splash filter before deferring to the parent's rules.
        return entity != this.getOwner() && 
               entity.isAlive() &&
               !(entity instanceof Projectile) &&
               (entity instanceof LivingEntity || entity instanceof com.fenravan.iv.world.entity.vehicle.VehicleEntity || entity instanceof com.fenravan.iv.world.entity.StarDomeEntity) &&
               CombatTargetingUtil.canProjectileDamage(this.getOwner(), entity) &&
               super.canHitEntity(entity);
    }
    
    public boolean isMovingFast() {
        // The threshold is a speed of 1 block per tick.
        return this.getDeltaMovement().length() > 1.0;
    }
    
    public float getPrevYRot() {
        return this.prevYRot;
    }
    
    public float getPrevXRot() {
        return this.prevXRot;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Only damage, remaining lifetime and explosion radius are restored; fuse settings keep
        // their field defaults after loading.
        this.damage = compound.getFloat("Damage");
        this.lifetime = compound.getInt("Lifetime");
        this.explosionRadius = compound.getInt("ExplosionRadius");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // These key names must match the ones read in readAdditionalSaveData.
        compound.putFloat("Damage", this.damage);
        compound.putInt("Lifetime", this.lifetime);
        compound.putInt("ExplosionRadius", this.explosionRadius);
    }
}
