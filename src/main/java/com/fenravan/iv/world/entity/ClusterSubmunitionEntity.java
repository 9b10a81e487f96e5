/*
 * Simulates a small falling bomb: each tick it counts down a 200-tick lifetime, adds gravity and
 * drag to its velocity, and looks for a hit along that velocity or, failing that, an entity it
 * already overlaps. The first entity or block hit sets hasExploded, runs one explosion, and
 * removes the entity. The explosion is a TNT-style blast on the server plus a linear-falloff
 * damage pass and knockback within 4 blocks. Damage comes from config at construction, falling
 * back to 40, and is saved together with the remaining lifetime.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.registry.ModEntities;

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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ClusterSubmunitionEntity extends Projectile {
    private float damage;
    private int explosionRadius = 2;
    private int lifetime = 200;
    private boolean hasExploded = false;

    public ClusterSubmunitionEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
        try {
            // If the config value cannot be read, for example before config is loaded, any
            // exception falls through to the fixed 40 damage.
            this.damage = IVConfig.CLUSTER_SUBMUNITION_DAMAGE.get().floatValue();
        } catch (Exception e) {
            this.damage = 40.0F; // Fallback damage
        }
    }
    
    public ClusterSubmunitionEntity(Level level) {
        super(ModEntities.CLUSTER_SUBMUNITION.get(), level);
        try {
            this.damage = IVConfig.CLUSTER_SUBMUNITION_DAMAGE.get().floatValue();
        } catch (Exception e) {
            this.damage = 40.0F; // Fallback damage
        }
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    
    @Override
    public void tick() {
        super.tick();

        // The entity is removed once the counter reaches zero, so one that never hits anything
        // vanishes after 200 ticks.
        lifetime--;
        if (lifetime <= 0) {
            discard();
            return;
        }

        // Apply gravity for realistic falling
        Vec3 vel = getDeltaMovement();
        vel = vel.add(0, -0.06, 0); // Gravity
        // From rest, one tick gives vy = -0.06 * 0.995 = -0.0597; horizontal speed loses 2% per
        // tick, vertical only 0.5%.
        vel = new Vec3(vel.x * 0.98, vel.y * 0.995, vel.z * 0.98); // Air resistance
        setDeltaMovement(vel);

        // The ray is cast along the velocity already adjusted this tick, which matches the step
        // applied below.
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            // Stops before moving or spawning particles once a hit has discarded the entity.
            if (this.isRemoved()) return;
        }

        if (hitResult.getType() == HitResult.Type.MISS) {
            // Covers an entity whose box already overlaps this one, which a ray along the motion
            // vector would not report.
            EntityHitResult insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                onHitEntity(insideHit);
                if (this.isRemoved()) return;
            }
        }

        // Position is advanced by hand after the hit checks, so a tick that ends in an explosion
        // leaves the entity where the hit was found.
        setPos(getX() + vel.x, getY() + vel.y, getZ() + vel.z);

        // Update rotation to match movement direction
        double hDist = vel.horizontalDistance();
        if (hDist > 0.001) {
            // Yaw comes from atan2(x, z) and pitch from vertical against horizontal speed; the
            // 0.001 guard skips nearly vertical falls, where yaw is undefined.
            setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }

        // Smoke trail while falling
        if (level().isClientSide() && tickCount % 3 == 0) {
            level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0, 0.01, 0);
        }
    }
    
    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Both hit paths share this flag, so only the first impact explodes even if a block and an
        // entity are hit in the same tick.
        if (hasExploded) return;
        hasExploded = true;

        // Explode on entity impact
        createSubmunitionExplosion();

        discard();
    }
    
    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasExploded) return;
        hasExploded = true;

        // Explode on ground impact
        createSubmunitionExplosion();

        discard();
    }

    private void createSubmunitionExplosion() {
        // Blast, damage, particles and sound run only on the server, which then broadcasts them.
        if (level().isClientSide()) return;

        Vec3 pos = position();

        // Main explosion
        level().explode(this, pos.x, pos.y, pos.z, 2.0F, Level.ExplosionInteraction.TNT);

        // Apply secondary damage in area
        level().getEntities(this, getBoundingBox().inflate(4.0),
                e -> e.isAlive() && e != getOwner()).forEach(e -> {
                    // The box is inflated by 4, but only entities closer than 4 blocks take
                    // damage, scaled linearly: at d = 1 with 40 damage, 40 * (1 - 0.25) = 30.
                    double d = e.distanceTo(this);
                    if (d < 4.0) {
                        float dmg = (float) (damage * (1.0 - d / 4.0));
                        e.hurt(damageSources().explosion(this, getOwner()), dmg);
                        // Knockback
                        if (e instanceof LivingEntity) {
                            Vec3 knockback = e.position().subtract(pos).normalize().scale(1.5);
                            // Push is 1.5 blocks per tick horizontally away from the blast, with a
                            // fixed 0.3 upward.
                            e.setDeltaMovement(e.getDeltaMovement().add(knockback.x, 0.3, knockback.z));
                        }
                    }
                });

        // Visual effects
        if (level() instanceof ServerLevel serverLevel) {
            // Main explosion particles
            serverLevel.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y + 0.5, pos.z, 1, 0, 0, 0, 0);

            // Smoke cloud
            for (int i = 0; i < 3; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                        pos.x + random.nextGaussian() * 1.0,
                        pos.y + random.nextDouble() * 1.5,
                        pos.z + random.nextGaussian() * 1.0,
                        1, 0.2, 0.3, 0.2, 0.03);
            }
        }

        // Sound
        level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 2.0F, 0.8F + random.nextFloat() * 0.4F);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        return entity != getOwner() && super.canHitEntity(entity);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance; 128 * 128 = 16384.
        return distance < 16384.0; // 128 blocks
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        damage = tag.getFloat("Damage");
        lifetime = tag.getInt("Lifetime");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putInt("Lifetime", lifetime);
    }
}
