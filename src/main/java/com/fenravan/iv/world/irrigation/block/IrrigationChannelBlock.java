/*
 * Irrigation channel block whose four side flags record whether each horizontal neighbour is a
 * water pipe or a block entity implementing IrrigationNode. Placement computes all four flags from
 * the neighbours, and updateShape then recomputes only the side whose neighbour changed. WET is
 * part of the state and starts false. Each channel carries an IrrigationChannelBlockEntity.
 */
package com.fenravan.iv.world.irrigation.block;

import com.fenravan.iv.world.irrigation.IrrigationNode;
import com.fenravan.iv.world.irrigation.block.entity.IrrigationChannelBlockEntity;
import com.fenravan.iv.world.level.block.WaterPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Open ground channel of the irrigation network. Each horizontal side connects to a neighbouring
 * irrigation node or water pipe; WET shows that the channel holds enough water to hydrate.
 */
public class IrrigationChannelBlock extends Block implements EntityBlock {
    /**
     * The vanilla directional booleans are reused so each side maps to its own state property.
     */
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    /**
     * Stored in the state together with the side flags; the default state sets it false.
     */
    public static final BooleanProperty WET = BooleanProperty.create("wet");

    /**
     * A full 16x16 footprint only 4 pixels tall, a quarter of a block.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 4, 16);

    public IrrigationChannelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(SOUTH, false)
                .setValue(EAST, false).setValue(WEST, false).setValue(WET, false));
    }

    /** The connection property of a horizontal side, or null for up and down. */
    @Nullable
    public static BooleanProperty propertyFor(Direction side) {
        // Up and down map to null, and callers must handle that.
        return switch (side) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            default -> null;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, SOUTH, EAST, WEST, WET);
    }

    /**
     * Checks both the block and the block entity, so pipes without a node entity still connect.
     */
    private static boolean connects(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof WaterPipeBlock
                || level.getBlockEntity(pos) instanceof IrrigationNode;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        // Plane.HORIZONTAL yields only the four sides, so propertyFor never returns null inside
        // this loop.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Each side is decided from the block one step away from the clicked position.
            state = state.setValue(propertyFor(dir), connects(context.getLevel(), context.getClickedPos().relative(dir)));
        }
        return state;
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        BooleanProperty prop = propertyFor(direction);
        // Vertical neighbours return the state unchanged; a horizontal change re-tests only that
        // side.
        return prop == null ? state : state.setValue(prop, connects(level, neighborPos));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every channel gets a block entity, which holds its state outside the block state.
        return new IrrigationChannelBlockEntity(pos, state);
    }
}
