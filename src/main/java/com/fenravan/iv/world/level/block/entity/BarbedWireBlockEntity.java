/*
 * A block entity with no state or behaviour of its own, tied to the barbed wire block entity type
 * registered in ModBlockEntities.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BarbedWireBlockEntity extends BlockEntity {

    public BarbedWireBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.BARBED_WIRE.get(), pos, blockState);
    }
}
