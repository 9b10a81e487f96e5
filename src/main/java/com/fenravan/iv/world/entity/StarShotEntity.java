/*
 * A projectile that moves itself each tick, slowing by drag and pulling down by gravity, and
 * disappears after a fixed lifetime. Each tick it tests its move vector for a hit. An entity hit
 * that CombatTargetingUtil allows deals the stored damage, and that hit or any block hit leads to
 * one detonation: sound, particles, explosion, then removal. The damage value is its only custom
 * state and is kept in save data under "Damage".
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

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

public class StarShotEntity extends Projectile {

    private static final int MAX_LIFETIME = 120;
    private static final double DRAG = 0.99;
    private static final double GRAVITY = -0.015;
    private static final float EXPLOSION_POWER = 2.5F;

    /**
     * Default used by the type-only constructor; the owner constructor and saved data overwrite
     * it.
     */
    private float damage = 60.0F;
    /**
     * Keeps detonate from running its effects twice for the same shot.
     */
    private boolean hasDetonated = false;

    public StarShotEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    public StarShotEntity(Level level, LivingEntity owner, float damage) {
        super(ModEntities.STAR_SHOT.get(), level);
        this.setOwner(owner);
        this.damage = damage;
        // Starts just below the owner's eyes with no velocity of its own, so the caller must set
        // delta movement or the shot only drops under gravity.
        this.setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public float getDamage() {
        return damage;
    }

    @Override
    public void tick() {
        super.tick();
        // With a lifetime of 120 the shot is removed at tickCount 121 without exploding.
        if (this.tickCount > MAX_LIFETIME) {
            this.discard();
            return;
        }

        // The hit test runs before the move, covering the path from the current position to the
        // next one.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            this.onHit(hit);
        }

        // onHit can discard the shot through detonate, so movement stops here in that case.
        if (this.isRemoved()) return;

        Vec3 vel = this.getDeltaMovement();
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);
        // Drag is applied before gravity: a vertical speed of 0 becomes -0.015, then -0.015 × 0.99
        // - 0.015 = -0.02985 on the following tick.
        this.setDeltaMovement(vel.scale(DRAG).add(0, GRAVITY, 0));

        spawnTrail();
    }

    private void spawnTrail() {
        if (!this.level().isClientSide()) return;
        for (int i = 0; i < 2; i++) {
            this.level().addParticle(ParticleTypes.END_ROD,
                this.getX() + this.random.nextGaussian() * 0.12,
                this.getY() + this.random.nextGaussian() * 0.12,
                this.getZ() + this.random.nextGaussian() * 0.12,
                0, 0, 0);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();

        // If the check fails the shot neither hurts the target nor detonates, and keeps flying.
        if (!CombatTargetingUtil.canProjectileDamage(this.getOwner(), target)) return;

        if (target instanceof VehicleEntity veh) {
            veh.hurt(this.damageSources().thrown(this, this.getOwner()), this.damage);
        } else if (target instanceof StarDomeEntity starDome) {
            starDome.hurt(this.damageSources().thrown(this, this.getOwner()), this.damage);
        } else if (target instanceof LivingEntity living) {
            living.hurt(this.damageSources().thrown(this, this.getOwner()), this.damage);
        }

        // Any other entity type takes no direct damage but still sets off the explosion.
        detonate();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        detonate();
    }

    private void detonate() {
        if (hasDetonated) return;
        hasDetonated = true;

        Vec3 pos = this.position();
        // Only the server copy plays the sound, sends particles and explodes; the client copy just
        // removes itself.
        if (!this.level().isClientSide) {
            this.level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 3.5F, 0.7F);
        } else {
            this.discard();
            return;
        }

        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
            sl.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, 25, 0.5, 0.5, 0.5, 0.25);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y + 0.2, pos.z, 18, 0.7, 0.4, 0.7, 0.03);
        }

        // The shot itself is passed as the explosion source, with block damage handled the way TNT
        // does it.
        this.level().explode(this, pos.x, pos.y, pos.z, EXPLOSION_POWER,
            Level.ExplosionInteraction.TNT);

        this.discard();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // When the key is missing, the current damage value is kept.
        if (tag.contains("Damage")) {
            this.damage = tag.getFloat("Damage");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", this.damage);
    }
}
