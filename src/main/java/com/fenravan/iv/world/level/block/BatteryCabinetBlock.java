/*
 * Defines a two-by-two cabinet multiblock whose master part, PART 0, owns a battery cabinet block
 * entity holding cells and fuses. Layout, cell shape and part bookkeeping come from
 * AbstractMultiBlock. A click on any part looks up the owning entity through masterEntity and lets
 * it decide whether a cell was hit. Ticking runs only on the server and only for the master. When
 * the master is replaced by a different block, its cells and fuse stacks drop before the base
 * removal runs.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.BatteryCabinetBlockEntity;
import com.fenravan.iv.world.level.block.multiblock.AbstractMultiBlock;
import com.fenravan.iv.world.level.block.multiblock.MultiBlockLayout;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A cabinet multiblock — 2 wide × 2 tall × 1 deep — holding cells and fuses.
 * Cells are interacted with directly (right-click); contents drop when the
 * master part is removed.
 */
public class BatteryCabinetBlock extends AbstractMultiBlock {
    public static final MapCodec<BatteryCabinetBlock> CODEC = simpleCodec(BatteryCabinetBlock::new);
    public static final MultiBlockLayout LAYOUT = new MultiBlockLayout(2, 2, 1);
    /**
     * Each cell is inset one pixel at the front and back, leaving it 14 pixels deep at full width
     * and height.
     */
    private static final VoxelShape CELL_SHAPE = Block.box(0.0, 0.0, 1.0, 16.0, 16.0, 15.0);

    public BatteryCabinetBlock() {
        // Used by the codec and default registration; noOcclusion matters because the inset shape
        // does not fill the cube, so faces behind it must still render.
        this(BlockBehaviour.Properties.of().strength(3.5f).noOcclusion());
    }

    public BatteryCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties, LAYOUT, CELL_SHAPE);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    protected BlockEntity createMasterEntity(BlockPos pos, BlockState state) {
        return new BatteryCabinetBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Returning null installs no ticker, so client copies and non-master parts never tick and
        // each cabinet ticks once per server tick.
        if (level.isClientSide || state.getValue(PART) != 0) return null;
        return (lvl, pos, st, be) -> {
            // The ticker is generic over the entity type, so this check skips any block entity
            // that is not a cabinet instead of failing a cast.
            if (be instanceof BatteryCabinetBlockEntity cabinet) {
                BatteryCabinetBlockEntity.tick(lvl, pos, st, cabinet);
            }
        };
    }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // When the click does not hit a cell, PASS_TO_DEFAULT_BLOCK_INTERACTION lets the game go
        // on to useWithoutItem, which asks the cabinet again but with the main hand.
        if (masterEntity(level, state, pos) instanceof BatteryCabinetBlockEntity cabinet
                && cabinet.handleCellInteraction(player, hand, hit)) {
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The empty-hand path has no hand argument, so the interaction is always reported as a
        // main-hand use.
        if (masterEntity(level, state, pos) instanceof BatteryCabinetBlockEntity cabinet
                && cabinet.handleCellInteraction(player, InteractionHand.MAIN_HAND, hit)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The same-block check skips state-only changes such as facing or part updates, and only
        // the master holds contents. Dropping before super.onRemove keeps the master's entity
        // readable while its stacks are collected.
        if (!state.is(newState.getBlock()) && state.getValue(PART) == 0
                && level.getBlockEntity(pos) instanceof BatteryCabinetBlockEntity cabinet) {
            Containers.dropContents(level, pos, cabinet.getCells());
            Containers.dropContents(level, pos, cabinet.getFuseStacks());
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
