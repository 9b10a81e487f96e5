/*
 * Keeps all of TransportCartBlock's behaviour and changes two hooks: the block entity it creates,
 * a LargeTransportCartBlockEntity, and the cart type it reports.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.entity.LargeTransportCartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The large transport cart.
 */
public class LargeTransportCartBlock extends TransportCartBlock {

    public LargeTransportCartBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LargeTransportCartBlockEntity(pos, state);
    }

    /**
     * Overrides the parent's cart type hook, so this block reports LARGE_TRANSPORT instead.
     */
    @Override
    protected CartEntity.CartType getCartType() {
        return CartEntity.CartType.LARGE_TRANSPORT;
    }
}
