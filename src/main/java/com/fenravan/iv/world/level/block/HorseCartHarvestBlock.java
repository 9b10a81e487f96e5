/*
 * Specialises the horse cart block with two choices: which block entity subtype a placed cart
 * holds and which cart type it reports to the base class.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.entity.HorseCartHarvestBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Placeable harvest cart; hitched with a lead it becomes a HARVEST cart.
 */
public class HorseCartHarvestBlock extends HorseCartBlock {

    public HorseCartHarvestBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed harvest cart gets its own harvest block entity.
        return new HorseCartHarvestBlockEntity(pos, state);
    }

    @Override
    protected CartEntity.CartType getCartType() {
        // Fixed per block class and independent of state, so every placed block of this kind
        // reports HARVEST.
        return CartEntity.CartType.HARVEST;
    }
}
