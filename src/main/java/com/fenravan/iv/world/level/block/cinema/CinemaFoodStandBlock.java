/*
 * A decorative block that creates a CinemaFoodStandBlockEntity for every state and hands all its
 * behaviour to that entity's serverTick.
 */
package com.fenravan.iv.world.level.block.cinema;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaFoodStandBlockEntity;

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
 * Food stand of the cinema.
 */
public class CinemaFoodStandBlock extends DecorationBlock implements EntityBlock {

    public CinemaFoodStandBlock(BlockBehaviour.Properties properties) {
        // Full footprint, fourteen sixteenths tall.
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every state gets an entity, so the ticker below always finds one.
        return new CinemaFoodStandBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker, so the stand's logic runs only on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // The type check guards against a block entity of another kind at this position.
            if (be instanceof CinemaFoodStandBlockEntity e) e.serverTick(lvl, pos, st);
        };
    }
}
