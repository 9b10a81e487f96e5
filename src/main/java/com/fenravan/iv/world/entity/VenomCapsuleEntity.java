/*
 * A homing explosive projectile: on the server it steers toward a live entity chosen by id or,
 * failing that, a fixed block position, and each tick it moves itself by its velocity. For its
 * first 30 ticks with a target it aims mostly upward with a slight lean toward the target, and
 * after that it aims straight at the target. Each tick it turns only 12% of the way toward the
 * desired direction and holds a speed of 2 blocks per tick. Before moving it raycasts along its
 * velocity; a hit sets off one TNT-style explosion with sounds and particles and then removes it.
 * While alive on the server it keeps its current chunk force-loaded, refreshing every 10 ticks and
 * releasing the chunk through cleanupChunks and remove().
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class VenomCapsuleEntity extends Projectile {
    private float damage = 80.0f;
    /**
     * Explosion power passed to Level.explode, and also the spread scale for the blast particles.
     */
    private int explosionRadius = 4;
    /**
     * Ticks before the capsule removes itself: 400 ticks is 20 seconds at 20 ticks per second.
     */
    private int lifetime = 400;
    /**
     * Set by the first hit, so a second hit reported in the same tick, from either the raycast or
     * the inside check, does nothing.
     */
    private boolean hasHit = false;

    // Track previous rotation
    private float prevYRot = 0;
    private float prevXRot = 0;

    // Homing target: entity first, fixed position as fallback.
    private int targetEntityId = -1;
    /**
     * A targetEntityId of -1 means no entity target. The target coordinates count only while
     * hasTargetPos is true.
     */
    private boolean hasTargetPos = false;
    private double targetX;
    private double targetY;
    private double targetZ;

    // Missile behavior constants — fast climb then homing dive
    private static final float MISSILE_SPEED = 2.0f;
    // Homing strength when steering toward the locked target
    private static final float TURN_RATE = 0.12f;
    // Initial ticks where capsule climbs high before diving
    private int climbPhase = 30;
    
    // Chunk loading for homing missiles
    private ChunkPos lastForcedChunk = null;

    public VenomCapsuleEntity(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
    }

    /**
     * Convenience constructor using the registered capsule type. Velocity starts at zero.
     */
    public VenomCapsuleEntity(Level level) {
        super(ModEntities.VENOM_CAPSULE.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced data needed
    }

    /** Set the target entity for homing. */
    public void setTargetEntityId(int entityId) {
        this.targetEntityId = entityId;
    }

    /**
     * Set a fixed homing target position, used when no live target entity is available.
     */
    public void setTargetPosition(double x, double y, double z) {
        // tick and the save code check the flag, not the coordinates, so setting the flag is what
        // makes the position count as a fallback.
        this.hasTargetPos = true;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }

    @Override
    public void tick() {
        super.tick();

        lifetime--;
        // Releases the forced chunk before discarding. cleanupChunks nulls the field, so when
        // discard reaches remove() the second call does nothing.
        if (lifetime <= 0) {
            cleanupChunks();
            discard();
            return;
        }

        // Store previous rotation
        prevYRot = this.getYRot();
        prevXRot = this.getXRot();

        // Update chunk loading every 10 ticks
        if (!level().isClientSide() && (this.tickCount % 10 == 0)) {
            // Runs on every tenth tickCount, so a move into a new chunk is picked up within 10
            // ticks.
            updateChunkLoading();
        }

        // Homing: find target and steer toward it
        if (!level().isClientSide()) {
            Vec3 targetPos = null;
            // A live entity target wins. If that entity is missing or dead, or the id is -1, the
            // fixed position is used. With neither, the velocity is left unchanged.
            if (targetEntityId != -1) {
                Entity target = level().getEntity(targetEntityId);
                if (target != null && target.isAlive()) {
                    targetPos = target.position().add(0, target.getBbHeight() / 2.0f, 0);
                }
            }
            if (targetPos == null && hasTargetPos) {
                // The stored coordinates are offset by 0.5 on each axis to aim at the block
                // centre.
                targetPos = new Vec3(targetX + 0.5, targetY + 0.5, targetZ + 0.5);
            }

            if (targetPos != null) {
                Vec3 currentVel = this.getDeltaMovement();
                Vec3 currentDir = currentVel.normalize();

                // During initial climb phase, aim high then dive
                Vec3 toTarget;
                // climbPhase counts down only on ticks that have a target, so ticks without one do
                // not use up the climb.
                if (climbPhase > 0) {
                    climbPhase--;
                    // Climb high with slight horizontal momentum toward target
                    Vec3 horizontal = new Vec3(
                            targetPos.x - this.getX(), 0, targetPos.z - this.getZ()
                    ).normalize();
                    // The desired direction is (0.3h, 0.7, 0.3h) normalized, where h is a unit
                    // horizontal vector; that is about 67° above horizontal. If the target is
                    // straight above or below, h normalizes to zero and the aim becomes straight
                    // up.
                    toTarget = new Vec3(
                            horizontal.x * 0.3, 0.7, horizontal.z * 0.3
                    ).normalize();
                } else {
                    // Direct lock after climb
                    toTarget = targetPos.subtract(this.position()).normalize();
                }

                // Smoothly interpolate missile direction toward target (strong homing)
                double newDx = currentDir.x + (toTarget.x - currentDir.x) * TURN_RATE;
                // Each component moves 12% of the gap: a y of 0 heading toward a desired y of 1
                // becomes 0.12 before renormalizing, so sharp turns take many ticks.
                double newDy = currentDir.y + (toTarget.y - currentDir.y) * TURN_RATE;
                double newDz = currentDir.z + (toTarget.z - currentDir.z) * TURN_RATE;
                // Blending two unit vectors gives a shorter vector, so normalizing restores unit
                // length before it is scaled to speed 2.
                Vec3 newDir = new Vec3(newDx, newDy, newDz).normalize();

                // Maintain missile speed
                this.setDeltaMovement(newDir.scale(MISSILE_SPEED));
            }
        }

        // Let the projectile system raycast exactly across this tick's movement before the
        // entity advances.
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // The raycast uses the velocity just set, which is the same step setPos takes below. onHit
        // sends the result on to onHitBlock or onHitEntity.
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            // Returning after removal skips movement and particles for a capsule that is already
            // discarded.
            if (this.isRemoved()) return;
        }
        // Only a raycast miss leads to the second ProjectileHitHelper check, and an entity result
        // from it is handled as a direct entity hit.
        if (hitResult.getType() == HitResult.Type.MISS) {
            EntityHitResult insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                this.onHitEntity(insideHit);
                if (this.isRemoved()) return;
            }
        }

        // Manually advance position
        Vec3 vel = this.getDeltaMovement();
        // The position is set directly rather than through move(), so there is no block collision
        // response here; only the raycast above detects blocks.
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);

        // Update rotation to face direction of travel
        double hDist = vel.horizontalDistance();
        // Below a horizontal speed of 0.001, yaw and pitch keep their previous values rather than
        // taking an arbitrary yaw from atan2.
        if (hDist > 0.001) {
            // Yaw is atan2(x, z) in degrees, so velocity (1, 0, 1) gives 45°. Pitch uses vertical
            // over horizontal speed, so (1, 1, 0) gives 45° upward.
            this.setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            this.setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }

        // Client-side particles - contained acid vapor trail
        if (level().isClientSide()) {
            // The trail starts a quarter of a tick's travel behind the capsule, which is 0.5
            // blocks at speed 2.
            Vec3 pos = this.position();
            
            // Trail origin behind the capsule
            double fx = pos.x - vel.x * 0.25;
            double fy = pos.y - vel.y * 0.25;
            double fz = pos.z - vel.z * 0.25;
            
            // Dark smoke for acid residue
            level().addParticle(ParticleTypes.LARGE_SMOKE,
                fx + (random.nextGaussian() * 0.05),
                fy + (random.nextGaussian() * 0.05),
                fz + (random.nextGaussian() * 0.05),
                -vel.x * 0.02, -vel.y * 0.02 + 0.01, -vel.z * 0.02);
            
            // Wispy smoke trail for acid vapor
            level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                fx + (random.nextGaussian() * 0.04),
                fy + (random.nextGaussian() * 0.04),
                fz + (random.nextGaussian() * 0.04),
                0, 0.015, 0);
            
            // Core flame
            level().addParticle(ParticleTypes.FLAME,
                pos.x - vel.x * 0.05, pos.y - vel.y * 0.05, pos.z - vel.z * 0.05, 0, 0, 0);
            
            // Bright fire
            level().addParticle(ParticleTypes.SMALL_FLAME,
                pos.x - vel.x * 0.1, pos.y - vel.y * 0.1, pos.z - vel.z * 0.1, 0, 0, 0);
            
            // Occasional lava for venom
            if (random.nextInt(3) == 0) {
                // On average one tick in three adds a lava particle.
                level().addParticle(ParticleTypes.LAVA,
                    pos.x - vel.x * 0.08, pos.y - vel.y * 0.08, pos.z - vel.z * 0.08, 0, 0, 0);
            }
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (hasHit) return; // Guard against double-hit in same tick
        hasHit = true;
        // The explosion runs before discard, while the position and level are still valid.
        createExplosion();
        cleanupChunks();
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasHit) return; // Guard against double-hit in same tick
        hasHit = true;
        createExplosion();
        cleanupChunks();
        this.discard();
    }

    private void createExplosion() {
        // Only the server creates the blast. Clients get its effects from explode and
        // sendParticles.
        if (level().isClientSide()) return;

        Vec3 pos = this.position();

        // Explosion with block breaking
        level().explode(this, pos.x, pos.y, pos.z, explosionRadius, Level.ExplosionInteraction.TNT);

        // Loud explosion sound
        level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 8.0f, 0.4f);
        // Two overlapping explosion sounds at different volumes and pitches. The null player means
        // no player is left out of the broadcast.
        level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 6.0f, 0.7f);

        // The pattern match supplies the ServerLevel needed for sendParticles, which sends
        // particles to nearby clients.
        if (level() instanceof ServerLevel serverLevel) {
            // Solid smoke/fire cloud + a brief flash so the blast reads clearly.
            serverLevel.sendParticles(ParticleTypes.FLASH, pos.x, pos.y, pos.z, 2, 0, 0, 0, 0);
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
            serverLevel.sendParticles(ParticleTypes.LAVA, pos.x, pos.y, pos.z, 24, 1.6, 1.0, 1.6, 0.25);
            // 30 smoke bursts of 3 particles each. With radius 4, their centres scatter with a
            // standard deviation of 4 horizontally and 3 vertically.
            for (int i = 0; i < 30; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                    pos.x + random.nextGaussian() * explosionRadius,
                    pos.y + random.nextGaussian() * (explosionRadius * 0.75),
                    pos.z + random.nextGaussian() * explosionRadius,
                    3, 0.4, 0.6, 0.4, 0.05);
            }

            // 15 flame bursts of 2 particles each. With radius 4, the scatter is tighter: 3
            // horizontally and 2 vertically.
            for (int i = 0; i < 15; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME,
                    pos.x + random.nextGaussian() * (explosionRadius * 0.75),
                    pos.y + random.nextGaussian() * (explosionRadius * 0.5),
                    pos.z + random.nextGaussian() * (explosionRadius * 0.75),
                    2, 0.3, 0.3, 0.3, 0.08);
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Excludes the owner, so the capsule cannot detonate on whoever fired it.
        return entity != getOwner() && super.canHitEntity(entity);
    }

    // Chunk management for homing missiles
    private void updateChunkLoading() {
        if (this.level() instanceof ServerLevel serverLevel) {
            // The chunk is taken from the block that contains the current position.
            ChunkPos currentChunk = new ChunkPos(BlockPos.containing(this.position()));
            
            // Unforce previous chunk if we've moved
            if (lastForcedChunk != null && !lastForcedChunk.equals(currentChunk)) {
                // Only one chunk is forced at a time: the previous one is released once the
                // capsule has moved to another chunk.
                serverLevel.setChunkForced(lastForcedChunk.x, lastForcedChunk.z, false);
            }
            
            // Force current chunk
            serverLevel.setChunkForced(currentChunk.x, currentChunk.z, true);
            lastForcedChunk = currentChunk;
        }
    }

    private void cleanupChunks() {
        // Nulling the field makes repeat calls do nothing. That matters because expiry and hits
        // call this, and then discard calls it again through remove().
        if (lastForcedChunk != null && this.level() instanceof ServerLevel serverLevel) {
            serverLevel.setChunkForced(lastForcedChunk.x, lastForcedChunk.z, false);
            lastForcedChunk = null;
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Releases the forced chunk on any removal that goes through remove(), not just on hits
        // and expiry.
        cleanupChunks();
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Lifetime", lifetime);
        // climbPhase and hasHit are not saved, so a reloaded capsule starts a fresh 30-tick climb.
        tag.putInt("TargetEntityId", targetEntityId);
        tag.putBoolean("HasTargetPos", hasTargetPos);
        // Coordinates are written only when the flag is set, matching the read side, which loads
        // them only when the flag is true.
        if (hasTargetPos) {
            tag.putDouble("TargetX", targetX);
            tag.putDouble("TargetY", targetY);
            tag.putDouble("TargetZ", targetZ);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each read is guarded by contains, so a tag missing a key keeps that field's default.
        if (tag.contains("Lifetime")) lifetime = tag.getInt("Lifetime");
        if (tag.contains("TargetEntityId")) targetEntityId = tag.getInt("TargetEntityId");
        if (tag.contains("HasTargetPos")) hasTargetPos = tag.getBoolean("HasTargetPos");
        if (hasTargetPos) {
            targetX = tag.getDouble("TargetX");
            targetY = tag.getDouble("TargetY");
            targetZ = tag.getDouble("TargetZ");
        }
    }
}
