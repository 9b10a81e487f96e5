/*
 * Drives a homing explosive projectile. Each tick it counts down its lifetime, steers its velocity
 * on the server toward a tracked entity or a fixed point, and traces its move for block or entity
 * hits. It then moves itself and turns to face its velocity. The first hit pushes nearby entities
 * away, sets off a block-breaking explosion with sound and particles, and discards the spear.
 * While in flight on the server it keeps its current chunk force-loaded and releases that chunk
 * whenever it is removed.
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

public class BreezeSpearEntity extends Projectile {
    private float damage = 60.0f;
    private int explosionRadius = 3;
    /**
     * Remaining ticks of flight, decremented once per tick; at the default 300 and 20 ticks per
     * second the spear expires after 15 seconds.
     */
    private int lifetime = 300;
    private boolean hasHit = false;
    /**
     * Facing from before this tick's rotation update, read by the renderer through the getters
     * below.
     */
    private float prevYRot = 0;
    private float prevXRot = 0;
    /**
     * -1 means no entity target; the id is looked up in the level every tick, so a missing or dead
     * target falls back to the fixed position.
     */
    private int targetEntityId = -1;
    private boolean hasTargetPos = false;
    private double targetX, targetY, targetZ;
    private boolean highTurnRate = false;

    /**
     * Blocks per tick; homing rescales the velocity to exactly this length every time it steers.
     */
    private static final float MISSILE_SPEED = 2.5f;
    private static final float TURN_RATE = 0.15f;
    private static final float GUST_DART_TURN_RATE = 0.25f;

    /**
     * Chunk this spear currently forces loaded, or null; updateChunkLoading and cleanupChunks
     * share it so at most one chunk is held at a time.
     */
    private ChunkPos lastForcedChunk = null;

    public BreezeSpearEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    public BreezeSpearEntity(Level level) {
        super(ModEntities.BREEZE_SPEAR.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setTargetEntityId(int entityId) {
        this.targetEntityId = entityId;
    }

    /**
     * Treated as a block position: tick aims at the block centre by adding 0.5 on each axis.
     */
    public void setTargetPosition(double x, double y, double z) {
        this.hasTargetPos = true;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }

    public void setHighTurnRate(boolean high) {
        this.highTurnRate = high;
    }

    @Override
    public void tick() {
        super.tick();

        lifetime--;
        // Expiry is checked before steering and moving, so the final tick does neither, and the
        // forced chunk is released before discarding.
        if (lifetime <= 0) {
            cleanupChunks();
            this.discard();
            return;
        }

        this.prevYRot = this.getYRot();
        this.prevXRot = this.getXRot();

        // Update chunk loading
        if (!this.level().isClientSide() && this.tickCount % 10 == 0) {
            // Runs every 10 ticks rather than every tick.
            updateChunkLoading();
        }

        // Server-side homing logic
        if (!this.level().isClientSide()) {
            Vec3 targetPos = null;

            // Priority 1: Target entity
            if (this.targetEntityId != -1) {
                Entity target = this.level().getEntity(this.targetEntityId);
                if (target != null && target.isAlive()) {
                    // Aims at mid-height of the target's bounding box rather than its feet.
                    targetPos = target.position().add(0, target.getBbHeight() / 2, 0);
                }
            }

            // Priority 2: Target position
            if (targetPos == null && this.hasTargetPos) {
                // Used only when there is no living entity target, so an entity target always
                // takes priority.
                targetPos = new Vec3(this.targetX + 0.5, this.targetY + 0.5, this.targetZ + 0.5);
            }

            // Apply homing if we have a target
            if (targetPos != null) {
                Vec3 currentVel = this.getDeltaMovement();
                Vec3 toTarget = targetPos.subtract(this.position()).normalize();
                Vec3 currentDir = currentVel.normalize();

                // highTurnRate picks 0.25 instead of 0.15, the fraction of the gap between current
                // and desired direction closed per tick.
                float turnRate = this.highTurnRate ? GUST_DART_TURN_RATE : TURN_RATE;

                // Lerp direction toward target
                double newDx = currentDir.x + (toTarget.x - currentDir.x) * turnRate;
                double newDy = currentDir.y + (toTarget.y - currentDir.y) * turnRate;
                double newDz = currentDir.z + (toTarget.z - currentDir.z) * turnRate;

                // Example: heading (1,0,0) with the target along +Z at rate 0.15 blends to
                // (0.85,0,0.15), normalizes to about (0.985,0,0.174), and scales to about
                // (2.46,0,0.43), a turn of roughly 10 degrees this tick.
                Vec3 newDir = new Vec3(newDx, newDy, newDz).normalize();
                this.setDeltaMovement(newDir.scale(MISSILE_SPEED));
            }
        }

        // Check for a hit along the movement path
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            // onHit dispatches to onHitBlock or onHitEntity by hit type; returning when removed
            // stops a discarded spear from moving or spawning trail particles.
            this.onHit(hitResult);
            if (this.isRemoved()) return;
        }

        // Also check if we're inside any entity's AABB (for close-range detection)
        if (hitResult.getType() == HitResult.Type.MISS) {
            // Only tried when the trace missed; the helper returns an entity whose box already
            // overlaps the spear, or null.
            EntityHitResult entityHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (entityHit != null) {
                this.onHitEntity(entityHit);
                if (this.isRemoved()) return;
            }
        }

        // Move the projectile
        Vec3 vel = this.getDeltaMovement();
        // Moved after the hit checks, so an explosion happens at the position from before this
        // tick's move.
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);

        // Update rotation to face movement direction
        double hDist = vel.horizontalDistance();
        // Skipped for near-vertical motion, where atan2 of tiny horizontal parts would give an
        // erratic yaw. Example: velocity (2.5,0,0) gives yaw 90 and pitch 0.
        if (hDist > 0.001) {
            this.setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            this.setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }

        // Trail particles (client)
        if (this.level().isClientSide()) {
            // Particles spawn behind the spear along its velocity: at speed 2.5, 0.2 and 0.35
            // blocks back; the cloud drifts backward at 1% of velocity.
            Vec3 pos = this.position();
            this.level().addParticle(ParticleTypes.GUST,
                pos.x - vel.x * 0.08, pos.y - vel.y * 0.08, pos.z - vel.z * 0.08,
                0, 0, 0);
            this.level().addParticle(ParticleTypes.CLOUD,
                pos.x - vel.x * 0.14 + this.random.nextGaussian() * 0.05,
                pos.y - vel.y * 0.14 + this.random.nextGaussian() * 0.05,
                pos.z - vel.z * 0.14 + this.random.nextGaussian() * 0.05,
                -vel.x * 0.01, -vel.y * 0.01, -vel.z * 0.01);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // hasHit makes the entity and block paths share one trigger, so only the first hit
        // explodes.
        if (this.hasHit) return;
        this.hasHit = true;
        createMissileExplosion();
        // discard removes the spear through remove, which calls cleanupChunks again; that second
        // call finds the field null and does nothing.
        cleanupChunks();
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (this.hasHit) return;
        this.hasHit = true;
        createMissileExplosion();
        cleanupChunks();
        this.discard();
    }

    /**
     * Radius is 2.2 times the explosion radius, 6.6 blocks at the default 3; the spear's owner is
     * never pushed.
     */
    private void burstOutward() {
        if (this.level().isClientSide()) return;

        Vec3 pos = this.position();
        double radius = this.explosionRadius * 2.2;
        for (Entity victim : this.level().getEntities(this, this.getBoundingBox().inflate(radius), entity -> entity.isAlive() && entity != this.getOwner())) {
            Vec3 away = victim.position().subtract(pos);
            double dist = away.length();
            // The box inflate is a cube, so corners beyond the sphere are skipped; near-zero
            // distance is skipped to avoid dividing by zero.
            if (dist > radius || dist < 1.0e-4) continue;

            // Push falls off linearly: at 3.3 of 6.6 blocks it is (1 - 0.5) * 2.6 = 1.3 outward,
            // plus 0.585 upward.
            double push = (1.0 - dist / radius) * 2.6;
            Vec3 shove = away.scale(1.0 / dist).scale(push).add(0.0, push * 0.45, 0.0);
            victim.setDeltaMovement(victim.getDeltaMovement().add(shove));
            // Marks the entity so its changed velocity is sent to clients.
            victim.hurtMarked = true;
        }
    }

    private void createMissileExplosion() {
        if (this.level().isClientSide()) return;

        // Knockback is added first, before the explosion runs.
        burstOutward();

        Vec3 pos = this.position();

        // Block-breaking explosion
        this.level().explode(this, pos.x, pos.y, pos.z, this.explosionRadius,
            Level.ExplosionInteraction.TNT);

        // Explosion sound
        this.level().playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.BREEZE_SHOOT, SoundSource.BLOCKS, 6.0f, 0.45f);

        // Smoke burst particles
        if (this.level() instanceof ServerLevel serverLevel) {
            // Large smoke cloud
            for (int i = 0; i < 20; i++) {
                // Twenty scattered points, each sending 2 particles, spread with Gaussian offsets
                // of 3 blocks horizontally and 2 vertically.
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                    pos.x + this.random.nextGaussian() * 3.0,
                    pos.y + this.random.nextGaussian() * 2.0,
                    pos.z + this.random.nextGaussian() * 3.0,
                    2, 0.3, 0.5, 0.3, 0.04);
            }
            // Explosion flash particles
            for (int i = 0; i < 10; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME,
                    pos.x + this.random.nextGaussian() * 2.0,
                    pos.y + this.random.nextGaussian() * 1.5,
                    pos.z + this.random.nextGaussian() * 2.0,
                    2, 0.2, 0.2, 0.2, 0.06);
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Keeps the spear from hitting whoever fired it, on top of the base projectile rules.
        return entity != this.getOwner() && super.canHitEntity(entity);
    }

    private void updateChunkLoading() {
        if (this.level() instanceof ServerLevel serverLevel) {
            // Chunk of the block that contains the spear's current position.
            ChunkPos currentChunk = new ChunkPos(BlockPos.containing(this.position()));

            // Releases the previous chunk only when the spear has crossed into a new one.
            if (this.lastForcedChunk != null && !this.lastForcedChunk.equals(currentChunk)) {
                serverLevel.setChunkForced(this.lastForcedChunk.x, this.lastForcedChunk.z, false);
            }

            // On the first call the field is null, so equals is false and the current chunk is
            // forced.
            if (!currentChunk.equals(this.lastForcedChunk)) {
                serverLevel.setChunkForced(currentChunk.x, currentChunk.z, true);
                this.lastForcedChunk = currentChunk;
            }
        }
    }

    private void cleanupChunks() {
        if (this.level() instanceof ServerLevel serverLevel) {
            if (this.lastForcedChunk != null) {
                serverLevel.setChunkForced(this.lastForcedChunk.x, this.lastForcedChunk.z, false);
                this.lastForcedChunk = null;
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Covers every removal path, including expiry and hits, so a forced chunk is never left
        // held by a removed spear.
        cleanupChunks();
        super.remove(reason);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders up to 512 blocks away; the argument is a squared distance, so it is compared
        // with 262144.
        return distance < 512.0 * 512.0;
    }

    /**
     * Gets the previous Y rotation for render interpolation.
     */
    public float getPrevYRot() {
        return prevYRot;
    }

    /**
     * Gets the previous X rotation for render interpolation.
     */
    public float getPrevXRot() {
        return prevXRot;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is optional; absent keys leave the field at its default, such as 60 damage or
        // 300 lifetime.
        if (tag.contains("Damage")) this.damage = tag.getFloat("Damage");
        if (tag.contains("Lifetime")) this.lifetime = tag.getInt("Lifetime");
        if (tag.contains("ExplosionRadius")) this.explosionRadius = tag.getInt("ExplosionRadius");
        if (tag.contains("TargetEntityId")) this.targetEntityId = tag.getInt("TargetEntityId");
        if (tag.contains("HasTargetPos")) this.hasTargetPos = tag.getBoolean("HasTargetPos");
        if (tag.contains("TargetX")) this.targetX = tag.getDouble("TargetX");
        if (tag.contains("TargetY")) this.targetY = tag.getDouble("TargetY");
        if (tag.contains("TargetZ")) this.targetZ = tag.getDouble("TargetZ");
        if (tag.contains("HighTurnRate")) this.highTurnRate = tag.getBoolean("HighTurnRate");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Writes every key read back by readAdditionalSaveData, so targets, turn rate and
        // remaining lifetime persist.
        tag.putFloat("Damage", this.damage);
        tag.putInt("Lifetime", this.lifetime);
        tag.putInt("ExplosionRadius", this.explosionRadius);
        tag.putInt("TargetEntityId", this.targetEntityId);
        tag.putBoolean("HasTargetPos", this.hasTargetPos);
        tag.putDouble("TargetX", this.targetX);
        tag.putDouble("TargetY", this.targetY);
        tag.putDouble("TargetZ", this.targetZ);
        tag.putBoolean("HighTurnRate", this.highTurnRate);
    }
}
