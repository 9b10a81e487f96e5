/*
 * Simulates a mortar round that flies on a gravity arc and, on impact, damages entities and carves
 * a crater. On the server, a static counter shared by all instances goes up when a round is
 * constructed and down once when it is removed. Each tick, the round counts down its lifetime and
 * ray-traces along its motion, falling back to an overlap check if that misses. It then moves by
 * its current velocity, adds gravity for the next step and points its rotation along the new
 * velocity. An entity or block hit calls createExplosion, which on the server plays sound, sends
 * particles, applies distance-scaled damage and breaks blocks through WarBlockPolicy.
 * intercepted() is a separate mid-air detonation with effects only, and hasExploded makes any
 * detonation run at most once.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mortar round with a parabolic trajectory.
 * Large explosion radius with linear damage falloff and a cratering block pattern.
 */
public class MortarGrenadeEntity extends Projectile {
    // Tracks all active mortar rounds server-wide
    private static final java.util.concurrent.atomic.AtomicInteger activeCount = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Only server-side instances set this, so client copies never change the counter, and clearing
     * it on removal keeps each round from decrementing more than once.
     */
    private boolean countedAsActive = false;
    /**
     * The counter is static, so this total covers every server-side round in every level, not just
     * those in one world.
     */
    public static int getActiveCount() { return activeCount.get(); }

    /**
     * A direct hit deals this full value, while splash damage uses 60% of it scaled down by
     * distance.
     */
    private float damage = 50.0F;
    /**
     * Decremented once per tick before hit detection and saved to NBT, so a reloaded round keeps
     * its remaining flight time.
     */
    private int lifetime = 400;   // 20 s
    /**
     * Checked and set by both createExplosion and intercepted, so whichever runs first blocks the
     * other and any repeat.
     */
    private boolean hasExploded = false;
    private boolean intercepted = false; // Set when the round was shot down in mid-air
    /**
     * Horizontal half-width, in blocks, of the crater scan; entity damage uses its own 8-block
     * radius in damageNearbyEntities.
     */
    private static final int EXPLOSION_RADIUS = 7;
    private static final int CRATER_DEPTH_STONE = 3;
    private static final int CRATER_DEPTH_DIRT = 5;
    /**
     * Hardness at or above this value picks the shallow stone depth of 3, and anything softer
     * picks the dirt depth of 5; a block with hardness exactly 1.5 counts as stone.
     */
    private static final float STONE_HARDNESS_THRESHOLD = 1.5F;

    // Client-side rendering interpolation
    private float prevYRot = 0f;
    /**
     * Holds the rotation from before the latest tick's update and is exposed through the getters
     * below.
     */
    private float prevXRot = 0f;

    public MortarGrenadeEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
        // Counted only on the server, since the client builds its own copy of the same entity.
        if (!level.isClientSide()) {
            activeCount.incrementAndGet();
            countedAsActive = true;
        }
    }

    public MortarGrenadeEntity(Level level, double x, double y, double z) {
        super(ModEntities.MORTAR_GRENADE.get(), level);
        this.setPos(x, y, z);
        if (!level.isClientSide()) {
            activeCount.incrementAndGet();
            countedAsActive = true;
        }
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (countedAsActive) {
            activeCount.decrementAndGet();
            countedAsActive = false;
        }
        super.remove(reason);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    public void setDamage(float damage) { this.damage = damage; }
    public float getDamage() { return this.damage; }

    /** Fires the round along yaw/pitch in degrees (positive pitch = up) at the given speed. */
    public void launchFromMortar(float yaw, float pitch, float velocity) {
        // Converts yaw and pitch to a unit direction: yaw 0 and pitch 45 give dx 0, dy about 0.707
        // and dz about -0.707, so yaw 0 heads toward negative Z, and the vector is then scaled by
        // velocity.
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double cosP = Math.cos(pitchRad);
        double dx = Math.sin(yawRad) * cosP;
        double dy = Math.sin(pitchRad);
        double dz = -Math.cos(yawRad) * cosP;
        this.setDeltaMovement(dx * velocity, dy * velocity, dz * velocity);
        // Copying the new angles into the previous-rotation fields means interpolation on the
        // first frame starts from the launch angle rather than from zero.
        this.setYRot(yaw + 180);
        this.setXRot(-pitch);
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
        this.prevYRot = this.getYRot();
        this.prevXRot = this.getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        
        // The lifetime check comes before hit detection, so a round reaching zero is discarded
        // without exploding.
        lifetime--;
        if (lifetime <= 0) {
            this.discard();
            return;
        }

        // 1. Ray-trace for hits along movement vector
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // onHit dispatches to onHitEntity or onHitBlock; both can discard this entity, and then
        // the tick must stop before moving it.
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            if (this.isRemoved()) return;
        }

        // 2. Fallback: check for entities overlapping the projectile's bounding box
        if (hitResult.getType() == HitResult.Type.MISS) {
            EntityHitResult insideHit = com.fenravan.iv.world.entity.ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                this.onHitEntity(insideHit);
                if (this.isRemoved()) return;
            }
        }

        // 3. Position Update & gravity
        Vec3 velocity = this.getDeltaMovement();
        
        // Update previous rotations for interpolation
        this.prevYRot = this.getYRot();
        this.prevXRot = this.getXRot();

        // The position advances with the velocity from before gravity, so gravity only affects the
        // next tick's step: a vertical speed of 1.0 moves up 1.0 and then becomes 0.92.
        double newX = this.getX() + velocity.x;
        double newY = this.getY() + velocity.y;
        double newZ = this.getZ() + velocity.z;
        // No drag is applied, so horizontal speed stays constant for the whole flight.
        velocity = velocity.add(0, -0.08, 0);
        this.setDeltaMovement(velocity);
        this.setPos(newX, newY, newZ);
        
        double horizontalDist = velocity.horizontalDistance();
        // Yaw comes from atan2(x, z) and pitch from the vertical speed against horizontal speed,
        // so a velocity of (0, -1, 1) gives a pitch of -45 degrees.
        this.setYRot((float)Math.toDegrees(Math.atan2(velocity.x, velocity.z)));
        this.setXRot((float)Math.toDegrees(Math.atan2(velocity.y, horizontalDist)));

        spawnTrailParticles();

        // Only on the client, only while falling faster than 0.5 per tick, and only every fifth
        // tick; pitch drops with fall speed, so a vertical speed of -1.0 gives 1.2.
        if (velocity.y < -0.5 && this.level().isClientSide) {
             if (this.tickCount % 5 == 0) {
                 this.level().playLocalSound(this.getX(), this.getY(), this.getZ(),
                     SoundEvents.BLAZE_SHOOT, SoundSource.NEUTRAL, 0.3F, 1.5f + (float)(velocity.y * 0.3), false);
             }
        }
    }

    private void spawnTrailParticles() {
        // Particles added here are only visible locally, so the server skips this; the lava
        // particle sits 0.2 of a tick's travel behind the round, and a flame appears on about 15%
        // of ticks.
        if (!this.level().isClientSide()) return;
        Vec3 pos = this.position();
        Vec3 vel = this.getDeltaMovement();
        this.level().addParticle(ParticleTypes.LAVA,
                pos.x - vel.x * 0.2 + this.random.nextGaussian() * 0.03,
                pos.y - vel.y * 0.2 + this.random.nextGaussian() * 0.03,
                pos.z - vel.z * 0.2 + this.random.nextGaussian() * 0.03,
                0, 0, 0);
        if (this.random.nextFloat() < 0.15f) {
            this.level().addParticle(ParticleTypes.FLAME,
                    pos.x - vel.x * 0.15, pos.y - vel.y * 0.15, pos.z - vel.z * 0.15,
                    0, 0, 0);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        // Re-check hittability: friendly entities must not be hit (vehicle BB, turret, gunner, etc.)
        if (!com.fenravan.iv.util.CombatTargetingUtil.canProjectileDamage(this.getOwner(), target)) {
            this.discard();
            return;
        }
        // Living targets get damage plus a push of 2 along the flight direction and 0.5 upward,
        // while vehicles and star domes take damage only; if the target is still within 8 blocks
        // and passes the filter, the following explosion can hurt it again.
        if (target instanceof LivingEntity livingTarget) {
            livingTarget.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
            Vec3 knockback = this.getDeltaMovement().normalize().scale(2.0);
            livingTarget.setDeltaMovement(livingTarget.getDeltaMovement().add(knockback.x, 0.5, knockback.z));
        } else if (target instanceof com.fenravan.iv.world.entity.vehicle.VehicleEntity vehicle) {
            vehicle.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        } else if (target instanceof com.fenravan.iv.world.entity.StarDomeEntity starDome) {
            starDome.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        }
        createExplosion();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        createExplosion();
    }

    private void createExplosion() {
        // Set before any other work so that a second hit in the same tick cannot detonate twice.
        if (hasExploded) return;
        hasExploded = true;
        // Clients only drop their copy; sound, particles, damage and block breaking all come from
        // the server.
        if (this.level().isClientSide) {
            this.discard();
            return;
        }

        Vec3 pos = this.position();
        // BlockPos.containing floors each coordinate, so the crater is centred on the block
        // holding the round.
        net.minecraft.core.BlockPos impactPos = net.minecraft.core.BlockPos.containing(pos);

        // A null player sends the sound to every nearby listener, including the owner.
        this.level().playSound(null, impactPos.getX(), impactPos.getY(), impactPos.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 5.0F, 0.35f);

        if (this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // A few large explosion bursts around the impact point
            for (int i = 0; i < 3; i++) {
                serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                        pos.x + this.random.nextGaussian() * 1.5,
                        pos.y + this.random.nextDouble() * 1.0,
                        pos.z + this.random.nextGaussian() * 1.5,
                        1, 0, 0, 0, 0);
            }
            // Dissipating smoke
            for (int i = 0; i < 80; i++) {
                serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        pos.x + this.random.nextGaussian() * 5.0,
                        pos.y + Math.abs(this.random.nextGaussian() * 4.0),
                        pos.z + this.random.nextGaussian() * 5.0,
                        2, 1, 1, 1, 0.05);
            }
            // Flames
            for (int i = 0; i < 40; i++) {
                serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        pos.x + this.random.nextGaussian() * 3.0,
                        pos.y + Math.abs(this.random.nextGaussian() * 2.0),
                        pos.z + this.random.nextGaussian() * 3.0,
                        2, 0.5, 0.5, 0.5, 0.08);
            }
            // Lava sparks
            for (int i = 0; i < 20; i++) {
                serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                        pos.x + this.random.nextGaussian() * 2.0,
                        pos.y + this.random.nextDouble() * 5.0,
                        pos.z + this.random.nextGaussian() * 2.0,
                        2, 0.5, 2.0, 0.5, 0.04);
            }

            // Entities are damaged before blocks break, so the crater does not change who is
            // inside the blast first.
            damageNearbyEntities(pos);
            destroyBlocks(impactPos);
        }

        this.discard();
    }
    
    /**
     * Detonates the round in mid-air without damaging entities or blocks, e.g. when shot down.
     */
    public void intercepted() {
        // Setting hasExploded here also stops createExplosion from running later for an
        // intercepted round.
        if (hasExploded || intercepted) return;
        intercepted = true;
        hasExploded = true;
        
        if (this.level().isClientSide) {
            this.discard();
            return;
        }
        
        Vec3 pos = this.position();
        this.level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 3.0F, 1.2f);
        
        if (this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // Classic explosion particle (large starburst)
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                    pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
            // Dissipating smoke cloud
            for (int i = 0; i < 20; i++) {
                double ox = this.random.nextGaussian() * 1.5;
                double oy = this.random.nextGaussian() * 1.5;
                double oz = this.random.nextGaussian() * 1.5;
                serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        pos.x + ox, pos.y + oy, pos.z + oz,
                        1, 0, 0.05, 0, 0.02);
            }
            // Flames
            for (int i = 0; i < 10; i++) {
                serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        pos.x + this.random.nextGaussian() * 0.5,
                        pos.y + this.random.nextGaussian() * 0.5,
                        pos.z + this.random.nextGaussian() * 0.5,
                        1, 0, 0, 0, 0.05);
            }
        }
        
        this.discard();
    }
    
    public boolean isIntercepted() {
        return intercepted;
    }

    private void damageNearbyEntities(Vec3 center) {
        // The bounding box inflated by 8 selects a cube, and the distance check below trims it to
        // a sphere measured from each entity's position.
        double radius = 8.0; // Damage radius extends beyond block radius
        List<Entity> entities = this.level().getEntities(this, this.getBoundingBox().inflate(radius),
                e -> (e instanceof LivingEntity || e instanceof com.fenravan.iv.world.entity.vehicle.VehicleEntity || e instanceof com.fenravan.iv.world.entity.StarDomeEntity) && e.isAlive() && com.fenravan.iv.util.CombatTargetingUtil.canProjectileDamage(this.getOwner(), e));
        for (Entity entity : entities) {
            double distance = entity.position().distanceTo(center);
            if (distance <= radius) {
                // Linear falloff from center
                float explosionDamage = (float) ((1.0 - distance / radius) * (damage * 0.6F));
                entity.hurt(this.damageSources().explosion(this, this.getOwner()), explosionDamage);
                // The push points away from the blast centre, and only its horizontal part is
                // kept, with a fixed 0.5 added upward.
                Vec3 knockback = entity.position().subtract(center).normalize().scale(2.0);
                entity.setDeltaMovement(entity.getDeltaMovement().add(knockback.x, 0.5, knockback.z));
            }
        }
    }

    /**
     * Destroys blocks in a large radius with a crater pattern.
     * Soft blocks (dirt, sand, gravel) form deeper craters than stone.
     */
    private void destroyBlocks(net.minecraft.core.BlockPos center) {
        int radius = EXPLOSION_RADIUS;
        
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // The x and z offsets form a disc of radius 7; corner columns beyond that distance
                // are skipped.
                double horizontalDist = Math.sqrt(x * x + z * z);

                // Skip if outside crater radius
                if (horizontalDist > radius) continue;

                // Crater gets shallower towards the edge
                double depthFactor = 1.0 - (horizontalDist / (radius + 1));

                // Scans from 2 blocks above the impact block down to 5 below, and only blocks
                // below the centre count toward depth.
                for (int y = 2; y >= -5; y--) {
                    net.minecraft.core.BlockPos pos = center.offset(x, y, z);
                    net.minecraft.world.level.block.state.BlockState state = this.level().getBlockState(pos);
                    
                    if (state.isAir()) continue;
                    if (isIndestructibleBlock(state)) continue;

                    float hardness = state.getDestroySpeed(this.level(), pos);
                    if (hardness < 0) continue; // Unbreakable

                    // Infer block type from hardness for depth calculation
                    // Higher hardness = shallower penetration (stone, deepslate, etc.)
                    // Lower hardness = deeper penetration (dirt, sand, gravel, etc.)
                    int depth = center.getY() - pos.getY();
                    // Blocks at or above the impact height get depth 0, so they always pass the
                    // depth-limit check.
                    if (depth < 0) depth = 0;
                    
                    int maxDepthForBlock;
                    if (hardness >= STONE_HARDNESS_THRESHOLD) {
                        maxDepthForBlock = CRATER_DEPTH_STONE; // Harder blocks = shallower crater
                    } else {
                        maxDepthForBlock = CRATER_DEPTH_DIRT; // Softer blocks = deeper crater
                    }

                    // Apply crater shape
                    int effectiveMaxDepth = (int) Math.ceil(maxDepthForBlock * depthFactor);
                    if (depth > effectiveMaxDepth) continue;

                    // Destruction probability drops with distance, depth and hardness
                    float distanceFactor = (float) (1.0 - horizontalDist / (radius + 2));
                    float depthPenalty = (float) depth / (maxDepthForBlock + 1);
                    float hardnessPenalty = hardness / 10.0f;
                    
                    // For dirt with hardness 0.5 at a distance of 4 and depth 2: 0.556 * (1 - 2/6)
                    // * 0.95 is about 0.35; a hardness of 10 or more gives zero or less, so such a
                    // block never breaks unless the close-range rule applies.
                    float destructionChance = distanceFactor * (1.0f - depthPenalty) * (1.0f - hardnessPenalty);
                    
                    // Always destroy at very close range
                    if (horizontalDist < 2 && depth <= 1) {
                        destructionChance = 1.0f;
                    }
                    
                    // Blocks above the impact point have a higher chance
                    if (y > 0) {
                        // Capped at 1 so the boosted chance stays a valid probability.
                        destructionChance = Math.min(1.0f, destructionChance * 1.5f);
                    }
                    
                    if (this.random.nextFloat() < destructionChance) {
                        // About 15% of destroyed blocks drop items; whether a block is actually
                        // removed is decided by WarBlockPolicy, using the owner's combat owner.
                        boolean dropItems = this.random.nextFloat() < 0.15f;
                        if (this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                            com.fenravan.iv.world.damage.WarBlockPolicy.tryDestroy(
                                    com.fenravan.iv.util.CombatTargetingUtil.getCombatOwner(this.getOwner()), pos, serverLevel, dropItems, this);
                        }
                    }
                }
            }
        }
    }

    private boolean isIndestructibleBlock(net.minecraft.world.level.block.state.BlockState state) {
        // Blocks are compared by identity against a fixed set, and the check runs before hardness,
        // so these are skipped whatever hardness they report.
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.OBSIDIAN) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.CRYING_OBSIDIAN) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.BEDROCK) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.END_PORTAL_FRAME) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.END_PORTAL) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.END_GATEWAY) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.REINFORCED_DEEPSLATE) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.ANCIENT_DEBRIS) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.RESPAWN_ANCHOR) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.BARRIER) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.STRUCTURE_BLOCK) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.JIGSAW) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.COMMAND_BLOCK) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.CHAIN_COMMAND_BLOCK) return true;
        if (state.getBlock() == net.minecraft.world.level.block.Blocks.REPEATING_COMMAND_BLOCK) return true;
        return false;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only living entities, vehicles and star domes that the owner may damage can be hit.
        if (entity == this.getOwner()) return false;
        // Rules out the owner, dead entities, other projectiles and any entity that is not living,
        // a vehicle or a star dome, and applies the same friendliness check used on impact, before
        // the base projectile rules run.
        if (!entity.isAlive()) return false;
        if (entity instanceof Projectile) return false;
        if (!(entity instanceof LivingEntity) && !(entity instanceof com.fenravan.iv.world.entity.vehicle.VehicleEntity)
                && !(entity instanceof com.fenravan.iv.world.entity.StarDomeEntity)) return false;
        if (!com.fenravan.iv.util.CombatTargetingUtil.canProjectileDamage(this.getOwner(), entity)) return false;
        return super.canHitEntity(entity);
    }

    // Getter for interpolation
    public float getPrevYRot() { return this.prevYRot; }
    public float getPrevXRot() { return this.prevXRot; }
    
    @Override
    public boolean shouldRenderAtSqrDistance(double pDistance) {
        // 16384 is 128 squared, because the argument is a squared distance.
        return pDistance < 16384.0; // 128 blocks
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // CompoundTag getters return 0 or false for missing keys, so a tag without Lifetime loads
        // a round that is discarded on its next tick.
        this.damage = tag.getFloat("Damage");
        this.lifetime = tag.getInt("Lifetime");
        this.intercepted = tag.getBoolean("Intercepted");
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // These key names must match the ones read in readAdditionalSaveData, or saved rounds
        // reload with zeroed values.
        tag.putFloat("Damage", this.damage);
        tag.putInt("Lifetime", this.lifetime);
        tag.putBoolean("Intercepted", this.intercepted);
    }
}
