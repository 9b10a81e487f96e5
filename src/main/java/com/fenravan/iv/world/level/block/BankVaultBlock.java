/*
 * Defines a full-cube block with a horizontal facing and a block entity, whose fill_level property
 * from 0 to 10 mirrors how much it holds. Placement turns the front toward the player. Two static
 * helpers let other code turn a stored amount and a capacity into a level and write that level
 * into the world, and the write happens only when the level changes, so repeated calls with the
 * same ratio cause no block updates.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.BankVaultBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class BankVaultBlock extends Block implements EntityBlock {
    /**
     * Reusing the vanilla horizontal facing property restricts FACING to the four horizontal
     * directions.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** 0 = empty … 10 = full. */
    public static final IntegerProperty FILL_LEVEL = IntegerProperty.create("fill_level", 0, 10);

    /**
     * Coordinates are in sixteenths of a block, so this box covers the whole cube.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 16, 16);

    public BankVaultBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FILL_LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FILL_LEVEL);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player is looking; its opposite makes the vault's
        // front face the player.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BankVaultBlockEntity(pos, state);
    }

    /**
     * Updates the FILL_LEVEL blockstate property based on stored/capacity ratio.
     */
    public static void updateFillLevel(Level level, BlockPos pos, long storedAmount, long capacity) {
        BlockState state = level.getBlockState(pos);
        // The block at pos may already be something else, so a non-vault state is left untouched
        // rather than having a missing property set.
        if (!(state.getBlock() instanceof BankVaultBlock)) return;

        int newLevel = calculateFillLevel(storedAmount, capacity);
        // Writing only on change avoids neighbour updates and client syncs; UPDATE_ALL notifies
        // neighbours and sends the new state to clients.
        if (state.getValue(FILL_LEVEL) != newLevel) {
            level.setBlock(pos, state.setValue(FILL_LEVEL, newLevel), Block.UPDATE_ALL);
        }
    }

    /**
     * Returns the fill level (0–10) for a given stored/capacity ratio.
     * 0 = empty, 10 = full.
     */
    public static int calculateFillLevel(long storedAmount, long capacity) {
        // These two early returns guard the division: it runs only when 0 < stored < capacity, so
        // capacity is at least 2 there. A capacity of 0 gives 0 for nothing stored and 10 for
        // anything stored.
        if (storedAmount <= 0) return 0;
        if (storedAmount >= capacity) return 10;
        // Integer division truncates: 250 of 1000 gives 2500 / 1000 = 2, and 999 of 1000 gives 9,
        // so level 10 appears only when stored reaches capacity.
        return (int) Math.min(10, (storedAmount * 10) / capacity);
    }
}
