/*
 * Defines a thin pipe block that connects sideways to neighbouring pipes and to any block entity
 * implementing IrrigationNode. Each horizontal side has a boolean property set by connects, first
 * in getStateForPlacement and then in updateShape whenever a neighbour changes. A server-only
 * ticker advances the WaterPipeBlockEntity and copies its getWaterInPipe value into WATER_FLOW,
 * writing the block only when that number changes. The pipe is drawn by a block entity renderer,
 * since getRenderShape asks for animated entity rendering.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.irrigation.IrrigationNode;
import com.fenravan.iv.world.level.block.entity.WaterPipeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Horizontal water pipe of the irrigation network. Each side connects to a neighbouring pipe or
 * irrigation node; WATER_FLOW (0-2) shows the water units in the pipe and is kept by the server.
 */
public class WaterPipeBlock extends Block implements EntityBlock {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    /**
     * The range is 0 to 2. A getWaterInPipe value outside it would make setValue throw, so the
     * entity's count must stay within these bounds.
     */
    public static final IntegerProperty WATER_FLOW = IntegerProperty.create("water_flow", 0, 2);

    /**
     * One centred 8-pixel cube is used for every state, so side connections never change the
     * hitbox.
     */
    private static final VoxelShape SHAPE = Block.box(4, 4, 4, 12, 12, 12);

    public WaterPipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new pipe starts unconnected on all four sides and holding no water.
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(SOUTH, false)
                .setValue(EAST, false).setValue(WEST, false).setValue(WATER_FLOW, 0));
    }

    /** The connection property of a horizontal side, or null for up and down. */
    @Nullable
    public static BooleanProperty propertyFor(Direction side) {
        // Up and down map to null, so callers must check the result before setting a value, as
        // updateShape does.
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
        // There is no super call because Block itself adds no properties, so these five make up
        // the whole state.
        builder.add(NORTH, SOUTH, EAST, WEST, WATER_FLOW);
    }

    private static boolean connects(BlockGetter level, BlockPos pos) {
        // Either check is enough. A block of any type counts as long as its entity implements
        // IrrigationNode.
        return level.getBlockState(pos).getBlock() instanceof WaterPipeBlock
                || level.getBlockEntity(pos) instanceof IrrigationNode;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        // Only the four horizontal directions are visited, so propertyFor never returns null here.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Reads the world at placement. For example, a pipe placed with a pipe to its north
            // and a node to its east starts with NORTH and EAST true and the other sides false.
            state = state.setValue(propertyFor(dir), connects(context.getLevel(), context.getClickedPos().relative(dir)));
        }
        return state;
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // A change in a vertical neighbour returns the state untouched.
        BooleanProperty prop = propertyFor(direction);
        // Re-tests only the neighbour that changed. Breaking the pipe to the west flips WEST to
        // false, while the other sides keep their values.
        return prop == null ? state : state.setValue(prop, connects(level, neighborPos));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The block model is not drawn; a block entity renderer has to draw the pipe.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WaterPipeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means water flow is simulated only on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // Anything other than a pipe entity at this position is skipped.
            if (!(be instanceof WaterPipeBlockEntity pipe)) return;
            // The entity updates first, so the state copies the water count produced by this tick.
            pipe.tick();
            int flow = pipe.getWaterInPipe();
            // Writing only on change avoids a block update and client sync on every tick while the
            // flow is steady; the flag 3 write sends each change to clients.
            if (st.getValue(WATER_FLOW) != flow) lvl.setBlock(pos, st.setValue(WATER_FLOW, flow), 3);
        };
    }
}
