/*
 * A falling bomb projectile. Each tick it first applies gravity and drag to its velocity, then
 * traces along that new velocity for hits, then moves. A hit on an entity or a block sets off one
 * explosion, guarded by hasExploded. On the server, that explosion creates a vanilla TNT-style
 * blast, adds its own falloff damage to every entity within twice the radius, and plays sound and
 * particles; the bomb is then discarded. Damage, lifetime and radius are saved to NBT.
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
 * 地毯式轰炸实体
 */
public class CarpetBombEntity extends Projectile {

    /**
     * Extra explosion damage at zero distance, added on top of the vanilla blast.
     */
    private float damage = 60.0F;
    private int explosionRadius = 4;
    /**
     * Counts down each tick; 400 ticks is 20 seconds, and reaching zero discards the bomb without
     * exploding.
     */
    private int lifetime = 400;
    private boolean hasExploded = false;

    // 运动状态
    private float prevYRot = 0;
    private float prevXRot = 0;

    public CarpetBombEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    public CarpetBombEntity(Level level) {
        super(ModEntities.CARPET_BOMB.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();

        lifetime--;
        if (lifetime <= 0) {
            discard();
            return;
        }

        // The rotation is saved before this tick changes it, for the getPrevYRot and getPrevXRot
        // getters.
        this.prevYRot = getYRot();
        this.prevXRot = getXRot();

        Vec3 vel = getDeltaMovement();
        // Gravity is 0.045 per tick, drag is 0.99 across and 0.995 vertically; vy 0 becomes −0.045
        // × 0.995 ≈ −0.0448.
        vel = vel.add(0, -0.045, 0);
        vel = new Vec3(vel.x * 0.99, vel.y * 0.995, vel.z * 0.99);
        setDeltaMovement(vel);

        // The velocity is set before the trace, so the path checked matches the step about to be
        // taken.
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            if (isRemoved()) {
                return;
            }
        }

        if (hitResult.getType() == HitResult.Type.MISS) {
            var hitBox = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (hitBox != null) {
                onHitEntity(hitBox);
                if (isRemoved()) {
                    return;
                }
            }
        }

        double newX = getX() + vel.x;
        double newY = getY() + vel.y;
        double newZ = getZ() + vel.z;
        setPos(newX, newY, newZ);

        double hDist = vel.horizontalDistance();
        // Rotation is left as it is when horizontal motion is near zero, as in a straight drop,
        // where atan2 gives no stable yaw.
        if (hDist > 0.001) {
            setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }

        // A smoke puff is added only on the client, a tenth of a tick's travel behind the bomb.
        if (level().isClientSide()) {
            level().addParticle(
                ParticleTypes.SMOKE,
                getX() - (vel.x * 0.1), getY() - (vel.y * 0.1), getZ() - (vel.z * 0.1),
                0, 0.02, 0
            );
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Entity hits and block hits act the same way; the guard keeps a second hit in the same
        // tick from exploding again.
        if (hasExploded) return;
        hasExploded = true;
        createBombExplosion();
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasExploded) return;
        hasExploded = true;
        createBombExplosion();
        discard();
    }

    private void createBombExplosion() {
        if (level().isClientSide()) return;

        Vec3 pos = position();
        // The TNT interaction lets the vanilla explosion break blocks and damage entities by
        // itself before the extra damage below.
        level().explode(this, pos.x, pos.y, pos.z, explosionRadius, Level.ExplosionInteraction.TNT);

        // The filter lets every entity type through, the owner included; only the bomb itself is
        // left out. With radius 4 the range is 8, so an entity 2 blocks away takes 60 × (1 − 2/8)
        // = 45.
        level().getEntities(this, getBoundingBox().inflate(explosionRadius * 2), e -> true)
            .forEach(entity -> {
                double dist = entity.distanceTo(this);
                if (dist < explosionRadius * 2) {
                    float dmg = (float) (damage * (1.0 - dist / (explosionRadius * 2)));
                    entity.hurt(level().damageSources().explosion(this, getOwner()), dmg);
                }
            });

        level().playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.BLOCKS,
            6.0f, 0.5f);

        // The particles are sent from the server to clients.
        if (level() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 25; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                    pos.x + (random.nextGaussian() * 4), pos.y + (random.nextGaussian() * 2.5),
                    pos.z + (random.nextGaussian() * 4), 2, 0.4, 0.8, 0.4, 0.04);
            }

            for (int i = 0; i < 15; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME,
                    pos.x + (random.nextGaussian() * 2.5), pos.y + (random.nextGaussian() * 1.5),
                    pos.z + (random.nextGaussian() * 2.5), 2, 0.2, 0.2, 0.2, 0.06);
            }

            for (int i = 0; i < 10; i++) {
                serverLevel.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                    pos.x + (random.nextGaussian() * 1.5), pos.y + (random.nextGaussian() * 1.5),
                    pos.z + (random.nextGaussian() * 1.5), 1, 0.2, 1.5, 0.2, 0.02);
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The owner is never hit directly; the other rules come from the vanilla check.
        return entity != getOwner() && super.canHitEntity(entity);
    }

    /**
     * Custom render-distance check: 256 block radius (256² = 65536).
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so 65536 is 256².
        return distance < 65536.0; // 256 blocks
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
        // Each field keeps its default when its key is missing from the tag.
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
