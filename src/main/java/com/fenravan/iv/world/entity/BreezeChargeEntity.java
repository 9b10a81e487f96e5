/*
 * A self-propelled explosive projectile whose tick loop first counts down its lifetime, then
 * applies gravity and drag to its velocity, tests for a hit along that velocity, and only then
 * moves and re-aims itself. Hit detection runs before the move: a ray along the movement vector
 * first, then a fallback for an entity whose box already overlaps the charge. Either kind of hit
 * goes to onHitEntity or onHitBlock. Both guard on hasExploded, create a TNT-style explosion with
 * extra sound and particles on the server, and discard the charge.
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

/**
 * Breeze charge projectile.
 * Flies in a shallow arc, decelerates with air resistance, explodes on contact
 * like a bomb.
 *
 * hit detection uses movement vector ray + inside-entity AABB fallback
 */
public class BreezeChargeEntity extends Projectile {

    private float damage = 80.0f;
    /**
     * Passed straight to Level.explode as the explosion power, and saved and loaded so a reloaded
     * charge keeps it.
     */
    private int explosionRadius = 5;
    /**
     * Decremented before the check each tick, so a fresh charge is discarded on its 400th tick.
     * The remaining value is saved, so a reload resumes the countdown rather than restarting it.
     */
    private int lifetime = 400; // 20 seconds at 20 TPS
    /**
     * Set by both hit handlers before exploding, so a second hit call before removal cannot
     * trigger a second explosion.
     */
    private boolean hasExploded = false;

    // Store previous rotation for interpolation
    private float prevYRot = 0;
    /**
     * Captured before the rotation is recomputed later in the same tick, so these hold last tick's
     * angles for getPrevYRot and getPrevXRot.
     */
    private float prevXRot = 0;


    public BreezeChargeEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    public BreezeChargeEntity(Level level) {
        super(ModEntities.BREEZE_CHARGE.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No extra synched data
    }

    @Override
    public void tick() {
        super.tick();

        // Lifetime check -- breeze charges despawn after some time
        lifetime--;
        if (lifetime <= 0) {
            this.discard();
            return;
        }

        // Store previous rotation
        prevYRot = this.getYRot();
        prevXRot = this.getXRot();

        // Apply simple gravity (mostly straight, slight arc)
        Vec3 vel = this.getDeltaMovement();
        // Gravity is added before drag, so from rest vel.y becomes (0 - 0.04) * 0.995 = -0.0398
        // after one tick. A horizontal speed of 1.0 shrinks by 0.99 per tick, to about 0.82 after
        // 20 ticks.
        vel = vel.add(0, -0.04, 0); // Simple gravity
        // Air resistance
        vel = new Vec3(vel.x * 0.99, vel.y * 0.995, vel.z * 0.99);
        this.setDeltaMovement(vel);

        // HIT DETECTION
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // Returns early once the hit has removed the charge, so a discarded charge does not move
        // or spawn trail particles.
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            if (isRemoved()) return;
        }
        
        // Only runs when the ray missed; the helper returns null when no hittable entity overlaps.
        if (hitResult.getType() == HitResult.Type.MISS) {
            var insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                onHitEntity(insideHit);
                if (isRemoved()) return;
            }
        }

        // Move forward
        double newX = this.getX() + vel.x;
        double newY = this.getY() + vel.y;
        double newZ = this.getZ() + vel.z;
        // Position is set directly without collision, so the hit checks above are the only thing
        // that stop the charge at blocks and entities.
        this.setPos(newX, newY, newZ);

        // Update rotation based on movement (Prevent atan2(0,0) when falling straight down)
        double hDist = vel.horizontalDistance();
        // Below this horizontal speed the angles are left unchanged. Yaw uses atan2(x, z) and
        // pitch uses atan2(y, horizontal distance).
        if (hDist > 0.001) {
            this.setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            this.setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }

        // Particle trail
        if (this.level().isClientSide()) {
            // Each smoke puff is placed a tenth of a tick's travel behind the new position, so it
            // trails the charge.
            this.level().addParticle(ParticleTypes.SMOKE,
                this.getX() - vel.x * 0.1,
                this.getY() - vel.y * 0.1,
                this.getZ() - vel.z * 0.1,
                0, 0.02, 0);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (hasExploded) return;
        hasExploded = true;

        // Bomb behavior -- explode at position
        createBombExplosion();
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasExploded) return;
        hasExploded = true;

        // Bomb behavior -- explode at position
        createBombExplosion();
        this.discard();
    }

    /**
     * Create bomb explosion at current position.
     */
    private void createBombExplosion() {
        // Client-side hits only discard the charge; the explosion, sound and particles come from
        // the server copy.
        if (this.level().isClientSide()) return;

        Vec3 pos = this.position();

        // Vanilla explosion
        this.level().explode(
            this,
            pos.x, pos.y, pos.z,
            explosionRadius,
            Level.ExplosionInteraction.TNT
        );

        // Extra explosion sounds -- deep breeze charge boom
        this.level().playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 8.0F, 0.4F);

        // Particle burst
        if (this.level() instanceof ServerLevel serverLevel) {
            // Smoke
            for (int i = 0; i < 40; i++) {
                // Offsets are Gaussian, with a spread of 5 horizontally and 3 vertically, so the
                // smoke cloud is wider than it is tall.
                serverLevel.sendParticles(
                    ParticleTypes.LARGE_SMOKE,
                    pos.x + random.nextGaussian() * 5,
                    pos.y + random.nextGaussian() * 3,
                    pos.z + random.nextGaussian() * 5,
                    2, 0.5, 1.0, 0.5, 0.05
                );
            }
            // Fire
            for (int i = 0; i < 20; i++) {
                serverLevel.sendParticles(
                    ParticleTypes.FLAME,
                    pos.x + random.nextGaussian() * 3,
                    pos.y + random.nextGaussian() * 2,
                    pos.z + random.nextGaussian() * 3,
                    2, 0.3, 0.3, 0.3, 0.08
                );
            }
            // Scorched smoke
            for (int i = 0; i < 20; i++) {
                serverLevel.sendParticles(
                    ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                    pos.x + random.nextGaussian() * 2,
                    pos.y + random.nextGaussian() * 2,
                    pos.z + random.nextGaussian() * 2,
                    1, 0.3, 2.0, 0.3, 0.03
                );
            }
        }
    }

    // shouldRenderAtSqrDistance -- extended render range (256 blocks)
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so comparing against 256 squared (65536) gives a
        // 256-block range.
        double size = 256.0;
        return distance < size * size;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Keeps the charge from hitting the entity recorded as its owner.
        return entity != this.getOwner() && super.canHitEntity(entity);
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
        // Each key is optional; an absent key leaves the field at its default.
        if (tag.contains("Damage")) damage = tag.getFloat("Damage");
        if (tag.contains("Lifetime")) lifetime = tag.getInt("Lifetime");
        if (tag.contains("ExplosionRadius")) explosionRadius = tag.getInt("ExplosionRadius");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putInt("Lifetime", lifetime);
        tag.putInt("ExplosionRadius", explosionRadius);
    }
}
