/*
 * A two-by-two table made of four cells of the same block, told apart by PART, with a block entity
 * only on the MAIN cell. Placement first checks that the three other cells can be replaced, then
 * setPlacedBy writes them with the same FACING. Breaking any cell finds MAIN through mainOf and
 * clears the others. partPos and mainOf are inverses, so the whole table can be reached from any
 * cell.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.DiningTable4BlockEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Dining table for four, two by two blocks. The MAIN part holds the block entity with the seats
 * and places; NORTH lies toward FACING, EAST to its clockwise side and NORTHEAST diagonally.
 */
public class DiningTable4Block extends DecorationBlock implements EntityBlock {
    public static final EnumProperty<TablePart> PART = EnumProperty.create("part", TablePart.class);

    public DiningTable4Block(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
        // The clicked cell gets MAIN from this default; setPlacedBy writes the other three.
        registerDefaultState(defaultBlockState().setValue(PART, TablePart.MAIN));
    }

    /** Where the given part lies for a table whose MAIN part is at main. */
    private static BlockPos partPos(BlockPos main, Direction facing, TablePart part) {
        // Example for facing NORTH with main at x 0, z 0: NORTH is at z -1, EAST at x 1 because
        // north turned clockwise is east, and NORTHEAST at x 1, z -1.
        return switch (part) {
            case MAIN -> main;
            case NORTH -> main.relative(facing);
            case EAST -> main.relative(facing.getClockWise());
            case NORTHEAST -> main.relative(facing).relative(facing.getClockWise());
        };
    }

    /**
     * Undoes partPos by stepping back against FACING and counter-clockwise; it reads FACING from
     * the cell's own state, which works because all four cells are written with the same facing.
     */
    private static BlockPos mainOf(BlockState state, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(PART)) {
            case MAIN -> pos;
            case NORTH -> pos.relative(facing.getOpposite());
            case EAST -> pos.relative(facing.getCounterClockWise());
            case NORTHEAST -> pos.relative(facing.getOpposite()).relative(facing.getCounterClockWise());
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PART);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // Returning null cancels the placement when any of the three other cells cannot be
        // replaced, so no half-built table is placed.
        for (TablePart part : TablePart.values()) {
            if (part != TablePart.MAIN && !context.getLevel().getBlockState(
                    partPos(context.getClickedPos(), state.getValue(FACING), part)).canBeReplaced()) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only the MAIN cell spreads the table, and only on the server. A plain setBlock does not
        // call setPlacedBy, so writing the other cells does not recurse.
        if (level.isClientSide || state.getValue(PART) != TablePart.MAIN) return;
        for (TablePart part : TablePart.values()) {
            // Each part reuses the placed state with only PART changed, so FACING matches across
            // all four cells.
            if (part != TablePart.MAIN) level.setBlock(partPos(pos, state.getValue(FACING), part), state.setValue(PART, part), 3);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block check skips changes that keep this block, such as a state update; only a real
        // replacement, and only on the server, clears the table.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            BlockPos main = mainOf(state, pos);
            for (TablePart part : TablePart.values()) {
                BlockPos cell = partPos(main, state.getValue(FACING), part);
                BlockState cellState = level.getBlockState(cell);
                // A cell is cleared only while it still holds this block with the expected PART,
                // so a neighbouring table or other block is left alone; the broken cell itself is
                // skipped.
                if (!cell.equals(pos) && cellState.is(this) && cellState.getValue(PART) == part) {
                    // Setting air with setBlock gives no drops for the cleared cells; the flags
                    // send the change to clients and skip shape updates to their neighbours.
                    level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only MAIN gets a block entity; the other three cells return null, so seats and places
        // exist once per table.
        return state.getValue(PART) == TablePart.MAIN ? new DiningTable4BlockEntity(pos, state) : null;
    }

    public enum TablePart implements StringRepresentable {
        MAIN, NORTH, EAST, NORTHEAST;

        @Override
        public String getSerializedName() {
            // The lower-case names such as northeast are the values saved for PART in block
            // states.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
