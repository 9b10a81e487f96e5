/*
 * A projectile that homes on one entity by its id and explodes on contact. On the server, each
 * tick it re-aims straight at the target at a fixed speed, keeps the chunk it is in forced loaded,
 * and counts down its lifetime. Both sides then test for hits along the move vector and, on a
 * miss, inside nearby bounding boxes, before moving the entity by its own velocity. A hit runs one
 * damage branch, then the explosion and discard, and hasHit blocks a second hit. lastForcedChunk
 * is the single chunk it holds forced; it is released when the interceptor moves on and by
 * cleanupChunks on every removal path.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Interceptor Missile - speedy target-seeking dart
 * Launched from Star Dome to intercept Ghast Fireballs
 */
public class InterceptorEntity extends Projectile {
    private float damage = 100.0f;
    private int lifetime = 300; // 15 seconds
    /**
     * -1 means no target. Any other value is looked up with level().getEntity on each server tick.
     */
    private int targetMissileId = -1;
    /**
     * Set by the first onHitEntity or onHitBlock call, so a second hit in the same tick, from
     * either hit test, is ignored.
     */
    private boolean hasHit = false;
    /**
     * Yaw and pitch from before this tick's move, read back through getPrevYRot and getPrevXRot.
     */
    private float prevYRot = 0.0f;
    private float prevXRot = 0.0f;
    /**
     * The chunk this interceptor currently forces loaded, or null when it holds none.
     */
    private ChunkPos lastForcedChunk = null;

    public InterceptorEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    public InterceptorEntity(Level level) {
        super(ModEntities.INTERCEPTOR.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synched data needed
    }

    public void setTargetMissile(int entityId) {
        this.targetMissileId = entityId;
    }

    @Override
    public void tick() {
        super.tick();

        // Update lifetime
        lifetime--;
        // Runs on both sides. On the server the forced chunk is released before the discard; on
        // the client cleanupChunks returns at once.
        if (lifetime <= 0) {
            cleanupChunks();
            discard();
            return;
        }

        // Keep chunks loaded around interceptor
        if (!level().isClientSide() && tickCount % 10 == 0) {
            // This runs only every 10 ticks. At the default 8 blocks per tick the interceptor can
            // travel 80 blocks, five chunks, between updates.
            updateInterceptorChunkLoading();
        }

        // Target-seeking behavior
        if (!level().isClientSide() && targetMissileId != -1) {
            // When the target is missing or dead, the velocity from the last aim is kept, so it
            // flies on in a straight line.
            Entity targetEntity = level().getEntity(targetMissileId);
            if (targetEntity != null && targetEntity.isAlive()) {
                // Calculate direction to target
                Vec3 toTarget = targetEntity.position().subtract(position());
                Vec3 direction = toTarget.normalize();

                // High speed to catch up with Ghast Fireballs
                double speed = 8.0; // Very fast
                // If reading the config value throws, the speed stays 8.0.
                try {
                    speed = IVConfig.STAR_DOME_INTERCEPT_SPEED.get();
                } catch (Exception ignored) {
                }

                // Set velocity toward target
                setDeltaMovement(direction.scale(speed));

                // Update rotation to face target
                double horizontalDist = direction.horizontalDistance();
                // Yaw is atan2(x, z) and pitch is atan2(y, horizontal length); a direction of (1,
                // 0, 0) gives yaw 90 and pitch 0.
                setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
                setXRot((float) Math.toDegrees(Math.atan2(direction.y, horizontalDist)));
            }
        }

        // Check for collision
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // Projectile.onHit passes the result to onHitEntity or onHitBlock. canHitEntity limits
        // entity hits to Ghast fireballs, while blocks still stop the interceptor.
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            if (isRemoved()) {
                return;
            }
        }

        // Check for fast-moving projectile near/inside AABB
        if (hitResult.getType() == HitResult.Type.MISS) {
            // Second test for when the move-vector test misses. It uses the same filter, and its
            // result goes straight to onHitEntity.
            EntityHitResult insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                onHitEntity(insideHit);
                if (isRemoved()) {
                    return;
                }
            }
        }

        // Update position and rotation
        Vec3 velocity = getDeltaMovement();
        // Captured before setPos and the new rotation below, so the getters return last tick's
        // orientation.
        prevYRot = getYRot();
        prevXRot = getXRot();

        // Move
        double newX = getX() + velocity.x;
        double newY = getY() + velocity.y;
        double newZ = getZ() + velocity.z;

        setPos(newX, newY, newZ);

        // Update rotation based on velocity
        double horizontalDist = velocity.horizontalDistance();
        // Skips nearly vertical motion, where the horizontal length is close to zero and atan2
        // would give an unstable yaw; pitch is also left unchanged.
        if (horizontalDist > 0.001) {
            setYRot((float) Math.toDegrees(Math.atan2(velocity.x, velocity.z)));
            setXRot((float) Math.toDegrees(Math.atan2(velocity.y, horizontalDist)));
        }

        // Trail particles
        spawnTrailParticle();
    }

    /**
     * Client only. Smoke is placed 5% of a tick's travel behind the body, 0.4 blocks at speed 8,
     * and drifts backward. On about 30% of ticks a flame is added 3% behind.
     */
    private void spawnTrailParticle() {
        if (!level().isClientSide()) {
            return;
        }

        Vec3 pos = position();
        Vec3 vel = getDeltaMovement();

        // Exhaust trail
        level().addParticle(ParticleTypes.SMOKE,
                pos.x - vel.x * 0.05 + random.nextGaussian() * 0.02,
                pos.y - vel.y * 0.05 + random.nextGaussian() * 0.02,
                pos.z - vel.z * 0.05 + random.nextGaussian() * 0.02,
                -vel.x * 0.01,
                -vel.y * 0.01,
                -vel.z * 0.01);

        // Small flame
        if (random.nextFloat() < 0.3f) {
            level().addParticle(ParticleTypes.FLAME,
                    pos.x - vel.x * 0.03,
                    pos.y - vel.y * 0.03,
                    pos.z - vel.z * 0.03,
                    0, 0, 0);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (hasHit) {
            return;
        }
        hasHit = true;

        // The branches are exclusive, so an entity matching an earlier type takes only that
        // branch's damage.
        Entity target = result.getEntity();

        // Hit Ghast Fireball - intercept!
        if (target instanceof GhastFireballEntity missile) {
            missile.intercepted();
        }
        // Hit vehicle - explosion!
        else if (target instanceof VehicleEntity vehicle) {
            // Explosion damage is credited to this interceptor and its owner.
            vehicle.hurt(damageSources().explosion(this, getOwner()), 40.0f);
        }
        // Hit Star Dome
        else if (target instanceof StarDomeEntity starDome) {
            starDome.hurt(damageSources().explosion(this, getOwner()), 40.0f);
        }
        // Hit entity - direct hit damage
        else if (target instanceof LivingEntity living) {
            living.hurt(damageSources().explosion(this, getOwner()), 30.0f);
        }

        // Interceptor explodes on impact
        createInterceptExplosion();

        // Released before discard. remove also calls cleanupChunks, and that second call finds the
        // field already null.
        cleanupChunks();
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasHit) {
            return;
        }
        hasHit = true;

        // Explosion on impact
        createInterceptExplosion();

        cleanupChunks();
        discard();
    }

    /**
     * Server only. It makes a power 4 explosion with ExplosionInteraction.NONE, so no blocks are
     * broken, and plays a loud, low-pitched blast. It then sends bursts of emitter, smoke, plume
     * and flame particles scattered by Gaussian offsets of several blocks.
     */
    private void createInterceptExplosion() {
        if (level().isClientSide()) {
            return;
        }

        Vec3 pos = position();

        // Medium explosion
        level().explode(this, pos.x, pos.y, pos.z, 4.0f, Level.ExplosionInteraction.NONE);

        // Visual effects
        level().playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 6.0f, 0.5f);

        if (level() instanceof ServerLevel serverLevel) {
            // === MAIN BURST ===
            for (int i = 0; i < 3; i++) {
                serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, pos.x + random.nextGaussian() * 2, pos.y + random.nextGaussian() * 2, pos.z + random.nextGaussian() * 2, 1, 0, 0, 0, 0);
            }

            // === HUGE SMOKE CLOUDS ===
            for (int i = 0; i < 80; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x + random.nextGaussian() * 8, pos.y + random.nextGaussian() * 6, pos.z + random.nextGaussian() * 8, 2, 1.0, 1.0, 1.0, 0.06);
            }

            // === TALL SMOKE PLUME ===
            for (int i = 0; i < 40; i++) {
                serverLevel.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, pos.x + random.nextGaussian() * 3, pos.y + random.nextGaussian() * 4, pos.z + random.nextGaussian() * 3, 2, 0.5, 3.0, 0.5, 0.04);
            }

            // === FIRE ===
            for (int i = 0; i < 30; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME, pos.x + random.nextGaussian() * 5, pos.y + random.nextGaussian() * 4, pos.z + random.nextGaussian() * 5, 2, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    /**
     * Replaces the base check entirely: only GhastFireballEntity passes, so neither the owner nor
     * any other entity stops the interceptor.
     */
    @Override
    protected boolean canHitEntity(Entity entity) {
        // Hit Ghast Fireballs specifically
        if (entity instanceof GhastFireballEntity) {
            return true;
        }
        return false;
    }

    /**
     * The argument is a squared distance, so 1,000,000 keeps the interceptor rendered out to 1000
     * blocks.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 1000000.0;
    }

    public float getPrevYRot() {
        return prevYRot;
    }

    public float getPrevXRot() {
        return prevXRot;
    }

    /**
     * Moving into a new chunk unforces the old one before forcing the new one; staying in the same
     * chunk changes nothing. For example, going from chunk (3, 5) to (4, 5) unforces (3, 5) and
     * forces (4, 5).
     */
    private void updateInterceptorChunkLoading() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        ChunkPos currentChunk = new ChunkPos(BlockPos.containing(position()));

        if (lastForcedChunk != null && !lastForcedChunk.equals(currentChunk)) {
            serverLevel.setChunkForced(lastForcedChunk.x, lastForcedChunk.z, false);
        }

        if (!currentChunk.equals(lastForcedChunk)) {
            serverLevel.setChunkForced(currentChunk.x, currentChunk.z, true);
            lastForcedChunk = currentChunk;
        }
    }

    /**
     * Clears the field after unforcing, so repeated calls from a hit, the lifetime end and remove
     * unforce the chunk only once.
     */
    private void cleanupChunks() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (lastForcedChunk != null) {
            serverLevel.setChunkForced(lastForcedChunk.x, lastForcedChunk.z, false);
            lastForcedChunk = null;
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Runs for every removal reason, including ones that do not pass through the hit or
        // lifetime paths.
        cleanupChunks();
        super.remove(reason);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The keys must match those written by addAdditionalSaveData; CompoundTag returns 0 for a
        // missing key.
        super.readAdditionalSaveData(tag);
        damage = tag.getFloat("Damage");
        lifetime = tag.getInt("Lifetime");
        targetMissileId = tag.getInt("TargetMissileId");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putInt("Lifetime", lifetime);
        tag.putInt("TargetMissileId", targetMissileId);
    }
}
