package com.fenravan.iv.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A wide structure made of a grid of cells standing in one plane (bunker door, cinema curtain,
 * gladiator gate). Each cell carries its PART_X (sideways) and PART_Y (up); the origin cell
 * (0, 0) holds the block entity that animates and draws the whole grid. Placing the origin fills
 * the grid, and removing any cell removes all of it.
 */
public abstract class PartGridBlock extends DecorationBlock implements EntityBlock {
    /**
     * These ranges cap a grid at 3 cells wide and 4 high. A larger width or height makes setValue
     * throw while the grid is filled.
     */
    public static final IntegerProperty PART_X = IntegerProperty.create("part_x", 0, 2);
    public static final IntegerProperty PART_Y = IntegerProperty.create("part_y", 0, 3);

    private final int width;
    private final int height;

    /**
     * width and height count cells along partRight and upward. They must stay within the PART_X
     * and PART_Y ranges.
     */
    protected PartGridBlock(BlockBehaviour.Properties properties, VoxelShape northShape, int width, int height) {
        super(properties, northShape);
        this.width = width;
        this.height = height;
        registerDefaultState(defaultBlockState().setValue(PART_X, 0).setValue(PART_Y, 0));
    }

    /** The side in which PART_X grows, for a grid with the given facing. */
    protected Direction partRight(Direction facing) {
        // Example: facing north gives east, so part_x 1 is one block east of the origin.
        return facing.getClockWise();
    }

    public static boolean isOrigin(BlockState state) {
        return state.getValue(PART_X) == 0 && state.getValue(PART_Y) == 0;
    }

    /** The origin cell of the grid that the cell at pos belongs to. */
    public BlockPos originOf(BlockState state, BlockPos pos) {
        // Example: facing north, part_x 2 and part_y 1 puts the origin two blocks west and one
        // block down.
        return pos.relative(partRight(state.getValue(FACING)), -state.getValue(PART_X)).below(state.getValue(PART_Y));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PART_X, PART_Y);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        Direction right = partRight(state.getValue(FACING));
        // Every other cell of the grid must be free.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The origin cell (0, 0) is skipped, because the clicked position is already
                // checked by placement itself.
                if ((x != 0 || y != 0) && !context.getLevel().getBlockState(
                        context.getClickedPos().relative(right, x).above(y)).canBeReplaced()) {
                    // Returning null cancels the placement when any cell is blocked.
                    return null;
                }
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only the origin fills the grid. The client skips filling because it receives the cells
        // from the server.
        if (level.isClientSide || !isOrigin(state)) return;
        Direction right = partRight(state.getValue(FACING));
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (x != 0 || y != 0) {
                    // Flag 3 notifies neighbours and sends the change to clients. setBlock does
                    // not call setPlacedBy, so the filled cells do not fill again.
                    level.setBlock(pos.relative(right, x).above(y), state.setValue(PART_X, x).setValue(PART_Y, y), 3);
                }
            }
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Each cell cleared below runs this method in turn. Cells that are already air no longer
        // match and are skipped, so the chain ends.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            BlockPos origin = originOf(state, pos);
            Direction right = partRight(state.getValue(FACING));
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    BlockPos cell = origin.relative(right, x).above(y);
                    BlockState cellState = level.getBlockState(cell);
                    // Only cells of this same grid are cleared.
                    if (!cell.equals(pos) && cellState.is(this) && cellState.getValue(FACING) == state.getValue(FACING)) {
                        // The cells are sent to clients and neighbour shape updates are skipped.
                        // Because setBlock is used, no drops spawn for them.
                        level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
