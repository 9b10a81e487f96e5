/*
 * Full-cube DecorationBlock drawn by its StrandschaukelBlockEntity instead of a block model. Each
 * placed block gets that entity, and the static StrandschaukelBlockEntity.tick is called every
 * game tick on both client and server.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.StrandschaukelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Beach swing; the swinging seat is drawn by its block entity.
 */
public class StrandschaukelBlock extends DecorationBlock implements EntityBlock {

    public StrandschaukelBlock(BlockBehaviour.Properties properties) {
        // Spans all sixteen pixels on every axis, the whole block cell.
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED removes the block from the chunk mesh, so without a block entity
        // renderer nothing would be seen.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StrandschaukelBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client check, so tick runs on both sides.
        return (lvl, pos, st, be) -> {
            if (be instanceof StrandschaukelBlockEntity e) StrandschaukelBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
