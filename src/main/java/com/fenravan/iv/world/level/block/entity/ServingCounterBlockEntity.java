/*
 * Block entity for the serving counter with no state, ticking or saved data; it only ties its
 * registered type to a block position.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServingCounterBlockEntity extends BlockEntity {

    public ServingCounterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SERVING_COUNTER.get(), pos, state);
    }
}
