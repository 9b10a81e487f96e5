/*
 * Two-block-high decoration made of two states of one block that differ only in HALF.
 * getStateForPlacement refuses a spot unless the cell above is inside the world and replaceable,
 * and setPlacedBy then writes the UPPER state there. updateShape ties the halves together: each
 * half turns to air once the cell on its partner's side no longer holds this block with the other
 * half. lowerPos finds the LOWER cell from either half.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A two blocks tall {@link DecorationBlock} (fridge, doors, terminals). Placing the lower half
 * places the upper one; removing either half removes the other.
 */
public class TallDecorationBlock extends DecorationBlock {
    /**
     * LOWER or UPPER; the default state is LOWER.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public TallDecorationBlock(BlockBehaviour.Properties properties, VoxelShape northShape) {
        super(properties, northShape);
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    /** The position of the lower half, where the block entity lives. */
    public static BlockPos lowerPos(BlockState state, BlockPos pos) {
        // An UPPER state at y 65 gives y 64; a LOWER state returns pos itself.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call keeps DecorationBlock's properties in the definition alongside HALF.
        super.createBlockStateDefinition(builder);
        builder.add(HALF);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // Refused when the upper half would leave the world or hit a block.
        if (pos.getY() >= level.getMaxBuildHeight() - 1 || !level.getBlockState(pos.above()).canBeReplaced()) {
            // With a max build height of 320, a click at y 319 is refused because the upper half
            // would land at 320.
            return null;
        }
        // HALF is forced to LOWER because the clicked cell always holds the lower half.
        return super.getStateForPlacement(context).setValue(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Flag 3 notifies neighbours and sends the change to clients; the upper state keeps every
        // other property of the placed lower state.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // The half facing its partner disappears once the partner is gone.
        if (direction.getAxis() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP)) {
            // The state is kept only if the partner is this same block with the opposite half;
            // otherwise it becomes air, which is how breaking one half removes the other.
            return neighborState.is(this) && neighborState.getValue(HALF) != half
                    ? state : Blocks.AIR.defaultBlockState();
        }
        // Changes from the sides, from below a LOWER half or from above an UPPER half are left to
        // DecorationBlock.
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }
}
