/*
 * Simulates a basin that turns water into steam while heated from below, ticking only on the
 * server. While a campfire, soul campfire, fire or soul fire is directly below and water is
 * present, a progress counter rises. Every 200 ticks it uses one water, counts one steam produced
 * and passes one steam to a capture hood directly above, if one is there. updateBlockState mirrors
 * the water amount and an animation steam level into the block state's WATER_LEVEL and STEAM_LEVEL
 * properties, which is how clients see the basin.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.EvaporationBasinBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EvaporationBasinBlockEntity extends BlockEntity {
    /**
     * Kept in 0..MAX_WATER by addWater and lowered one unit at a time by tick.
     */
    private int waterLevel = 0; // Water ready to evaporate
    private int evaporationProgress = 0; // Progress towards next steam conversion
    private int steamProduced = 0; // Total steam produced
    
    private static final int MAX_WATER = 4;
    /**
     * At 20 ticks per second, a full basin of 4 water takes 800 ticks to boil off.
     */
    private static final int EVAPORATION_TIME = 200; // 10 seconds per water level
    
    public EvaporationBasinBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.EVAPORATION_BASIN.get(), pos, blockState);
    }
    
    public void tick() {
        if (level == null || level.isClientSide()) return;
        
        boolean hasHeat = hasFireBelow();
        int steamToShow = 0;
        
        if (hasHeat && waterLevel > 0) {
            evaporationProgress++;
            // The steam display is capped at 3: water 4 shows 3 and water 1 shows 1. It is 0
            // whenever the basin is not heating.
            steamToShow = Math.min(3, waterLevel); // Animate based on water volume
            
            if (evaporationProgress >= EVAPORATION_TIME) {
                evaporationProgress = 0;
                waterLevel--;
                steamProduced++;
                
                // When no hood sits above, the steam is only counted in steamProduced and is not
                // stored anywhere.
                transferSteamToHood();
            }
        } else {
            // Losing heat or running out of water resets progress, so interrupted evaporation
            // starts again from zero.
            evaporationProgress = 0;
        }
        
        // Called every tick, but the block is written only when a property actually differs.
        updateBlockState(steamToShow);
    }
    
    private boolean hasFireBelow() {
        if (level == null) return false;
        BlockPos below = worldPosition.below();
        BlockState belowState = level.getBlockState(below);
        return belowState.is(Blocks.CAMPFIRE) ||
               belowState.is(Blocks.SOUL_CAMPFIRE) ||
               belowState.is(Blocks.FIRE) ||
               belowState.is(Blocks.SOUL_FIRE);
    }
    
    private void transferSteamToHood() {
        if (level == null) return;
        BlockPos above = worldPosition.above();
        BlockState aboveState = level.getBlockState(above);
        // The block type and the entity type are both checked before steam is added.
        if (aboveState.is(ModBlocks.STEAM_CAPTURE_HOOD.get())) {
            BlockEntity be = level.getBlockEntity(above);
            if (be instanceof SteamCaptureHoodBlockEntity hoodEntity) {
                hoodEntity.addSteam(1);
            }
        }
    }
    
    private void updateBlockState(int expectedSteamLevel) {
        if (level == null) return;
        BlockState currentState = level.getBlockState(worldPosition);
        if (currentState.is(ModBlocks.EVAPORATION_BASIN.get())) {
            int currentWater = currentState.getValue(EvaporationBasinBlock.WATER_LEVEL);
            int currentSteam = currentState.getValue(EvaporationBasinBlock.STEAM_LEVEL);
            
            // Skipping unchanged values avoids a block update every tick.
            if (currentWater != waterLevel || currentSteam != expectedSteamLevel) {
                BlockState newState = currentState
                    .setValue(EvaporationBasinBlock.WATER_LEVEL, waterLevel)
                    .setValue(EvaporationBasinBlock.STEAM_LEVEL, expectedSteamLevel);
                level.setBlock(worldPosition, newState, 3);
            }
        }
    }
    
    public boolean canAddWater() {
        return waterLevel < MAX_WATER;
    }
    
    public void addWater(int amount) {
        // Clamped at the maximum; for example 3 + 2 gives 4.
        waterLevel = Math.min(MAX_WATER, waterLevel + amount);
        setChanged();
        // Shows steam level 0 until the next server tick recomputes it from heat and water.
        updateBlockState(0);
    }
    
    public int getWaterLevel() {
        return waterLevel;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("WaterLevel", waterLevel);
        tag.putInt("EvaporationProgress", evaporationProgress);
        tag.putInt("SteamProduced", steamProduced);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as 0, which gives an empty basin.
        waterLevel = tag.getInt("WaterLevel");
        evaporationProgress = tag.getInt("EvaporationProgress");
        steamProduced = tag.getInt("SteamProduced");
    }
}
