/*
 * Moves a bolt itself each tick: it first casts along its velocity for a hit, then moves, then
 * applies drag and gravity unless flat, then turns to face its flight. An entity hit deals damage
 * and removes the bolt; a block hit pins it in place and sets a synced in-ground flag, after which
 * ticks only count toward the lifetime. Damage, lifetime, flat and in-ground survive saving.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
 * Heavy bolt shot by ballistas, crossbow emplacements and breeze batteries. It drops under
 * gravity unless set flat, damages the first entity it hits and sticks in blocks until its
 * lifetime ends.
 */
public class BallistaBoltEntity extends Projectile {
    /**
     * Synced so clients also stop moving a stuck bolt; written by onHitBlock and on load.
     */
    private static final EntityDataAccessor<Boolean> DATA_IN_GROUND =
            SynchedEntityData.defineId(BallistaBoltEntity.class, EntityDataSerializers.BOOLEAN);
    private static final double GRAVITY = -0.05;
    /**
     * Applied after each move: a velocity of (1, 0, 0) becomes (0.99, -0.05, 0) for the next tick.
     */
    private static final double DRAG = 0.99;

    private float damage = 12.0F;
    /**
     * In ticks; the bolt is discarded once tickCount passes it, stuck or not.
     */
    private int lifetime = 200;
    private boolean flat = false;

    public BallistaBoltEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public BallistaBoltEntity(Level level, double x, double y, double z) {
        super(ModEntities.BALLISTA_BOLT.get(), level);
        this.setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_IN_GROUND, false);
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    /** A flat bolt flies straight, without gravity or drag. */
    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public boolean isInGround() {
        return this.entityData.get(DATA_IN_GROUND);
    }

    /**
     * Speed above one block per tick: (0.8, 0.6, 0) has length exactly 1.0 and is not fast.
     */
    public boolean isMovingFast() {
        return this.getDeltaMovement().length() > 1.0;
    }

    @Override
    public void tick() {
        super.tick();
        // With a lifetime of 200 the bolt lives through tick 200 and goes on tick 201.
        if (this.tickCount > lifetime) {
            this.discard();
            return;
        }
        if (isInGround()) return;

        // Looks along this tick's velocity from the current position, using canHitEntity to filter
        // entities.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            this.onHit(hit);
            // An entity hit discards the bolt and a block hit pins it, so either way it must not
            // move on.
            if (this.isRemoved() || isInGround()) return;
        }

        Vec3 vel = this.getDeltaMovement();
        // The move uses the velocity from before drag and gravity; the updated velocity is only
        // used next tick.
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);
        if (!flat) {
            vel = vel.scale(DRAG).add(0, GRAVITY, 0);
            this.setDeltaMovement(vel);
        }
        // Facing comes from the new velocity: yaw atan2(x, z), pitch atan2(y, horizontal); (0, 0,
        // 1) gives yaw 0 and pitch 0. Near-vertical motion keeps the last facing.
        double hDist = vel.horizontalDistance();
        if (hDist > 0.001) {
            this.setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            this.setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The owner and other projectiles are never hit, and the combat targeting check must also
        // allow the target.
        return entity != this.getOwner() && !(entity instanceof Projectile)
                && CombatTargetingUtil.canProjectileDamage(this.getOwner(), entity)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!this.level().isClientSide) {
            // Damage is dealt only on the server, but the bolt is discarded on both sides.
            result.getEntity().hurt(this.damageSources().thrown(this, this.getOwner()), damage);
            this.level().playSound(null, getX(), getY(), getZ(), SoundEvents.ARROW_HIT, SoundSource.NEUTRAL, 1.0F, 0.8F);
        }
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // The bolt stays stuck where it hit until its lifetime runs out.
        Vec3 hitPos = result.getLocation();
        // Snapping to the exact hit point keeps the bolt drawn where it struck.
        this.setPos(hitPos.x, hitPos.y, hitPos.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.entityData.set(DATA_IN_GROUND, true);
        if (!this.level().isClientSide) {
            this.level().playSound(null, getX(), getY(), getZ(), SoundEvents.ARROW_HIT, SoundSource.NEUTRAL, 1.0F, 0.6F);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putInt("Lifetime", lifetime);
        tag.putBoolean("Flat", flat);
        tag.putBoolean("InGround", isInGround());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing Damage or Lifetime keep their defaults; missing Flat or InGround read as false.
        if (tag.contains("Damage")) damage = tag.getFloat("Damage");
        if (tag.contains("Lifetime")) lifetime = tag.getInt("Lifetime");
        flat = tag.getBoolean("Flat");
        this.entityData.set(DATA_IN_GROUND, tag.getBoolean("InGround"));
    }
}
