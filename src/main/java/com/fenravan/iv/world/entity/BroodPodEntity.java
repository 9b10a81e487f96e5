/*
 * A gliding bomb projectile that falls under light gravity and drag and explodes with TNT-style
 * block damage on its first block or entity hit. It is discarded silently when its lifetime runs
 * out. Each tick it updates velocity, checks for hits along the move vector and then inside its
 * own box, moves itself, and turns to face its velocity. Lifetime and explosion settings persist
 * through save data.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class BroodPodEntity extends Projectile {
    
    private float damage = 60.0f;
    private int explosionRadius = 4;
    private int lifetime = 400;
    private boolean hasExploded = false;
    
    private float prevYRot = 0.0f;
    private float prevXRot = 0.0f;

    public BroodPodEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    /**
     * Builds the projectile with the registry's CARPET_BOMB entity type.
     */
    public BroodPodEntity(Level level) {
        super(ModEntities.CARPET_BOMB.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        
        // Counts down each tick, 400 by default; at zero the pod vanishes without exploding.
        lifetime--;
        if (lifetime <= 0) {
            discard();
            return;
        }

        // Keeps the pre-update rotation, exposed through getPrevYRot and getPrevXRot.
        prevYRot = this.getYRot();
        prevXRot = this.getXRot();

        Vec3 vel = getDeltaMovement();
        // From a velocity of (1,0,0), the next velocity is (0.99, -0.044775, 0): gravity is added
        // first, then drag scales each axis.
        vel = vel.add(0, -0.045, 0); // Light gravity for a long glide
        vel = new Vec3(vel.x * 0.99, vel.y * 0.995, vel.z * 0.99); // Light drag
        setDeltaMovement(vel);

        // Vanilla-like collision handling
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            if (this.isRemoved()) return;
        }

        // Double check for entities inside bounding box (for fast movement)
        if (hitResult.getType() == HitResult.Type.MISS) {
            // Checked only after the ray missed, for entities the pod already overlaps. A non-null
            // result is treated as an entity hit.
            EntityHitResult insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                this.onHitEntity(insideHit);
                if (this.isRemoved()) return;
            }
        }

        double newX = getX() + vel.x;
        double newY = getY() + vel.y;
        double newZ = getZ() + vel.z;
        // Moves by the new velocity computed above.
        setPos(newX, newY, newZ);

        double hDist = vel.horizontalDistance();
        // Skipped when moving almost straight up or down, where the yaw from atan2 would be
        // unstable.
        if (hDist > 0.001) {
            // Yaw comes from atan2(x, z) and pitch from vertical speed over horizontal speed, both
            // in degrees.
            float yRot = (float) Math.toDegrees(Math.atan2(vel.x, vel.z));
            float xRot = (float) Math.toDegrees(Math.atan2(vel.y, hDist));
            this.setYRot(yRot);
            this.setXRot(xRot);
        }

        if (level().isClientSide()) {
            // A client-side smoke trail placed slightly behind the pod.
            level().addParticle(ParticleTypes.SMOKE, getX() - vel.x * 0.1, getY() - vel.y * 0.1, getZ() - vel.z * 0.1, 0, 0.02, 0);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // The flag stops a second detonation when both hit paths fire in the same tick.
        if (hasExploded) return;
        hasExploded = true;
        createBombExplosion();
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasExploded) return;
        hasExploded = true;
        createBombExplosion();
        this.discard();
    }

    private void createBombExplosion() {
        // Only the server creates the explosion, the sound and the particles.
        if (level().isClientSide()) return;
        
        Vec3 pos = position();
        // TNT interaction means the explosion breaks blocks the way TNT does.
        level().explode(this, pos.x, pos.y, pos.z, explosionRadius, Level.ExplosionInteraction.TNT);
        
        // Loud, low-pitched blast
        level().playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 6.0f, 0.5f);
        
        if (level() instanceof ServerLevel serverLevel) {
            // Wide plume of large smoke
            for (int i = 0; i < 25; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                        pos.x + random.nextGaussian() * 4.0,
                        pos.y + random.nextGaussian() * 2.5,
                        pos.z + random.nextGaussian() * 4.0,
                        2, 0.4, 0.8, 0.4, 0.04);
            }
            // Core of flames
            for (int i = 0; i < 15; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME,
                        pos.x + random.nextGaussian() * 2.5,
                        pos.y + random.nextGaussian() * 1.5,
                        pos.z + random.nextGaussian() * 2.5,
                        2, 0.2, 0.2, 0.2, 0.06);
            }
            // Rising signal smoke columns
            for (int i = 0; i < 10; i++) {
                serverLevel.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                        pos.x + random.nextGaussian() * 1.5,
                        pos.y + random.nextGaussian() * 1.5,
                        pos.z + random.nextGaussian() * 1.5,
                        1, 0.2, 1.5, 0.2, 0.02);
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The shooter can never be hit by its own pod.
        return entity != getOwner() && super.canHitEntity(entity);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 65536 is 256 squared, so the pod renders out to 256 blocks.
        return distance < 65536.0;
    }

    public float getPrevYRot() {
        return prevYRot;
    }

    public float getPrevXRot() {
        return prevXRot;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys keep the field defaults.
        if (tag.contains("Damage")) {
            damage = tag.getFloat("Damage");
        }
        if (tag.contains("Lifetime")) {
            lifetime = tag.getInt("Lifetime");
        }
        if (tag.contains("ExplosionRadius")) {
            explosionRadius = tag.getInt("ExplosionRadius");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putInt("Lifetime", lifetime);
        tag.putInt("ExplosionRadius", explosionRadius);
    }
}
