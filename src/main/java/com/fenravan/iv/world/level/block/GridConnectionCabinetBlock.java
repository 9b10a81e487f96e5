/*
 * Declares a two-cell vertical multiblock whose PART 0 cell is the master and holds the cabinet
 * block entity made by createMasterEntity. Both use paths find that master entity through
 * masterEntity, from whichever cell was clicked, and hand the click to its handleFuseInteraction;
 * when it declines, vanilla handling takes over. Ticking runs only on the server and only for the
 * master cell. Removing the master drops the fuses it holds before the base class cleans up.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.GridConnectionCabinetBlockEntity;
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
 * The grid-connection cabinet multiblock — 1 wide × 2 tall × 1 deep — with a fuse rack behind a
 * door and the input and output terminals below it. Clicks on either part go to the master.
 */
public class GridConnectionCabinetBlock extends AbstractMultiBlock {
    public static final MapCodec<GridConnectionCabinetBlock> CODEC = simpleCodec(GridConnectionCabinetBlock::new);
    /**
     * One wide, two tall and one deep, with PART 0 marking the master cell.
     */
    public static final MultiBlockLayout LAYOUT = new MultiBlockLayout(1, 2, 1);
    /**
     * Every cell uses the same inset column, one pixel in from each horizontal edge and full
     * height.
     */
    private static final VoxelShape CELL_SHAPE = Block.box(1.0, 0.0, 1.0, 15.0, 16.0, 15.0);

    public GridConnectionCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties, LAYOUT, CELL_SHAPE);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    protected BlockEntity createMasterEntity(BlockPos pos, BlockState state) {
        return new GridConnectionCabinetBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Returning null stops the engine from ticking the client copy and every non-master cell,
        // so only the master cabinet's tick runs on the server.
        if (level.isClientSide || state.getValue(PART) != 0) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof GridConnectionCabinetBlockEntity cabinet) {
                GridConnectionCabinetBlockEntity.tick(lvl, pos, st, cabinet);
            }
        };
    }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                           Player player, InteractionHand hand, BlockHitResult hit) {
        // handleFuseInteraction both carries out the action and reports whether it handled the
        // click. A false result passes on to the default block interaction, which is
        // useWithoutItem below.
        if (masterEntity(level, state, pos) instanceof GridConnectionCabinetBlockEntity cabinet
                && cabinet.handleFuseInteraction(player, hand, hit)) {
            // sidedSuccess yields SUCCESS on the client, which swings the hand, and CONSUME on the
            // server.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                            BlockHitResult hit) {
        if (masterEntity(level, state, pos) instanceof GridConnectionCabinetBlockEntity cabinet
                && cabinet.handleFuseInteraction(player, InteractionHand.MAIN_HAND, hit)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The fuses drop once, from the master that holds them.
        if (!state.is(newState.getBlock()) && state.getValue(PART) == 0
                && level.getBlockEntity(pos) instanceof GridConnectionCabinetBlockEntity cabinet) {
            Containers.dropContents(level, pos, cabinet.getFuses());
        }
        // Runs after the drop, while the cabinet entity at pos can still be read.
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
