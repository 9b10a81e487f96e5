package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.FoodPotBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * FoodPotBlockEntity - BlockEntity for food pots
 *
 * Supplies the pot rendering colors and the displayed food type
 */
public class FoodPotBlockEntity extends BlockEntity {

    public FoodPotBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.FOOD_POT.get(), pos, blockState);
    }

    /**
     * Get the food type from the Block State
     */
    public FoodPotBlock.FoodType getFoodType() {
        BlockState state = getBlockState();
        if (state.hasProperty(FoodPotBlock.FOOD_TYPE)) {
            return state.getValue(FoodPotBlock.FOOD_TYPE);
        }
        // Used when the block state lacks FOOD_TYPE.
        return FoodPotBlock.FoodType.SOUP; // Fallback
    }

    /**
     * Get the color for the pot itself (gray)
     */
    public int getPotColor() {
        // Fixed RGB gray, independent of food type.
        return 0xA0A0A0; // Gray pot color
    }

    /**
     * Get color based on food type (simplified)
     */
    public int getFoodColor() {
        return getFoodType().getFoodColor();
    }
}
