/*
 * A thrown block whose visible block is a synced registry id string. The throwing constructor sets
 * the owner and block id, and its velocity comes from the caller. Each tick advances the spin and
 * discards the block after 200 ticks. It tests this tick's motion for a hit before moving, then
 * moves by its velocity with drag and gravity. Any hit ends in shatter(), which sends block
 * particles and the break sound on the server and removes the entity.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Block thrown by a stone golem. It flies in an arc, spinning, hurts the entity it hits and
 * shatters on impact without placing the block.
 */
public class ThrownBlockEntity extends Projectile {
    /**
     * Registry key of the displayed block, synced for rendering; it defaults to cobblestone.
     */
    private static final EntityDataAccessor<String> DATA_BLOCK_ID =
            SynchedEntityData.defineId(ThrownBlockEntity.class, EntityDataSerializers.STRING);
    /**
     * Added to the vertical velocity after 0.99 drag each tick. From rest, vy is -0.04 after one
     * tick and -0.0796 after two.
     */
    private static final double GRAVITY = -0.04;
    /**
     * Ticks before the block is discarded in mid-flight, 10 seconds at 20 ticks per second.
     */
    private static final int MAX_LIFETIME = 200;

    /**
     * Damage dealt on an entity hit; saved and reloaded.
     */
    private float damage = 10.0F;
    /**
     * Neither synced nor saved; each side counts it from its own ticks.
     */
    private float rotation = 0.0F;

    public ThrownBlockEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public ThrownBlockEntity(Level level, LivingEntity thrower, BlockState state) {
        super(ModEntities.THROWN_BLOCK.get(), level);
        this.setOwner(thrower);
        // Stored as a "namespace:path" string and parsed back in getBlockState().
        this.entityData.set(DATA_BLOCK_ID, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_BLOCK_ID, "minecraft:cobblestone");
    }

    public String getBlockId() { return this.entityData.get(DATA_BLOCK_ID); }

    /** Spin angle in degrees, advanced 15 per tick. */
    public float getRotation() { return rotation; }

    public void setDamage(float damage) { this.damage = damage; }

    private BlockState getBlockState() {
        // Parses the synced id string back into a block; every shatter uses its default state.
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(getBlockId())).defaultBlockState();
    }

    @Override
    public void tick() {
        super.tick();
        rotation += 15.0F;
        // Checked before hit testing, so an old block vanishes without particles.
        if (this.tickCount > MAX_LIFETIME) {
            this.discard();
            return;
        }
        // Testing the path before moving keeps a fast block from skipping through a target in a
        // single step.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            this.onHit(hit);
            // A hit that shatters has discarded the entity; returning stops a removed entity from
            // moving.
            if (this.isRemoved()) return;
        }
        Vec3 vel = this.getDeltaMovement();
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);
        // Drag is applied before gravity is added.
        this.setDeltaMovement(vel.scale(0.99).add(0, GRAVITY, 0));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Excludes the thrower, so the block cannot hit it on release, and all other projectiles.
        return entity != this.getOwner() && !(entity instanceof Projectile) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!this.level().isClientSide) {
            // Damage is dealt only on the server, with the owner credited as the cause.
            result.getEntity().hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        }
        // shatter() runs on both sides; only the server sends its effects.
        shatter();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        shatter();
    }

    private void shatter() {
        if (this.level() instanceof ServerLevel serverLevel) {
            BlockState state = getBlockState();
            serverLevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    getX(), getY(), getZ(), 30, 0.4, 0.4, 0.4, 0.1);
            // Uses the block's own break sound at a lower pitch of 0.8.
            serverLevel.playSound(null, getX(), getY(), getZ(), state.getSoundType().getBreakSound(),
                    SoundSource.HOSTILE, 1.0F, 0.8F);
        }
        // The entity is removed on either side, whatever it hit.
        this.discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("BlockId", getBlockId());
        tag.putFloat("Damage", damage);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys keep the defaults: cobblestone and 10 damage.
        if (tag.contains("BlockId")) this.entityData.set(DATA_BLOCK_ID, tag.getString("BlockId"));
        if (tag.contains("Damage")) damage = tag.getFloat("Damage");
    }
}
