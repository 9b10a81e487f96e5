/*
 * Declares a low decoration block, twelve pixels tall, with an OCCUPIED flag in its state. It is
 * drawn by a block entity renderer and calls its block entity's static tick on both client and
 * server.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.HackblockBlockEntity;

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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Execution block; OCCUPIED while a condemned is placed on it.
 */
public class HackblockBlock extends DecorationBlock implements EntityBlock {

    /**
     * As a state property, each value is a separate block state, so changing it replaces the block
     * state at this position.
     */
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");

    public HackblockBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 12, 16));
        // Builds on the parent's default state, so any properties the base class registers keep
        // their defaults.
        registerDefaultState(defaultBlockState().setValue(OCCUPIED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties are added first so that any it defines stay part of the state.
        super.createBlockStateDefinition(builder);
        builder.add(OCCUPIED);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Turns off the static model and leaves all drawing to a block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HackblockBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            // There is no side check, so client copies tick as well.
            if (be instanceof HackblockBlockEntity e) HackblockBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
