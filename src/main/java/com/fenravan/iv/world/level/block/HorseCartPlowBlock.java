/*
 * Specialises the horse cart block with the plow block entity subtype and the PLOW cart type, and
 * leaves all other behaviour to the base class.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.entity.HorseCartPlowBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Placeable plow cart; hitched with a lead it becomes a PLOW cart.
 */
public class HorseCartPlowBlock extends HorseCartBlock {

    public HorseCartPlowBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed plow cart gets a plow-specific block entity.
        return new HorseCartPlowBlockEntity(pos, state);
    }

    @Override
    protected CartEntity.CartType getCartType() {
        // The value does not depend on the block state, so every block of this class reports PLOW.
        return CartEntity.CartType.PLOW;
    }
}
