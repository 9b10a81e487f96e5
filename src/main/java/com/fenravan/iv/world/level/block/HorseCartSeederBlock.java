/*
 * Specialises the horse cart block with the seeder block entity subtype and the SEEDER cart type,
 * and leaves everything else to the base class.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.entity.HorseCartSeederBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Placeable seeder cart; hitched with a lead it becomes a SEEDER cart.
 */
public class HorseCartSeederBlock extends HorseCartBlock {

    public HorseCartSeederBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every placed seeder cart holds a seeder block entity of its own.
        return new HorseCartSeederBlockEntity(pos, state);
    }

    @Override
    protected CartEntity.CartType getCartType() {
        // The type is constant for this class and ignores the state, so every block of this class
        // reports SEEDER.
        return CartEntity.CartType.SEEDER;
    }
}
