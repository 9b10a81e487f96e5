/*
 * Pairs the block with a LoomBlockEntity and calls the entity's tick() every game tick on both
 * client and server. This class adds no use handler of its own.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.LoomBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The tailor's loom.
 */
public class LoomBlock extends DecorationBlock implements EntityBlock {

    public LoomBlock(BlockBehaviour.Properties properties) {
        // A full 16-unit cube handed to DecorationBlock as the block's box.
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LoomBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is returned for every level and type; the instanceof test keeps tick() from
        // being called on any other block entity.
        return (lvl, pos, st, be) -> {
            if (be instanceof LoomBlockEntity e) e.tick();
        };
    }
}
