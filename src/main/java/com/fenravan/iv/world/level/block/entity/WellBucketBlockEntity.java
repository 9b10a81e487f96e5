/*
 * Tracks a well bucket's water level (0 to 3), its offset on the rope, the position of its linked
 * crank, and whether its block is waterlogged. Each tick compares the current waterlogged value
 * with the previous tick's value, and on the moment of submersion fills the bucket to 3.
 * setWaterLevel and tick both pass the level into the block's HAS_WATER and WATER_LEVEL properties
 * through updateBlockState. All of this state except the previous-tick flag is saved to NBT.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.WellBucketBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * BlockEntity для ведра колодца
 * Хранит уровень воды в ведре, смещение на веревке и связанный рычаг
 */
public class WellBucketBlockEntity extends BlockEntity {
    
    // Состояние воды
    private int waterLevel = 0;
    /**
     * Stored as given, with no range check.
     */
    private int verticalOffset = 0;
    
    // Связанный рычаг
    private BlockPos crankPos = null;
    
    // Флаг для определения нахождения в воде
    private boolean inWater = false;
    /**
     * Set from inWater at the start of each tick and never saved; after a load, the saved InWater
     * value acts as the previous tick's value, so a block already in water is not treated as newly
     * submerged.
     */
    private boolean wasInWater = false;
    
    public WellBucketBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WELL_BUCKET.get(), pos, state);
    }
    
    /**
     * Вызывается каждый тик для обновления состояния воды
     */
    public void tick() {
        if (level == null) return;
        
        // Проверяем нахождение в воде
        wasInWater = inWater;
        BlockState currentState = level.getBlockState(worldPosition);
        // getValue is reached only when the block at this position is still a well bucket, so the
        // property is known to exist; any other block counts as not in water.
        inWater = currentState.is(ModBlocks.WELL_BUCKET.get())
            && currentState.getValue(WellBucketBlock.WATERLOGGED);
        
        // Если только что погрузилось - обновляем визуал
        if (inWater && !wasInWater && waterLevel < 3) {
            waterLevel = 3;
            updateBlockState();
            setChanged();
        }
    }
    
    /**
     * Устанавливает вертикальное смещение ведра на веревке
     */
    public void setVerticalOffset(int offset) {
        this.verticalOffset = offset;
        setChanged();
    }
    
    /**
     * Устанавливает уровень воды в ведре
     */
    public void setWaterLevel(int level) {
        // Clamped to 0 to 3, for example -2 becomes 0 and 5 becomes 3, and the block state is
        // rewritten even if the level did not change.
        this.waterLevel = Math.max(0, Math.min(3, level));
        updateBlockState();
        setChanged();
    }
    
    /**
     * Обновляет визуальное состояние блока
     */
    private void updateBlockState() {
        if (level == null) return;
        
        BlockState currentState = level.getBlockState(worldPosition);
        if (currentState.is(ModBlocks.WELL_BUCKET.get())) {
            // HAS_WATER follows from the level being above zero, and flag 3 triggers a block
            // update and sends the change to clients.
            BlockState newState = currentState
                .setValue(WellBucketBlock.HAS_WATER, waterLevel > 0)
                .setValue(WellBucketBlock.WATER_LEVEL, waterLevel);
            level.setBlock(worldPosition, newState, 3);
        }
    }
    
    /**
     * Связывает ведро с рычагом
     */
    public void connectCrank(BlockPos crankPosition) {
        // A null position is accepted, in which case no crank keys are saved.
        this.crankPos = crankPosition;
        setChanged();
    }
    
    /**
     * Получает уровень воды
     */
    public int getWaterLevel() {
        return waterLevel;
    }
    
    /**
     * Получает вертикальное смещение
     */
    public int getVerticalOffset() {
        return verticalOffset;
    }
    
    /**
     * Проверяет нахождение в воде
     */
    public boolean isInWater() {
        return inWater;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("WaterLevel", waterLevel);
        tag.putInt("VerticalOffset", verticalOffset);
        tag.putBoolean("InWater", inWater);
        if (crankPos != null) {
            tag.putInt("CrankX", crankPos.getX());
            tag.putInt("CrankY", crankPos.getY());
            tag.putInt("CrankZ", crankPos.getZ());
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as 0 or false, and the loaded water level is not clamped the way
        // setWaterLevel clamps it.
        waterLevel = tag.getInt("WaterLevel");
        verticalOffset = tag.getInt("VerticalOffset");
        inWater = tag.getBoolean("InWater");
        // Only CrankX is checked, and when it is absent the current crankPos is kept.
        if (tag.contains("CrankX")) {
            crankPos = new BlockPos(
                tag.getInt("CrankX"),
                tag.getInt("CrankY"),
                tag.getInt("CrankZ")
            );
        }
    }
}
