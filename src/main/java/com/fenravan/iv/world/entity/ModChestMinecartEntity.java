/*
 * A chest minecart with 27 slots that opens a three-row chest menu, draws no block inside, and
 * drops a chest minecart item. It adds a synced lid angle, saved as "LidAngle", and a synced flag
 * for hiding the chest. Each tick records the lid angle before the rest of the tick runs, so the
 * previous and current values can both be read.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carretilla de mina especial para el sistema de trenes mineros.
 */
public class ModChestMinecartEntity extends AbstractMinecartContainer {
    private static final EntityDataAccessor<Float> DATA_LID_ANGLE = SynchedEntityData.defineId(ModChestMinecartEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Synced to clients but not saved, so the flag goes back to false after a reload.
     */
    private static final EntityDataAccessor<Boolean> DATA_HIDE_CHEST = SynchedEntityData.defineId(ModChestMinecartEntity.class, EntityDataSerializers.BOOLEAN);

    private float prevLidAngle = 0.0f;

    public ModChestMinecartEntity(EntityType<? extends ModChestMinecartEntity> type, Level level) {
        super(type, level);
    }

    public ModChestMinecartEntity(Level level, double x, double y, double z) {
        super(ModEntities.CHEST_MINECART.get(), x, y, z, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LID_ANGLE, 0.0f);
        builder.define(DATA_HIDE_CHEST, false);
    }

    public float getLidAngle() {
        return this.entityData.get(DATA_LID_ANGLE);
    }

    public void setLidAngle(float angle) {
        this.entityData.set(DATA_LID_ANGLE, angle);
    }

    public float getPrevLidAngle() {
        return this.prevLidAngle;
    }

    public boolean isChestHidden() {
        return this.entityData.get(DATA_HIDE_CHEST);
    }

    public void setChestHidden(boolean hidden) {
        this.entityData.set(DATA_HIDE_CHEST, hidden);
    }

    @Override
    public void tick() {
        // Stored before super.tick, so it holds the value from before any change made during this
        // tick.
        this.prevLidAngle = this.getLidAngle();
        super.tick();
    }

    /**
     * Air means no block is drawn inside this cart.
     */
    public BlockState getDisplayBlockState() {
        return Blocks.AIR.defaultBlockState();
    }

    public int getDefaultDisplayOffset() {
        return 8;
    }

    @Override
    public int getContainerSize() {
        // 27 slots fill the three rows of nine in the menu created below.
        return 27;
    }

    @Override
    public AbstractMinecart.Type getMinecartType() {
        return AbstractMinecart.Type.CHEST;
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory playerInventory) {
        return ChestMenu.threeRows(id, playerInventory, this);
    }

    @Override
    protected Item getDropItem() {
        // Breaking the cart drops a chest minecart item.
        return Items.CHEST_MINECART;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("LidAngle", this.getLidAngle());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.setLidAngle(tag.getFloat("LidAngle"));
    }
}
