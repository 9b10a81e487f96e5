/*
 * Moves a bullet by hand each tick: it casts along its velocity for a hit, lets any hit act, and
 * if still alive moves and adds a small downward pull with no drag. Each entity hit is remembered
 * so a piercing bullet cannot strike it twice, and the pierce count decides when an entity hit
 * ends it. A block hit or a lifetime over sixty ticks always removes it.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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

/**
 * Fast gun bullet with almost no drop. It stops at the first block; with a pierce count it passes
 * through that many entities before it is spent.
 */
public class BulletEntity extends Projectile {
    private static final int MAX_LIFETIME = 60;
    /**
     * No drag is applied, so after 20 ticks the vertical speed is only 0.1 lower.
     */
    private static final double GRAVITY = -0.005;

    private float damage = 5.0F;
    private int pierce = 0;
    /**
     * Entity ids already struck; it is not saved, so it starts empty after a reload.
     */
    private final Set<Integer> hitEntities = new HashSet<>();

    public BulletEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public BulletEntity(Level level, LivingEntity shooter, float damage) {
        super(ModEntities.BULLET.get(), level);
        this.setOwner(shooter);
        this.damage = damage;
        // Starts 0.1 below the shooter's eye height, at the shooter's x and z.
        this.setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
    }

    /**
     * The bullet keeps no synced entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    /** Number of further entities the bullet passes through after the first hit. */
    public void setPierce(int pierce) {
        this.pierce = pierce;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.tickCount > MAX_LIFETIME) {
            this.discard();
            return;
        }
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            this.onHit(hit);
        }
        // Unlike the bolt, a bullet that pierced an entity moves on within the same tick.
        if (this.isRemoved()) return;

        Vec3 vel = this.getDeltaMovement();
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);
        this.setDeltaMovement(vel.add(0, GRAVITY, 0));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Entities struck before are skipped, which stops the next tick's ray from hitting the
        // same target again.
        return entity != this.getOwner() && !(entity instanceof Projectile)
                && !hitEntities.contains(entity.getId())
                && CombatTargetingUtil.canProjectileDamage(this.getOwner(), entity)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        hitEntities.add(target.getId());
        if (!this.level().isClientSide) {
            target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        }
        // Post-decrement: with pierce 2 the first hit checks 2, the second checks 1, the third
        // checks 0 and discards, so two entities are passed through.
        if (pierce-- <= 0) {
            this.discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (this.level() instanceof ServerLevel sl) {
            Vec3 pos = result.getLocation();
            sl.sendParticles(ParticleTypes.SMOKE, pos.x, pos.y, pos.z, 3, 0.05, 0.05, 0.05, 0.01);
        }
        // Any block hit removes the bullet; smoke is sent only from the server.
        this.discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putInt("Pierce", pierce);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Damage")) damage = tag.getFloat("Damage");
        // A missing Pierce reads as 0, so the bullet stops at its first entity.
        pierce = tag.getInt("Pierce");
    }
}
