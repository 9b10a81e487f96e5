/*
 * Flies a projectile in a straight line, checks each tick for a block or entity in the path of its
 * next step, and on contact damages the struck entity and sets off a TNT-style explosion with
 * lightning sounds and particles. A synced calibre scales both damage and blast power, and a
 * synced origin point is saved with the entity. tick drives the flow: lifetime check, hit test,
 * detonation through onHit, then movement and a client-side spark trail.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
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

public class LightningSalvoEntity extends Projectile {

    /**
     * Origin and calibre are kept in synced entity data so clients see the same values; the origin
     * is held as floats here, so coordinates lose precision before being saved as doubles.
     */
    private static final EntityDataAccessor<Float> DATA_ORIGIN_X = SynchedEntityData.defineId(LightningSalvoEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ORIGIN_Y = SynchedEntityData.defineId(LightningSalvoEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ORIGIN_Z = SynchedEntityData.defineId(LightningSalvoEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_CALIBRE  = SynchedEntityData.defineId(LightningSalvoEntity.class, EntityDataSerializers.FLOAT);

    public static final float SPEED = 6.0f;
    /**
     * Ticks after which the entity removes itself without exploding.
     */
    private static final int MAX_LIFETIME = 60;
    private static final float DAMAGE = 45.0f;
    private static final float EXPLOSION_POWER = 4.0f;

    /**
     * Guards detonate so one entity explodes at most once; it is not written to save data.
     */
    private boolean hasExploded = false;

    public LightningSalvoEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    /**
     * Records the spawn position as the origin; velocity and calibre are left to the caller, and
     * with no velocity set the entity stays in place until its lifetime ends.
     */
    public LightningSalvoEntity(Level level, double x, double y, double z) {
        super(ModEntities.LIGHTNING_SALVO.get(), level);
        this.setPos(x, y, z);
        this.setOrigin(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ORIGIN_X, 0.0f);
        builder.define(DATA_ORIGIN_Y, 0.0f);
        builder.define(DATA_ORIGIN_Z, 0.0f);
        builder.define(DATA_CALIBRE,  1.0f);
    }

    public void setCalibre(float calibre) {
        // Clamped to 0.2–2.0, so damage ranges from 9 to 90 and blast power from 0.8 to 8; for
        // example, 0.5 gives 22.5 damage and power 2.
        this.entityData.set(DATA_CALIBRE, Mth.clamp(calibre, 0.2f, 2.0f));
    }

    public float getCalibre() {
        return this.entityData.get(DATA_CALIBRE);
    }

    public void setOrigin(double x, double y, double z) {
        this.entityData.set(DATA_ORIGIN_X, (float) x);
        this.entityData.set(DATA_ORIGIN_Y, (float) y);
        this.entityData.set(DATA_ORIGIN_Z, (float) z);
    }

    public Vec3 getOrigin() {
        return new Vec3(this.entityData.get(DATA_ORIGIN_X),
                this.entityData.get(DATA_ORIGIN_Y),
                this.entityData.get(DATA_ORIGIN_Z));
    }

    @Override
    public void tick() {
        super.tick();

        // Once tickCount passes 60 the salvo disappears silently, with no blast.
        if (this.tickCount > MAX_LIFETIME) {
            this.discard();
            return;
        }

        // The hit test runs along the current step before the move, so a target in this tick's
        // path is struck before the entity passes it.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this,
                entity -> this.canHitEntity(entity));
        if (hit.getType() != HitResult.Type.MISS) {
            this.onHit(hit);
        }

        // A detonation during onHit discards the entity, and moving it or drawing a trail
        // afterwards would act on a removed entity.
        if (this.isRemoved()) return;

        // Position advances by the full delta each tick with no gravity or drag applied here, so
        // the path stays straight at a constant speed.
        this.setPos(this.getX() + this.getDeltaMovement().x,
                this.getY() + this.getDeltaMovement().y,
                this.getZ() + this.getDeltaMovement().z);

        // Crackling arc trail
        spawnTrail();
    }

    private void spawnTrail() {
        // The trail is purely visual and runs only on the client side.
        if (!this.level().isClientSide()) return;
        for (int i = 0; i < 6; i++) {
            this.level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    this.getX() + random.nextGaussian() * 0.35,
                    this.getY() + random.nextGaussian() * 0.35,
                    this.getZ() + random.nextGaussian() * 0.35,
                    random.nextGaussian() * 0.05,
                    random.nextGaussian() * 0.05,
                    random.nextGaussian() * 0.05);
        }
        // Bright white core
        this.level().addParticle(ParticleTypes.END_ROD,
                this.getX(), this.getY(), this.getZ(), 0.0, 0.0, 0.0);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        // When the targeting check refuses this target, the salvo neither damages nor detonates
        // and keeps flying.
        if (!CombatTargetingUtil.canProjectileDamage(this.getOwner(), target)) return;

        float damage = DAMAGE * this.getCalibre();
        // Entities that are neither living nor vehicles take no damage but still trigger the blast
        // below.
        if (target instanceof LivingEntity living) {
            living.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        } else if (target instanceof VehicleEntity vehicle) {
            vehicle.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        }
        detonate();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        detonate();
    }

    private void detonate() {
        if (hasExploded) return;
        hasExploded = true;

        // Clients only discard their copy; sounds, particles and the explosion come from the
        // server so they happen once for all players.
        if (this.level().isClientSide) {
            this.discard();
            return;
        }

        Vec3 pos = this.position();
        BlockPos at = BlockPos.containing(pos);
        // Passing null as the player plays the sound to every nearby player.
        this.level().playSound(null, at, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.BLOCKS, 5.0F, 0.8F);
        this.level().playSound(null, at, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.BLOCKS, 4.0F, 1.1F);

        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    pos.x, pos.y, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    pos.x, pos.y + 0.3, pos.z, 80, 1.6, 1.0, 1.6, 0.5);
            server.sendParticles(ParticleTypes.END_ROD,
                    pos.x, pos.y + 0.3, pos.z, 30, 0.8, 0.8, 0.8, 0.12);
            server.sendParticles(ParticleTypes.LARGE_SMOKE,
                    pos.x, pos.y + 0.4, pos.z, 25, 1.2, 0.6, 1.2, 0.04);
        }

        // Blast strength scales with calibre, so calibre 1.5 gives power 6; TNT interaction lets
        // the blast break blocks as TNT would.
        this.level().explode(this, pos.x, pos.y, pos.z, EXPLOSION_POWER * this.getCalibre(), Level.ExplosionInteraction.TNT);
        this.discard();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Origin is restored only when OriginX is present; otherwise it keeps the synced default
        // of zero.
        if (tag.contains("OriginX")) {
            this.setOrigin(tag.getDouble("OriginX"), tag.getDouble("OriginY"), tag.getDouble("OriginZ"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        Vec3 origin = this.getOrigin();
        tag.putDouble("OriginX", origin.x);
        tag.putDouble("OriginY", origin.y);
        tag.putDouble("OriginZ", origin.z);
    }
}
