/*
 * Rope segment block whose state has three parts: its course, whether it is drawn, and whether it
 * holds water. The constructor makes the default a visible, dry, vertical segment. getRenderShape
 * hides an invisible segment but leaves its outline. The waterlogged flag drives both the fluid
 * state and the water ticks scheduled when a neighbour changes. RopeType values are stored under
 * lower-case names.
 */
package com.fenravan.iv.world.level.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One segment of the well rope between the crank and the bucket. ROPE_TYPE is the segment's
 * course (straight down, along the beam, or a bend); an invisible segment keeps the rope's place
 * without being drawn. The segment can stand in the well's water.
 */
public class WellRopeBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<RopeType> ROPE_TYPE = EnumProperty.create("rope_type", RopeType.class);
    public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * A thin 2 by 2 pixel column at the block's centre that runs the full height. The same outline
     * is used for every RopeType, the horizontal and bend courses included.
     */
    private static final VoxelShape SHAPE = Block.box(7, 0, 7, 9, 16, 9);

    public WellRopeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(ROPE_TYPE, RopeType.VERTICAL)
                .setValue(VISIBLE, true)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROPE_TYPE, VISIBLE, WATERLOGGED);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // An invisible segment still has its SHAPE outline; only its model is skipped.
        return state.getValue(VISIBLE) ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // getSource(false) is a still water source, so a waterlogged segment reads as full source
        // water to fluid logic.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            // Scheduling a water tick after any neighbour change lets the held water flow into
            // space that the change opened.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    public enum RopeType implements StringRepresentable {
        VERTICAL, VERTICAL_BEAM, HORIZONTAL_Z, TURN_EAST_SOUTH, CORNER_NORTH;

        @Override
        public String getSerializedName() {
            // The stored name is the constant name lower-cased with Locale.ROOT, so VERTICAL_BEAM
            // becomes vertical_beam whatever the system locale is. Renaming a constant changes
            // that stored name.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
