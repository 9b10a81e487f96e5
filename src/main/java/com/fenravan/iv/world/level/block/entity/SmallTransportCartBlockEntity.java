/*
 * Small transport cart block entity: it inherits all of its behavior from the cart base class and
 * only passes its registered type and the value 2 to the parent constructor.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SmallTransportCartBlockEntity extends TransportCartBlockEntity {
    public SmallTransportCartBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SMALL_TRANSPORT_CART.get(), pos, state, 2);
    }
}
