/*
 * A short-lived visual entity that shows a block state and is flung by the Hell Warden's fissure
 * attack. It applies its own gravity, bounces with damping on the ground, and the server discards
 * it after 200 ticks. The block state is kept as an NBT compound in synced data, so clients can
 * read it and it is written with the entity's save data.
 */
package com.fenravan.iv.world.entity.projectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FissureDebrisEntity extends Entity {
    private static final EntityDataAccessor<CompoundTag> DATA_BLOCK_STATE = SynchedEntityData.defineId(FissureDebrisEntity.class, EntityDataSerializers.COMPOUND_TAG);

    public int lifeTime = 0;
    /**
     * Each instance draws its own tilt in the range -30 to 30 per axis. These values are neither
     * synced nor saved.
     */
    public float tiltX = (random.nextFloat() - 0.5f) * 60.0f;
    public float tiltZ = (random.nextFloat() - 0.5f) * 60.0f;

    public FissureDebrisEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Dirt is shown until setBlockState is called.
        builder.define(DATA_BLOCK_STATE, NbtUtils.writeBlockState(Blocks.DIRT.defaultBlockState()));
    }

    public void setBlockState(BlockState state) {
        this.entityData.set(DATA_BLOCK_STATE, NbtUtils.writeBlockState(state));
    }

    public BlockState getBlockState() {
        // Decodes the tag against the block registry on every call; nothing is cached.
        return NbtUtils.readBlockState(this.level().holderLookup(Registries.BLOCK), this.entityData.get(DATA_BLOCK_STATE));
    }

    @Override
    public void tick() {
        super.tick();
        this.lifeTime++;

        if (!this.isNoGravity() && !this.onGround()) {
            // Adds a fixed pull of 0.04 per tick while airborne.
            this.setDeltaMovement(this.getDeltaMovement().add(0, -0.04, 0));
        }

        this.move(MoverType.SELF, this.getDeltaMovement());

        Vec3 dm = this.getDeltaMovement();
        if (this.onGround()) {
            // On the ground, horizontal speed keeps 70% and vertical speed flips at half strength;
            // landing at -0.4 bounces up at 0.2.
            this.setDeltaMovement(dm.multiply(0.7, -0.5, 0.7));
        } else {
            this.setDeltaMovement(dm.multiply(0.98, 0.98, 0.98));
        }

        // Removal happens only on the server, at lifeTime 201. The age is saved, so reloaded
        // debris does not restart its 200 ticks.
        if (!this.level().isClientSide && this.lifeTime > 200) {
            this.discard();
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        // Type 10 is a compound tag. If it is absent, the current state stays; a missing LifeTime
        // reads as 0.
        if (compound.contains("BlockState", 10)) {
            this.entityData.set(DATA_BLOCK_STATE, compound.getCompound("BlockState"));
        }
        this.lifeTime = compound.getInt("LifeTime");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.put("BlockState", this.entityData.get(DATA_BLOCK_STATE));
        compound.putInt("LifeTime", this.lifeTime);
    }

    @Override
    public boolean canCollideWith(Entity other) {
        // Together with canBeCollidedWith, this makes other moving entities treat the debris as a
        // solid surface.
        return true;
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }
}
