/*
 * Specialises the horse cart block with the water cart block entity subtype and the WATER cart
 * type, and inherits every other behaviour.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.entity.HorseCartWaterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Placeable water cart; hitched with a lead it becomes a WATER cart.
 */
public class HorseCartWaterBlock extends HorseCartBlock {

    public HorseCartWaterBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every placed water cart gets its own water cart block entity.
        return new HorseCartWaterBlockEntity(pos, state);
    }

    @Override
    protected CartEntity.CartType getCartType() {
        // Constant for this class and independent of state, so each block of this class answers
        // WATER.
        return CartEntity.CartType.WATER;
    }
}
