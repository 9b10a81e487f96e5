/*
 * Specialises the transport cart block entity with its own registered type and passes the parent
 * constructor a capacity of 6 item slots.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Large Transport Cart Block Entity
 * Has 6 item slots
 */
public class LargeTransportCartBlockEntity extends TransportCartBlockEntity {
    
    public LargeTransportCartBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.LARGE_TRANSPORT_CART.get(), pos, blockState, 6);  // 6 slots
    }
}
