/*
 * Gives the serving counter a DecorationBlock shape and creates a ServingCounterBlockEntity for
 * each placed block; there is no ticker and no click handling.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.ServingCounterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Serving counter of a restaurant.
 */
public class ServingCounterBlock extends DecorationBlock implements EntityBlock {

    public ServingCounterBlock(BlockBehaviour.Properties properties) {
        // Y runs from 0 to 14 of 16 pixels, so the counter stops two pixels short of a full block
        // over the whole footprint.
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ServingCounterBlockEntity(pos, state);
    }
}
