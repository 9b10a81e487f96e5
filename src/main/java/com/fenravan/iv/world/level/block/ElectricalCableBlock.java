/*
 * Makes a cable block whose six boolean sides record which neighbours it links to, and keeps those
 * sides, its hit shape and the electrical grid in step with the world. A side is set by
 * connects(), which accepts another cable or a block entity implementing one of four grid
 * interfaces. Placement fills all six sides at once, while neighbour updates refresh one side at a
 * time. getShape packs the six flags into a bit mask that indexes a table of shapes built once at
 * class load. Placing or removing the cable as a block, not a mere side change, invalidates the
 * level's grid.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.energy.ElectricalGrid;
import com.fenravan.iv.world.energy.IElectricalConsumer;
import com.fenravan.iv.world.energy.IElectricalProtection;
import com.fenravan.iv.world.energy.IElectricalProvider;
import com.fenravan.iv.world.energy.IElectricalStorage;
import com.fenravan.iv.world.level.block.multiblock.AbstractMultiBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Electrical cable. Each side is connected when it borders another cable or a member of the
 * electrical grid (provider, consumer, storage or protection); any change rebuilds the grid.
 */
public class ElectricalCableBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;

    /** Shapes by connection mask, one bit per Direction ordinal. */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];

    static {
        // Builds all 64 combinations, where each set bit adds an arm from the 4×4 core (pixels
        // 6–10) out to that face. For example, NORTH has ordinal 2, so its bit is 4. Its stepZ is
        // -1, so the arm spans x 6–10, y 6–10 and z 0–10. The bit layout must match the one
        // getShape builds.
        for (int mask = 0; mask < 64; mask++) {
            VoxelShape shape = Block.box(6, 6, 6, 10, 10, 10);
            for (Direction d : Direction.values()) {
                if ((mask & (1 << d.ordinal())) == 0) continue;
                shape = Shapes.or(shape, Block.box(
                        d.getStepX() < 0 ? 0 : 6, d.getStepY() < 0 ? 0 : 6, d.getStepZ() < 0 ? 0 : 6,
                        d.getStepX() > 0 ? 16 : 10, d.getStepY() > 0 ? 16 : 10, d.getStepZ() > 0 ? 16 : 10));
            }
            SHAPES[mask] = shape;
        }
    }

    public ElectricalCableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(SOUTH, false)
                .setValue(EAST, false).setValue(WEST, false).setValue(UP, false).setValue(DOWN, false));
    }

    /**
     * Maps a Direction to its side property; the switch covers all six constants.
     */
    private static BooleanProperty propertyFor(Direction dir) {
        return switch (dir) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, SOUTH, EAST, WEST, UP, DOWN);
    }

    /**
     * True for a neighbouring cable, or when AbstractMultiBlock.resolveEntity returns a block
     * entity implementing the provider, consumer, storage or protection interface. Any other
     * block, air included, leaves the side unconnected.
     */
    private static boolean connects(BlockGetter level, BlockPos pos) {
        if (level.getBlockState(pos).getBlock() instanceof ElectricalCableBlock) return true;
        BlockEntity be = AbstractMultiBlock.resolveEntity(level, pos);
        return be instanceof IElectricalProvider || be instanceof IElectricalConsumer
                || be instanceof IElectricalStorage || be instanceof IElectricalProtection;
    }

    private BlockState withConnections(BlockGetter level, BlockPos pos, BlockState state) {
        for (Direction dir : Direction.values()) {
            state = state.setValue(propertyFor(dir), connects(level, pos.relative(dir)));
        }
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return withConnections(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the side facing the changed neighbour is recomputed; the other five keep their
        // values.
        return state.setValue(propertyFor(direction), connects(level, neighborPos));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Uses the same bit layout as SHAPES. For example, UP (ordinal 1) and NORTH (ordinal 2)
        // connected give mask 2 | 4 = 6.
        int mask = 0;
        for (Direction dir : Direction.values()) {
            if (state.getValue(propertyFor(dir))) mask |= 1 << dir.ordinal();
        }
        return SHAPES[mask];
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Skipped when the old state was already this cable, so side updates that rewrite the
        // state do not invalidate the grid; only a newly placed cable does.
        if (!oldState.is(this)) ElectricalGrid.invalidate(level);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Invalidates only when the cable is replaced by a different block, not on its own state
        // changes; super.onRemove runs in both cases.
        if (!state.is(newState.getBlock())) ElectricalGrid.invalidate(level);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
