/*
 * A beam projectile that homes on a MortarGrenadeEntity by id at a constant 12 blocks per tick. It
 * lasts 60 ticks and ends on its first block or mortar hit. Its launch point is kept in three
 * synched floats, which getStartPosition reads back. On the server, each tick it re-aims at the
 * mortar, and every 5 ticks it moves its single forced chunk along. Both sides then test the move
 * vector for hits, advance by the velocity and turn to face it. A hit calls intercepted on a
 * mortar or damages other types, then plays the spark effect and discards, and setRemoved releases
 * the forced chunk on any removal.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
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
 * Laser Beam - High speed projectile for intercepting Mortars
 */
public class LaserBeamEntity extends Projectile {
    /**
     * Sent as floats, so getStartPosition returns the start rounded to float precision.
     */
    private static final EntityDataAccessor<Float> DATA_START_X = SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Y = SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Z = SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);

    /**
     * In ticks. At 12 blocks per tick that allows up to 720 blocks of flight.
     */
    private int lifetime = 60;
    /**
     * -1 means no target. Any other id is looked up with level().getEntity on each server tick.
     */
    private int targetMortarId = -1;
    /**
     * Set by the first hit, so a second hit in the same tick is ignored.
     */
    private boolean hasHit = false;
    private ChunkPos lastForcedChunk = null;
    /**
     * Blocks per tick, applied whenever the beam re-aims. Without a live target, the velocity set
     * at launch is kept.
     */
    private static final double LASER_SPEED = 12.0;

    public LaserBeamEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    public LaserBeamEntity(Level level) {
        super(ModEntities.LASER_BEAM.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_START_X, 0.0f);
        builder.define(DATA_START_Y, 0.0f);
        builder.define(DATA_START_Z, 0.0f);
    }

    /**
     * Writes synched data, so a value set on the server reaches clients tracking the beam.
     */
    public void setStartPosition(Vec3 pos) {
        this.entityData.set(DATA_START_X, (float) pos.x);
        this.entityData.set(DATA_START_Y, (float) pos.y);
        this.entityData.set(DATA_START_Z, (float) pos.z);
    }

    public Vec3 getStartPosition() {
        return new Vec3(
                this.entityData.get(DATA_START_X),
                this.entityData.get(DATA_START_Y),
                this.entityData.get(DATA_START_Z)
        );
    }

    public void setTargetMortar(int entityId) {
        this.targetMortarId = entityId;
    }

    @Override
    public void tick() {
        super.tick();

        lifetime--;
        // Counts down on both sides; cleanupChunks does nothing on the client.
        if (lifetime <= 0) {
            cleanupChunks();
            discard();
            return;
        }

        // Keep chunks loaded
        if (!level().isClientSide() && tickCount % 5 == 0) {
            // This runs every 5 ticks. At 12 blocks per tick the beam can travel 60 blocks, nearly
            // four chunks, between updates.
            updateChunkLoading();
        }

        // Target-seeking behavior - track mortar if targeted
        if (!level().isClientSide() && targetMortarId != -1) {
            Entity targetEntity = level().getEntity(targetMortarId);
            // Checks the type as well as liveness. An id that names a non-mortar entity is
            // ignored, and the beam keeps its last velocity.
            if (targetEntity instanceof MortarGrenadeEntity mortar && mortar.isAlive()) {
                // Calculate direction to target
                Vec3 toTarget = mortar.position().subtract(position());
                Vec3 direction = toTarget.normalize();

                // Set velocity toward target
                setDeltaMovement(direction.scale(LASER_SPEED));

                // Update rotation to face target
                double horizontalDist = direction.horizontalDistance();
                // Unlike the post-move update, this is not guarded for vertical aim: a direction
                // of straight up gives yaw 0 and pitch 90.
                setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
                setXRot((float) Math.toDegrees(Math.atan2(direction.y, horizontalDist)));
            }
        }

        // Check for collision
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // Projectile.onHit passes the result to onHitEntity or onHitBlock. This is the only hit
        // test here, with no inside-box fallback.
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            if (isRemoved()) return;
        }

        // Update position
        Vec3 velocity = getDeltaMovement();
        // Moves by the full velocity with no gravity or drag.
        double newX = getX() + velocity.x;
        double newY = getY() + velocity.y;
        double newZ = getZ() + velocity.z;
        setPos(newX, newY, newZ);

        // Update rotation based on velocity
        double horizontalDist = velocity.horizontalDistance();
        // Leaves the rotation unchanged while motion is nearly vertical.
        if (horizontalDist > 0.001) {
            setYRot((float) Math.toDegrees(Math.atan2(velocity.x, velocity.z)));
            setXRot((float) Math.toDegrees(Math.atan2(velocity.y, horizontalDist)));
        }

        // Spawn laser trail particles
        spawnTrailParticles();
    }

    /**
     * Client only. Three END_ROD particles sit at 0, 10% and 20% of a tick's travel behind the
     * beam, which is 0, 1.2 and 2.4 blocks at full speed. On about 40% of ticks a spark is added.
     */
    private void spawnTrailParticles() {
        if (!level().isClientSide()) return;

        Vec3 pos = position();
        Vec3 vel = getDeltaMovement();

        // Laser trail effect
        for (int i = 0; i < 3; i++) {
            double t = i * 0.1;
            level().addParticle(ParticleTypes.END_ROD,
                    pos.x - vel.x * t,
                    pos.y - vel.y * t,
                    pos.z - vel.z * t,
                    0, 0, 0);
        }

        // Occasional spark
        if (random.nextFloat() < 0.4f) {
            level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    pos.x + random.nextGaussian() * 0.1,
                    pos.y + random.nextGaussian() * 0.1,
                    pos.z + random.nextGaussian() * 0.1,
                    0, 0, 0);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (hasHit) return;
        hasHit = true;

        // The branches are exclusive. Through canHitEntity, only the mortar branch is reached by
        // the move-vector test.
        Entity target = result.getEntity();

        // Hit Mortar - destroy it!
        if (target instanceof MortarGrenadeEntity mortar) {
            mortar.intercepted();
        }
        // Hit vehicle - minor damage
        else if (target instanceof VehicleEntity vehicle) {
            // Uses the thrown damage type at 15, against 12 for other living entities.
            vehicle.hurt(damageSources().thrown(this, getOwner()), 15.0f);
        }
        // Hit Star Dome - minor damage
        else if (target instanceof StarDomeEntity starDome) {
            starDome.hurt(damageSources().thrown(this, getOwner()), 15.0f);
        }
        // Hit entity - direct hit damage
        else if (target instanceof LivingEntity living) {
            living.hurt(damageSources().thrown(this, getOwner()), 12.0f);
        }

        // Create impact effect
        createInterceptEffect();
        // Released before discard. setRemoved runs cleanupChunks again and finds the field already
        // null.
        cleanupChunks();
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasHit) return;
        hasHit = true;

        // Small sparks on wall impact
        createInterceptEffect();
        cleanupChunks();
        discard();
    }

    /**
     * Server only. It plays a firework blast at pitch 1.5 and sends spark, flash and smoke
     * particles at the hit point. There is no explosion, so nothing nearby takes area or block
     * damage.
     */
    private void createInterceptEffect() {
        if (level().isClientSide()) return;

        Vec3 pos = position();

        // Electric spark burst
        level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.BLOCKS, 2.0f, 1.5f);

        if (level() instanceof ServerLevel serverLevel) {
            // Laser impact sparks
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y, pos.z, 15, 0.5, 0.5, 0.5, 0.1);
            serverLevel.sendParticles(ParticleTypes.FLASH, pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
            serverLevel.sendParticles(ParticleTypes.SMOKE, pos.x, pos.y, pos.z, 10, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /**
     * Replaces the base check: only MortarGrenadeEntity passes, while blocks are still hit through
     * the move-vector test.
     */
    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only mortar grenades can be hit
        return entity instanceof MortarGrenadeEntity;
    }

    /**
     * The argument is a squared distance, so the beam stays rendered out to 1000 blocks.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 1000000.0;
    }

    /**
     * Moving into a new chunk unforces the old one before forcing the new one; staying in the same
     * chunk changes nothing.
     */
    private void updateChunkLoading() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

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
     * Clears the field after unforcing, so repeated calls unforce the chunk only once.
     */
    private void cleanupChunks() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (lastForcedChunk != null) {
            serverLevel.setChunkForced(lastForcedChunk.x, lastForcedChunk.z, false);
            lastForcedChunk = null;
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The keys must match those written by addAdditionalSaveData; CompoundTag returns 0 for a
        // missing key.
        lifetime = tag.getInt("Lifetime");
        targetMortarId = tag.getInt("TargetMortarId");
    }

    @Override
    public void setRemoved(Entity.RemovalReason reason) {
        // Releases the forced chunk before the base marks the entity removed; on the client
        // cleanupChunks returns at once.
        cleanupChunks();
        super.setRemoved(reason);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Lifetime", lifetime);
        tag.putInt("TargetMortarId", targetMortarId);
    }
}
