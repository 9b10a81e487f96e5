package com.fenravan.iv.world.level.block.cinema;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCounterBlockEntity;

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
 * Ticket counter of the cinema.
 */
public class CinemaCounterBlock extends DecorationBlock implements EntityBlock {

    public CinemaCounterBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CinemaCounterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof CinemaCounterBlockEntity e) e.serverTick(lvl, pos, st);
        };
    }
}
