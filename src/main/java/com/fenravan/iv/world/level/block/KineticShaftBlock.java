/*
 * Keeps six boolean flags in each shaft's block state, one per face, saying whether the neighbour
 * on that face takes part in the kinetic network. A KineticShaftBlockEntity's updateAxis() works
 * out the axis from those flags. All six flags are set at placement, and updateShape sets one at a
 * time when a neighbour changes. A flag change schedules a block tick one game tick later, and
 * that tick calls updateAxis() once the new state is stored; onPlace calls updateAxis() at once.
 * The entity's own static tick runs every game tick.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.energy.IKineticEnergyConsumer;
import com.fenravan.iv.world.energy.IKineticEnergyProvider;
import com.fenravan.iv.world.level.block.entity.KineticShaftBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Kinetic shaft that carries rotation between energy providers and consumers. Each side is
 * connected when it borders another shaft, a gearbox or a kinetic machine; the shaft turns about
 * the axis its connections give.
 */
public class KineticShaftBlock extends Block implements EntityBlock {
    /**
     * The six flags reuse the vanilla directional properties, which gives 2^6 = 64 possible shaft
     * states, one for each set of connected faces.
     */
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;

    /**
     * A 6-unit cube centred in the block, from 5 to 11 on each axis. It stays this size whatever
     * the connections are.
     */
    private static final VoxelShape SHAPE = Block.box(5, 5, 5, 11, 11, 11);

    public KineticShaftBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every face starts unconnected; getStateForPlacement replaces all six values when the
        // block is placed.
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(SOUTH, false)
                .setValue(EAST, false).setValue(WEST, false).setValue(UP, false).setValue(DOWN, false));
    }

    /**
     * The switch covers all six Direction values, so it needs no default branch.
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
     * Shaft and gearbox blocks are recognised from the state alone. Anything else connects only if
     * its block entity implements either kinetic energy interface, so an empty position, which has
     * no block entity, does not connect.
     */
    private static boolean connects(BlockGetter level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        if (block instanceof KineticShaftBlock || block instanceof GearboxBlock) return true;
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof IKineticEnergyProvider || be instanceof IKineticEnergyConsumer;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction dir : Direction.values()) {
            // Example: a shaft placed between two shafts on the x axis gets EAST and WEST true and
            // the other four faces false.
            state = state.setValue(propertyFor(dir), connects(context.getLevel(), context.getClickedPos().relative(dir)));
        }
        return state;
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        BlockState updated = state.setValue(propertyFor(direction), connects(level, neighborPos));
        // The reference comparison works because setting a property to the value it already holds
        // returns the same state instance. The tick is therefore scheduled only when this face's
        // flag really changed and a shaft block entity is present.
        if (updated != state && level.getBlockEntity(pos) instanceof KineticShaftBlockEntity) {
            // The axis is read from the state, so it is refreshed once the state is in place.
            level.scheduleTick(pos, this, 1);
        }
        return updated;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Runs one game tick after updateShape scheduled it, when the changed state is already
        // stored in the level.
        if (level.getBlockEntity(pos) instanceof KineticShaftBlockEntity shaft) shaft.updateAxis();
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (level.getBlockEntity(pos) instanceof KineticShaftBlockEntity shaft) shaft.updateAxis();
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The turning shaft is drawn by its block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KineticShaftBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No side check is made, so the static entity tick runs on the client as well as the
        // server.
        return (lvl, pos, st, be) -> {
            if (be instanceof KineticShaftBlockEntity e) KineticShaftBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
