/*
 * Gives the sawmill planks a flat DecorationBlock shape and attaches a SawmillPlanksBlockEntity to
 * each placed block; it adds no ticker and no click handling.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.SawmillPlanksBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Planks cut by the sawmill, lying on the conveyor.
 */
public class SawmillPlanksBlock extends DecorationBlock implements EntityBlock {

    public SawmillPlanksBlock(BlockBehaviour.Properties properties) {
        // Block.box counts in sixteenths of a block, so 0 to 4 on Y gives a slab a quarter block
        // high over the full footprint.
        super(properties, Block.box(0, 0, 0, 16, 4, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SawmillPlanksBlockEntity(pos, state);
    }
}
