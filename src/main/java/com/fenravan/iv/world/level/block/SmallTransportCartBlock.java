/*
 * Small variant of TransportCartBlock: it supplies a SmallTransportCartBlockEntity for each placed
 * block and reports SMALL_TRANSPORT as its cart type through the getCartType override.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.entity.SmallTransportCartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The small transport cart.
 */
public class SmallTransportCartBlock extends TransportCartBlock {

    public SmallTransportCartBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SmallTransportCartBlockEntity(pos, state);
    }

    @Override
    protected CartEntity.CartType getCartType() {
        // A fixed constant, the same for every state and position of this block.
        return CartEntity.CartType.SMALL_TRANSPORT;
    }
}
