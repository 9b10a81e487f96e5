/*
 * An unguided explosive projectile that flies at its launch velocity with a slight downward pull
 * and detonates on its first block or entity hit. Each tick it adds -0.01 to its vertical speed,
 * raycasts along the new velocity, handles any hit, and then moves its position directly by that
 * velocity. A hit sets a one-time flag, creates a TNT-style explosion of power 2 with sound and
 * server-sent particles, and discards the projectile. With no hit, it is discarded after 100 ticks
 * without exploding. Clients draw a smoke trail every tick, and flame exhaust only early in
 * flight.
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

public class WaspStingEntity extends Projectile {
    private float damage = 25.0f;
    /**
     * Explosion power for Level.explode, and also the scale for how far the blast particles
     * scatter.
     */
    private int explosionRadius = 2;
    /**
     * 100 ticks, five seconds at 20 ticks per second.
     */
    private int lifetime = 100;
    private boolean hasHit = false;

    // Jet-like missile speed - fast and direct
    private static final float ROCKET_SPEED = 3.0f;

    public WaspStingEntity(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
    }

    public WaspStingEntity(Level level) {
        super(ModEntities.WASP_STING.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced data needed
    }

    @Override
    public void tick() {
        super.tick();

        lifetime--;
        // Expiry discards the sting without exploding.
        if (lifetime <= 0) {
            this.discard();
            return;
        }

        // Jet-like: minimal gravity, maintain direction
        Vec3 vel = this.getDeltaMovement();
        // There is no drag and a drop of only 0.01 per tick. After 10 ticks the vertical speed is
        // -0.1 and the total drop is 0.55 blocks, whatever the launch speed.
        vel = vel.add(0, -0.01, 0);
        this.setDeltaMovement(vel);

        // The raycast follows the updated velocity, which is the same vector setPos uses below, so
        // the checked path matches the actual step.
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            if (this.isRemoved()) return;
        }
        // The second check runs only after a raycast miss, and any entity it returns goes straight
        // to onHitEntity.
        if (hitResult.getType() == HitResult.Type.MISS) {
            EntityHitResult insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                this.onHitEntity(insideHit);
                if (this.isRemoved()) return;
            }
        }

        // Manually advance position
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);

        // Update rotation to face direction of travel
        double hDist = vel.horizontalDistance();
        // Yaw and pitch follow the velocity. They stay unchanged below a horizontal speed of
        // 0.001, which avoids an arbitrary yaw when flying almost vertically.
        if (hDist > 0.001) {
            this.setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            this.setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }

        // Client-side particles - rocket-like exhaust trail
        if (level().isClientSide()) {
            // The smoke sits just behind the sting, drifts slightly backward and rises a little.
            Vec3 pos = this.position();
            
            // Smoke trail
            level().addParticle(ParticleTypes.SMOKE,
                pos.x - vel.x * 0.05 + (random.nextGaussian() * 0.02),
                pos.y - vel.y * 0.05 + (random.nextGaussian() * 0.02),
                pos.z - vel.z * 0.05 + (random.nextGaussian() * 0.02),
                -vel.x * 0.01, -vel.y * 0.01 + 0.005, -vel.z * 0.01);
            
            // Fire exhaust
            if (lifetime > 80) {
                // Flames appear only while lifetime is above 80. Lifetime is decremented first, so
                // this covers the first 19 ticks of a fresh flight.
                level().addParticle(ParticleTypes.FLAME,
                    pos.x - vel.x * 0.03, pos.y - vel.y * 0.03, pos.z - vel.z * 0.03, 0, 0, 0);
                level().addParticle(ParticleTypes.SMALL_FLAME,
                    pos.x - vel.x * 0.07, pos.y - vel.y * 0.07, pos.z - vel.z * 0.07, 0, 0, 0);
                
                // On average one in four of those ticks adds lava.
                if (random.nextInt(4) == 0) {
                    level().addParticle(ParticleTypes.LAVA,
                        pos.x - vel.x * 0.05, pos.y - vel.y * 0.05, pos.z - vel.z * 0.05, 0, 0, 0);
                }
            }
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // hasHit stops a second detonation when two hit reports arrive before removal.
        if (hasHit) return;
        hasHit = true;
        createExplosion();
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasHit) return;
        hasHit = true;
        createExplosion();
        this.discard();
    }

    private void createExplosion() {
        // Only the server creates the blast. Clients see it through explode and the particles sent
        // below.
        if (level().isClientSide()) return;

        Vec3 pos = this.position();

        // Explosion with block breaking
        level().explode(this, pos.x, pos.y, pos.z, explosionRadius, Level.ExplosionInteraction.TNT);

        // Missile explosion sound
        level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4.0f, 0.7f);

        // A smaller version of the capsule's blast: one flash, one regular explosion particle and
        // 8 lava particles.
        if (level() instanceof ServerLevel serverLevel) {
            // Solid smoke/fire cloud + a brief flash so the blast reads clearly.
            serverLevel.sendParticles(ParticleTypes.FLASH, pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
            serverLevel.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
            serverLevel.sendParticles(ParticleTypes.LAVA, pos.x, pos.y, pos.z, 8, 0.8, 0.5, 0.8, 0.15);
            // 10 smoke bursts. With radius 2, they scatter with a standard deviation of 2
            // horizontally and 1.5 vertically.
            for (int i = 0; i < 10; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                    pos.x + random.nextGaussian() * explosionRadius,
                    pos.y + random.nextGaussian() * (explosionRadius * 0.75),
                    pos.z + random.nextGaussian() * explosionRadius,
                    2, 0.2, 0.3, 0.2, 0.03);
            }

            // 6 flame bursts. With radius 2, they scatter 1.2 horizontally and 0.9 vertically.
            for (int i = 0; i < 6; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME,
                    pos.x + random.nextGaussian() * (explosionRadius * 0.6),
                    pos.y + random.nextGaussian() * (explosionRadius * 0.45),
                    pos.z + random.nextGaussian() * (explosionRadius * 0.6),
                    2, 0.2, 0.2, 0.2, 0.06);
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Excludes the owner, so the sting cannot detonate on whoever fired it.
        return entity != getOwner() && super.canHitEntity(entity);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only lifetime is saved; the hit flag is not.
        tag.putInt("Lifetime", lifetime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The guarded read keeps the default of 100 when the tag lacks the key.
        if (tag.contains("Lifetime")) lifetime = tag.getInt("Lifetime");
    }
}
