/*
 * Holds up to four units of steam for a hood block. While any steam is present, it turns one unit
 * into one unit of water every 100 server ticks and hands it to an adjacent water pipe or water
 * tank. Other code feeds steam through addSteam. tick advances the condensation timer, calls
 * transferWaterToConnectedPipe when the timer fills, then mirrors the stored amount into the
 * block's STEAM_AMOUNT property. Both the steam amount and the timer persist through saves.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.SteamCaptureHoodBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * SteamCaptureHoodBlockEntity - Collects steam and converts it to water when connected to a water pipe or tank
 */
public class SteamCaptureHoodBlockEntity extends BlockEntity {
    /**
     * Kept between 0 and MAX_STEAM by addSteam, and lowered by one per successful transfer.
     */
    private int steamCollected = 0;
    /**
     * Ticks toward CONDENSATION_TIME. It only advances while steam is held and returns to 0 on
     * every attempt, whether or not a neighbour took the water.
     */
    private int condensationProgress = 0;
    
    private static final int MAX_STEAM = 4;
    private static final int CONDENSATION_TIME = 100; // ticks (5 seconds at 20 TPS)

    public SteamCaptureHoodBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.STEAM_CAPTURE_HOOD.get(), pos, blockState);
    }

    public void tick() {
        // Both condensation and the block-state write run only on the server.
        if (this.level == null || this.level.isClientSide) return;

        // Gradually condense steam into water
        if (steamCollected > 0) {
            // With 3 steam and a neighbour that always accepts, one unit leaves at ticks 100, 200
            // and 300. If no neighbour accepts, the steam stays and another full 100 ticks pass
            // before the next try.
            condensationProgress++;
            if (condensationProgress >= CONDENSATION_TIME) {
                condensationProgress = 0;
                transferWaterToConnectedPipe();
            }
        }

        // Update block state based on steam amount
        updateBlockState();
    }

    private void transferWaterToConnectedPipe() {
        if (this.level == null) return;
        
        // Check all horizontal directions for water pipe or tank
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Directions are tried in Direction.Plane.HORIZONTAL order, and the first neighbour
            // that accepts gets the unit; the early returns limit each call to one unit.
            BlockPos pipePos = worldPosition.relative(dir);
            BlockState pipeState = level.getBlockState(pipePos);
            
            // Try water pipe first
            if (pipeState.is(ModBlocks.WATER_PIPE.get())) {
                // Both the block type and the block-entity type must match, so a pipe block
                // without a WaterPipeBlockEntity is passed over.
                if (level.getBlockEntity(pipePos) instanceof WaterPipeBlockEntity pipeEntity) {
                    if (pipeEntity.canReceiveWater()) {
                        pipeEntity.addWater(1);
                        steamCollected--;
                        this.setChanged();
                        return;
                    }
                }
            }
            
            // Try water tank
            if (pipeState.is(ModBlocks.WATER_TANK.get())) {
                if (level.getBlockEntity(pipePos) instanceof WaterTankBlockEntity tankEntity) {
                    if (tankEntity.canAddWater()) {
                        tankEntity.addWater(1);
                        steamCollected--;
                        this.setChanged();
                        return;
                    }
                }
            }
        }
    }

    private void updateBlockState() {
        if (this.level == null) return;
        
        BlockState currentState = level.getBlockState(worldPosition);
        if (currentState.is(ModBlocks.STEAM_CAPTURE_HOOD.get())) {
            // Comparing before setBlock avoids a block update on every tick when the amount has
            // not changed.
            int stateSteam = currentState.getValue(SteamCaptureHoodBlock.STEAM_AMOUNT);
            if (stateSteam != steamCollected) {
                // Flag 3 notifies neighbours and sends the new state to clients, which is how the
                // visible steam level follows steamCollected.
                level.setBlock(worldPosition, 
                    currentState.setValue(SteamCaptureHoodBlock.STEAM_AMOUNT, steamCollected), 
                    3);
            }
        }
    }

    public void addSteam(int amount) {
        // Clamped at MAX_STEAM: with 3 stored, adding 2 leaves 4 and the extra unit is dropped.
        steamCollected = Math.min(MAX_STEAM, steamCollected + amount);
        this.setChanged();
    }

    public int getSteamCollected() {
        return steamCollected;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("SteamCollected", steamCollected);
        tag.putInt("CondensationProgress", condensationProgress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys load as 0.
        steamCollected = tag.getInt("SteamCollected");
        condensationProgress = tag.getInt("CondensationProgress");
    }
}
