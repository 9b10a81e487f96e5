/*
 * Flies an unguided rocket that drops under gravity and loses a little speed each tick. On
 * striking a block or an allowed target it makes its own blast rather than calling the level's
 * explosion. shoot sets the launch velocity and facing. tick then tests for hits from the current
 * position before moving, so a hit resolves where the move would have begun. A direct hit damages
 * the target; createExplosion then runs at most once, dealing distance-scaled splash damage and
 * knockback, breaking blocks by chance through WarBlockPolicy, sending particles and discarding
 * the rocket. Targets that CombatTargetingUtil rejects end the rocket with no blast.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.damage.WarBlockPolicy;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
 * RocketEntity - Rocket projectile
 * Affected by gravity, explodes on impact
 */
public class RocketEntity extends Projectile {
    
    /**
     * damage is the direct-hit amount, and splash damage peaks at half of it. explosionRadius sets
     * the block-breaking sphere, and explosionRadius plus one sets the splash radius.
     */
    private float damage = 45.0f;
    /**
     * Counted down before the check, so a rocket that never hits is discarded without a blast on
     * its 200th tick.
     */
    private int lifetime = 200; // 10 seconds at 20 TPS
    private int explosionRadius = 3;
    /**
     * Makes damage, block loss and effects happen once, even if a hit handler runs again before
     * removal.
     */
    private boolean hasExploded = false;
    
    private float prevYRot = 0;
    private float prevXRot = 0;
    
    public RocketEntity(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
    }
    
    /**
     * Starts just below the shooter's eye, with no velocity until shoot is called.
     */
    public RocketEntity(Level level, LivingEntity shooter, float damage) {
        super(ModEntities.ROCKET.get(), level);
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        this.damage = damage;
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced data needed
    }
    
    public void setDamage(float damage) {
        this.damage = damage;
    }
    
    public float getDamage() {
        return damage;
    }
    
    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Normalising first means x, y and z give only the aim, and velocity alone sets the speed.
        Vec3 direction = new Vec3(x, y, z).normalize();
        
        if (inaccuracy > 0) {
            // Each axis gets Gaussian noise with standard deviation 0.0075 × inaccuracy, so 0.0075
            // at inaccuracy 1. The sum is not normalised again, so the speed can differ slightly
            // from velocity.
            direction = direction.add(
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy
            );
        }
        
        this.setDeltaMovement(direction.scale(velocity));
        
        // Set initial rotation
        double horizontalDist = direction.horizontalDistance();
        this.setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
        this.setXRot((float) Math.toDegrees(Math.atan2(direction.y, horizontalDist)));
        // Copying the new rotation into the old-rotation fields means the first rendered frame
        // shows no turn from the spawn rotation.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
        prevYRot = this.getYRot();
        prevXRot = this.getXRot();
    }
    
    @Override
    public void tick() {
        super.tick();
        
        lifetime--;
        if (lifetime <= 0) {
            discard();
            return;
        }
        
        // Projectile hit detection along the movement vector
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        
        // The swept test runs from the current position along last tick's velocity, before this
        // tick's move.
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            // Both a friendly hit and an explosion discard the rocket, ending the tick here.
            if (this.isRemoved()) return;
        }
        
        // Check for entities that might be inside our AABB due to latency
        if (hitResult.getType() == HitResult.Type.MISS) {
            EntityHitResult insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                this.onHitEntity(insideHit);
                if (this.isRemoved()) return;
            }
        }
        
        // Apply gravity
        Vec3 velocity = this.getDeltaMovement();
        
        // Store previous rotation for smooth rendering
        prevYRot = this.getYRot();
        prevXRot = this.getXRot();
        
        // Calculate new position before updating velocity
        double newX = this.getX() + velocity.x;
        // The move uses the velocity from before gravity and drag, which take effect only on the
        // next tick.
        double newY = this.getY() + velocity.y;
        double newZ = this.getZ() + velocity.z;
        
        // Example: (0, 0, 3) becomes (0, -0.02, 3), then after drag (0, -0.01996, 2.994).
        velocity = velocity.add(0, -0.02, 0); // Medium gravity
        
        // Air resistance
        velocity = velocity.scale(0.998);
        
        this.setDeltaMovement(velocity);
        
        this.setPos(newX, newY, newZ);
        
        // Update rotation to face velocity direction
        double horizontalDist = velocity.horizontalDistance();
        // Facing comes from the updated velocity, so the nose points along the next move. Yaw is
        // atan2(x, z), and pitch is positive while climbing.
        this.setYRot((float) Math.toDegrees(Math.atan2(velocity.x, velocity.z)));
        this.setXRot((float) Math.toDegrees(Math.atan2(velocity.y, horizontalDist)));
        
        // Spawn trail particles (smoke and fire)
        spawnTrailParticles();
    }
    
    private void spawnTrailParticles() {
        // The server makes no per-tick visuals; only the client draws the trail.
        if (!level().isClientSide()) return;
        
        Vec3 pos = this.position();
        Vec3 vel = this.getDeltaMovement();
        
        // Smoke trail behind
        for (int i = 0; i < 3; i++) {
            // Three smoke puffs sit 0.3 of a tick's motion behind the rocket with about 0.06 of
            // jitter, and they drift backward at 5% of its velocity.
            double offsetX = -vel.x * 0.3 + random.nextGaussian() * 0.06;
            double offsetY = -vel.y * 0.3 + random.nextGaussian() * 0.06;
            double offsetZ = -vel.z * 0.3 + random.nextGaussian() * 0.06;
            
            level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                pos.x + offsetX,
                pos.y + offsetY,
                pos.z + offsetZ,
                -vel.x * 0.05, -vel.y * 0.05, -vel.z * 0.05);
        }
        
        // Fire particles occasionally
        if (random.nextFloat() < 0.5f) {
            // On about half the ticks, a flame is also placed 0.2 of a tick's motion behind the
            // rocket.
            level().addParticle(ParticleTypes.FLAME,
                pos.x - vel.x * 0.2,
                pos.y - vel.y * 0.2,
                pos.z - vel.z * 0.2,
                0, 0, 0);
        }
    }
    
    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Don't damage friendlies (owner and teammates)
        Entity target = result.getEntity();
        // A friendly target ends the rocket with no damage and no blast.
        if (!CombatTargetingUtil.canProjectileDamage(this.getOwner(), target)) {
            discard();
            return;
        }
        
        // Direct hit damage
        if (target instanceof LivingEntity livingTarget) {
            // Living targets take thrown damage credited to the owner. VehicleEntity and
            // StarDomeEntity targets take the same full amount without knockback.
            livingTarget.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
            
            // Knockback
            Vec3 knockback = this.getDeltaMovement().normalize().scale(2.5);
            // The push is 2.5 horizontally along the travel direction plus a fixed 0.6 lift; the
            // vertical part of travel is dropped.
            livingTarget.setDeltaMovement(livingTarget.getDeltaMovement().add(knockback.x, 0.6, knockback.z));
        } else if (target instanceof VehicleEntity vehicle) {
            // Also damage vehicles
            vehicle.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        } else if (target instanceof StarDomeEntity ironDome) {
            // Also damage Iron Dome
            ironDome.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        }
        
        // Explode on hit
        createExplosion();
    }
    
    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Explode when hitting blocks
        createExplosion();
    }
    
    private void createExplosion() {
        if (hasExploded) return;
        hasExploded = true;
        
        // On the client the rocket only vanishes; every effect below happens on the server.
        if (level().isClientSide) {
            discard();
            return;
        }
        
        Vec3 pos = this.position();
        // impactPos is the block holding the rocket's position at the start of the move, and it
        // centres both the sound and destroyBlocks.
        BlockPos impactPos = BlockPos.containing(pos);
        
        // Play loud explosion sound
        level().playSound(null, impactPos.getX(), impactPos.getY(), impactPos.getZ(), 
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 5.0f, 0.6f);
        
        // Each sendParticles call spreads its count of particles by the given offsets, so the
        // loops send 160 large smoke, 80 flame and 40 campfire smoke around jittered points.
        if (level() instanceof ServerLevel serverLevel) {
            // Spawn explosion particles server-side
            // Central explosion
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
            
            // Secondary explosion above the blast
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                pos.x + random.nextGaussian() * 1.5,
                pos.y + 1.0,
                pos.z + random.nextGaussian() * 1.5,
                1, 0, 0, 0, 0);
            
            // Large smoke cloud - expands outward
            for (int i = 0; i < 80; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, 
                    pos.x + random.nextGaussian() * 5.0, 
                    pos.y + random.nextGaussian() * 4.0, 
                    pos.z + random.nextGaussian() * 5.0, 
                    2, 1.0, 1.0, 1.0, 0.05);
            }
            
            // Fire burst in center
            for (int i = 0; i < 40; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME, 
                    pos.x + random.nextGaussian() * 3.0, 
                    pos.y + random.nextGaussian() * 2.5, 
                    pos.z + random.nextGaussian() * 3.0, 
                    2, 0.5, 0.5, 0.5, 0.08);
            }
            
            // Lingering smoke rising
            for (int i = 0; i < 20; i++) {
                serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, 
                    pos.x + random.nextGaussian() * 2.0, 
                    pos.y + random.nextDouble() * 5.0, 
                    pos.z + random.nextGaussian() * 2.0, 
                    2, 0.5, 2.0, 0.5, 0.04);
            }
            
            // Damage nearby entities
            damageNearbyEntities(pos);
            
            // Destroy blocks around the impact point
            destroyBlocks(impactPos);
        }
        
        // The server path also ends here, so the rocket is gone after a single blast.
        discard();
    }
    
    private void damageNearbyEntities(Vec3 center) {
        // Create a large bounding box for scanning
        double radius = explosionRadius + 1;
        // With the default radius of 4, the box reaches 34 blocks sideways and 19 up and down.
        // Only entities whose box comes within radius of the centre are damaged below.
        AABB searchArea = new AABB(
            center.x - radius - 30, center.y - radius - 15, center.z - radius - 30,
            center.x + radius + 30, center.y + radius + 15, center.z + radius + 30
        );
        
        // Gathers only living entities, VehicleEntity and StarDomeEntity instances that are alive,
        // are not the owner and pass the friendly check.
        List<Entity> entities = level().getEntities(this, searchArea, e -> 
            (e instanceof LivingEntity || e instanceof VehicleEntity || e instanceof StarDomeEntity) && e.isAlive() && e != this.getOwner() && CombatTargetingUtil.canProjectileDamage(this.getOwner(), e)
        );
        
        for (Entity entity : entities) {
            // Find the nearest point on the entity's AABB to the rocket center
            AABB entityBox = entity.getBoundingBox();
            // Clamping the centre into the box gives its nearest point, so a large entity with a
            // close edge is hit even when its centre is far. A centre inside the box gives
            // distance 0.
            double nearestX = Math.max(entityBox.minX, Math.min(center.x, entityBox.maxX));
            double nearestY = Math.max(entityBox.minY, Math.min(center.y, entityBox.maxY));
            double nearestZ = Math.max(entityBox.minZ, Math.min(center.z, entityBox.maxZ));
            Vec3 nearestPoint = new Vec3(nearestX, nearestY, nearestZ);
            
            double distance = center.distanceTo(nearestPoint);
            if (distance <= radius) {
                // Scale damage by distance
                float explosionDamage = (float)((1.0 - distance / radius) * (damage * 0.5f));
                // Damage falls linearly from half of damage at distance 0 to 0 at radius; with
                // damage 45 and radius 4, distance 2 gives 0.5 × 22.5 = 11.25. The directly struck
                // entity is not excluded, so it can take this on top of its direct-hit damage.
                entity.hurt(this.damageSources().explosion(this, this.getOwner()), explosionDamage);
                
                // Knockback
                if (entity instanceof LivingEntity) {
                    // Living entities are pushed 2.0 horizontally away from the blast centre, with
                    // a 0.4 lift.
                    Vec3 knockback = entity.position().subtract(center).normalize().scale(2.0);
                    entity.setDeltaMovement(entity.getDeltaMovement().add(knockback.x, 0.4, knockback.z));
                }
            }
        }
    }
    
    private void destroyBlocks(BlockPos center) {
        // Chance-based destruction within a sphere of explosionRadius
        for (int x = -explosionRadius; x <= explosionRadius; x++) {
            // Scans a cube of side 2 × explosionRadius + 1, which is 7 × 7 × 7 at radius 3, and
            // keeps only the offsets inside the sphere.
            for (int y = -explosionRadius; y <= explosionRadius; y++) {
                for (int z = -explosionRadius; z <= explosionRadius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    double distance = Math.sqrt(x * x + y * y + z * z);
                    
                    if (distance <= explosionRadius) {
                        BlockState state = level().getBlockState(pos);
                        
                        // Skip air and certain block types
                        if (!state.isAir() && !isIndestructibleBlock(state)) {
                            // A negative value marks an unbreakable block, which the next test
                            // skips.
                            float hardness = state.getDestroySpeed(level(), pos);
                            
                            // Skip unbreakable blocks (negative hardness)
                            if (hardness >= 0) {
                                // Closer to center = higher chance, harder blocks = lower chance
                                float distanceFactor = 1.0f - (float)(distance / (explosionRadius + 1));
                                // Example at radius 3: hardness 1.5 at distance 2 gives 0.5 × (1 /
                                // 1.15), a chance of about 0.43.
                                float hardnessFactor = 1.0f / (1.0f + hardness * 0.1f);
                                float destructionChance = distanceFactor * hardnessFactor;
                                
                                // Direct hit blocks always destroyed
                                if (distance < 1.0 && hardness < 30.0f) {
                                    // Integer offsets give a distance below 1 only at the centre
                                    // block, so it alone is certain to break, and only when its
                                    // hardness is under 30.
                                    destructionChance = 1.0f;
                                }
                                
                                if (random.nextFloat() < destructionChance) {
                                    // Destroy with drops, respecting claims/war protection
                                    UUID owner = CombatTargetingUtil.getCombatOwner(this.getOwner());
                                    if (level() instanceof ServerLevel serverLevel) {
                                        WarBlockPolicy.tryDestroy(owner, pos, serverLevel, true, this);
                                    } else {
                                        level().destroyBlock(pos, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Matches by block, so every state of the listed blocks counts. It runs before the hardness
     * test, so blocks that are otherwise breakable, such as obsidian, never break here.
     */
    private boolean isIndestructibleBlock(BlockState state) {
        // List of blocks that can NEVER be destroyed
        if (state.getBlock() == Blocks.OBSIDIAN) return true;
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
        // Other projectiles are never hit, so rockets pass through one another. Only living
        // entities, VehicleEntity and StarDomeEntity instances count as targets.
        if (entity == this.getOwner()) return false;
        if (!entity.isAlive()) return false;
        if (entity instanceof Projectile) return false;
        if (!(entity instanceof LivingEntity) && 
            !(entity instanceof VehicleEntity) &&
            !(entity instanceof StarDomeEntity)) return false;
        // Don't damage friendlies (teammates)
        if (!CombatTargetingUtil.canProjectileDamage(this.getOwner(), entity)) return false;
        return super.canHitEntity(entity);
    }
    
    public float getPrevYRot() { return prevYRot; }
    public float getPrevXRot() { return prevXRot; }
    
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // distance is squared, so this renders within 100 blocks.
        return distance < 100 * 100;
    }
    
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Keys are read unconditionally and pair with the three that addAdditionalSaveData always
        // writes. hasExploded and the previous rotations are not saved.
        damage = tag.getFloat("Damage");
        lifetime = tag.getInt("Lifetime");
        explosionRadius = tag.getInt("ExplosionRadius");
    }
    
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putInt("Lifetime", lifetime);
        tag.putInt("ExplosionRadius", explosionRadius);
    }
}
