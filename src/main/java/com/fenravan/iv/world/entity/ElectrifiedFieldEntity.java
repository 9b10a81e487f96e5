package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Temporary circular zone of electricity.
 * Any non-owner living entity inside the zone gets periodically shocked
 * until the field expires. Also damages vehicles caught inside.
 *
 * Radius and remaining life are synced to clients for FX.
 */
public class ElectrifiedFieldEntity extends Entity {

    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(ElectrifiedFieldEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_LIFE =
            SynchedEntityData.defineId(ElectrifiedFieldEntity.class, EntityDataSerializers.INT);

    /**
     * A new field decrements 119, 118, … and shocks at 100, 80, 60, 40 and 20; at 0 it is
     * discarded before the shock check, giving five shocks in total.
     */
    public static final int DEFAULT_LIFE = 120;   // 6 seconds at 20 TPS
    private static final int SHOCK_INTERVAL = 20; // 1 hit per second while inside
    private static final float SHOCK_DAMAGE = 6F;

    private LivingEntity owner;

    public ElectrifiedFieldEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public ElectrifiedFieldEntity(Level level, double x, double y, double z, float radius) {
        super(ModEntities.ELECTRIFIED_FIELD.get(), level);
        setPos(x, y, z);
        this.entityData.set(DATA_RADIUS, radius);
        this.entityData.set(DATA_LIFE, DEFAULT_LIFE);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        // Defaults apply when the entity is created from its type alone, for example when loading,
        // before saved values are read.
        builder.define(DATA_RADIUS, 4.0F);
        builder.define(DATA_LIFE, DEFAULT_LIFE);
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    public float getRadius() {
        return this.entityData.get(DATA_RADIUS);
    }

    public int getRemainingLife() {
        return this.entityData.get(DATA_LIFE);
    }

    public float getStrength() {
        // Fraction of the initial life left, from 1.0 down toward 0; it can exceed 1 if a saved
        // life is larger than DEFAULT_LIFE.
        return getRemainingLife() / (float) DEFAULT_LIFE;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            spawnArcs();
            return;
        }

        // Only the server writes DATA_LIFE; clients see the lowered value through sync.
        int life = getRemainingLife() - 1;
        this.entityData.set(DATA_LIFE, life);
        if (life <= 0) {
            discard();
            return;
        }

        if (life % SHOCK_INTERVAL == 0) {
            shockEveryoneInside();
        }
    }

    private void shockEveryoneInside() {
        float radius = getRadius();
        // The box runs from one block below the center up to radius above it, and the
        // squared-distance check below then keeps only entities within a sphere of that radius
        // around the center.
        AABB area = new AABB(getX() - radius, getY() - 1, getZ() - radius,
                getX() + radius, getY() + radius, getZ() + radius);
        // At life 100 this gives 6 * 100/120 = 5.0; at life 20, 20/120 ≈ 0.17 is raised to 0.35,
        // giving 2.1.
        float damage = SHOCK_DAMAGE * Math.max(0.35F, getStrength());

        for (LivingEntity victim : this.level().getEntitiesOfClass(LivingEntity.class, area)) {
            // A null owner matches no victim, so every living entity in range is hit.
            if (victim == this.owner) continue;
            if (victim.distanceToSqr(this) > radius * radius) continue;
            victim.hurt(damageSources().lightningBolt(), damage);
        }

        // Vehicles are hit without the owner check and take the same scaled damage.
        for (VehicleEntity vehicle : this.level().getEntitiesOfClass(VehicleEntity.class, area)) {
            if (vehicle.distanceToSqr(this) > radius * radius) continue;
            vehicle.hurt(damageSources().lightningBolt(), damage);
        }

        this.level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 1.2F, 1.8F);
    }

    private void spawnArcs() {
        float radius = getRadius();
        // A full field draws 10 sparks per tick; below about 15% strength the count bottoms out at
        // 2.
        int count = Math.max(2, Math.round(10 * getStrength()));
        for (int i = 0; i < count; i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            // Using the square root of a uniform value spreads points evenly over the disc's area
            // instead of crowding them near the center.
            double r = Math.sqrt(this.random.nextDouble()) * radius;
            double px = getX() + Math.cos(a) * r;
            double pz = getZ() + Math.sin(a) * r;
            this.level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    px, getY() + 0.1 + this.random.nextDouble() * 0.4, pz, 0, 0.04, 0);
        }
        if (this.random.nextInt(3) == 0) {
            this.level().addParticle(ParticleTypes.PORTAL,
                    getX() + this.random.nextGaussian() * radius * 0.5,
                    getY() + this.random.nextDouble() * 1.5,
                    getZ() + this.random.nextGaussian() * radius * 0.5,
                    0, 0, 0);
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Each value is overwritten only when its key is present, so a tag missing a key keeps the
        // defined default.
        if (tag.contains("Radius")) this.entityData.set(DATA_RADIUS, tag.getFloat("Radius"));
        if (tag.contains("Life")) this.entityData.set(DATA_LIFE, tag.getInt("Life"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Radius", getRadius());
        tag.putInt("Life", getRemainingLife());
    }
}
