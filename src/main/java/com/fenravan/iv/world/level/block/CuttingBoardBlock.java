/*
 * A low board, 12 by 10 pixels and 2 pixels high, that owns a CuttingBoardBlockEntity and calls
 * its instance serverTick once per server tick. The client gets no ticker at all.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.CuttingBoardBlockEntity;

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
 * Cutting board on which the cook cuts ingredients.
 */
public class CuttingBoardBlock extends DecorationBlock implements EntityBlock {

    public CuttingBoardBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(2, 0, 3, 14, 2, 13));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CuttingBoardBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client registers no ticker there, so the block entity's tick work
        // runs only on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // Calls an instance method, unlike the static serverTick used by the camera, so only
            // the entity itself is passed.
            if (be instanceof CuttingBoardBlockEntity e) e.serverTick();
        };
    }
}
