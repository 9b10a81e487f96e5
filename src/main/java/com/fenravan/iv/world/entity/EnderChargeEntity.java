/*
 * Flies a charge that explodes with TNT block interaction when it hits a block or an entity, and
 * leaves an electrified field behind. Each tick it checks the path along its current velocity,
 * then moves, then applies drag and gravity for the next tick, and on the client it adds a trail
 * of portal particles and sparks. A direct entity hit first deals fixed thrown damage when
 * CombatTargetingUtil allows it and then detonates; a block hit detonates at once. All tuning
 * values are constants, and the charge saves no state of its own.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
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

public class EnderChargeEntity extends Projectile {

    /**
     * Compared with tickCount, so a charge that hits nothing is discarded once it has lived more
     * than 400 ticks.
     */
    private static final int MAX_LIFETIME = 400;
    private static final double GRAVITY = -0.045D;
    /**
     * Each tick the velocity is scaled by DRAG and then GRAVITY is added, so fall speed tends
     * towards -0.045 / 0.005 = -9 blocks per tick.
     */
    private static final double DRAG = 0.995D;
    
    /**
     * Explosion power passed to Level.explode; the field left behind uses FIELD_RADIUS as its
     * radius.
     */
    private static final float EXPLOSION_POWER = 3.0f; 
    private static final float DIRECT_HIT_DAMAGE = 55.0f;
    private static final float FIELD_RADIUS = 5.5f;

    private boolean hasDetonated = false;

    public EnderChargeEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    public EnderChargeEntity(Level level, double x, double y, double z) {
        super(ModEntities.ENDER_CHARGE.get(), level);
        this.setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();

        if (this.tickCount > MAX_LIFETIME) {
            this.discard();
            return;
        }

        // The sweep uses the velocity set last tick, before this tick's drag and gravity are
        // applied.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            this.onHit(hit);
        }

        // A hit discards the charge, so it must not move afterwards.
        if (this.isRemoved()) {
            return;
        }

        Vec3 vel = this.getDeltaMovement();
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);

        // For example, velocity (1, 0, 0) becomes (0.995, -0.045, 0) for the next tick.
        this.setDeltaMovement(vel.scale(DRAG).add(0.0D, GRAVITY, 0.0D));

        spawnTrail();
    }

    private void spawnTrail() {
        // Trail particles are only visual, so the server skips them.
        if (!this.level().isClientSide()) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            this.level().addParticle(
                    ParticleTypes.PORTAL,
                    this.getX() + this.random.nextGaussian() * 0.25D,
                    this.getY() + this.random.nextGaussian() * 0.25D,
                    this.getZ() + this.random.nextGaussian() * 0.25D,
                    this.random.nextGaussian() * 0.02D,
                    this.random.nextGaussian() * 0.02D,
                    this.random.nextGaussian() * 0.02D
            );
        }

        for (int i = 0; i < 2; i++) {
            this.level().addParticle(
                    ParticleTypes.ELECTRIC_SPARK,
                    this.getX() + this.random.nextGaussian() * 0.2D,
                    this.getY() + this.random.nextGaussian() * 0.2D,
                    this.getZ() + this.random.nextGaussian() * 0.2D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        // Damage is dealt only when the targeting check allows it, and only to vehicles or living
        // entities, but the charge detonates on any entity hit either way.
        if (CombatTargetingUtil.canProjectileDamage(this.getOwner(), target)) {
            if (target instanceof VehicleEntity vehicle) {
                vehicle.hurt(this.damageSources().thrown(this, this.getOwner()), DIRECT_HIT_DAMAGE);
            } else if (target instanceof LivingEntity living) {
                living.hurt(this.damageSources().thrown(this, this.getOwner()), DIRECT_HIT_DAMAGE);
            }
        }
        detonate();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        detonate();
    }

    private void detonate() {
        // One-shot flag, so a repeated hit callback cannot detonate twice.
        if (this.hasDetonated) {
            return;
        }
        this.hasDetonated = true;

        // The client copy just disappears; the sounds, particles, explosion and field all come
        // from the server.
        if (this.level().isClientSide) {
            this.discard();
            return;
        }

        Vec3 pos = this.position();

        this.level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.ENDER_EYE_DEATH, SoundSource.HOSTILE, 4.0F, 0.6F);
        this.level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 4.0F, 1.0F);

        if (this.level() instanceof net.minecraft.server.level.ServerLevel server) {
            server.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    pos.x, pos.y, pos.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            server.sendParticles(ParticleTypes.PORTAL,
                    pos.x, pos.y + 0.5D, pos.z, 120, 2.0D, 1.2D, 2.0D, 0.6D);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    pos.x, pos.y + 0.3D, pos.z, 90, 2.2D, 0.8D, 2.2D, 0.5D);
        }

        this.level().explode(this, pos.x, pos.y, pos.z, EXPLOSION_POWER, Level.ExplosionInteraction.TNT);

        // The field spawns at the blast point after the explosion. setOwner is called only when
        // the owner is a living entity.
        ElectrifiedFieldEntity field = new ElectrifiedFieldEntity(this.level(), pos.x, pos.y, pos.z, FIELD_RADIUS);
        if (this.getOwner() instanceof LivingEntity livingOwner) {
            field.setOwner(livingOwner);
        }
        this.level().addFreshEntity(field);

        this.discard();
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag nbt) {
        // Only the base projectile data is stored, so the detonation flag starts false after a
        // reload.
        super.readAdditionalSaveData(nbt);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag nbt) {
        super.addAdditionalSaveData(nbt);
    }
}
