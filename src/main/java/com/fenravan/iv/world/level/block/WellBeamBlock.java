package com.fenravan.iv.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WellBeamBlock extends Block {

    /**
     * Serialized names become blockstate property values, so they must stay lowercase and stable
     * or saved worlds and blockstate files stop matching.
     */
    public enum BeamType implements StringRepresentable {
        HORIZONTAL_X("horizontal_x"),       // Long beam along X
        HORIZONTAL_Z("horizontal_z"),       // Long beam along Z
        CORNER_DOWN_NORTH("corner_down_north"), // L-beam with its arm on the NORTH side
        CORNER_DOWN_SOUTH("corner_down_south"), // L-beam with its arm on the SOUTH side
        CORNER_DOWN_EAST("corner_down_east"),   // L-beam with its arm on the EAST side
        CORNER_DOWN_WEST("corner_down_west");   // L-beam with its arm on the WEST side

        private final String name;

        BeamType(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return this.name;
        }
    }

    public static final EnumProperty<BeamType> BEAM_TYPE =
            EnumProperty.create("beam_type", BeamType.class);

    // === Collision Shapes ===

    // HORIZONTAL_X: Long beam along X at Z=6-10, Y=12-16
    private static final VoxelShape SHAPE_HORIZONTAL_X = Block.box(0, 12, 6, 16, 16, 10);

    // HORIZONTAL_Z: Long beam along Z at X=6-10, Y=12-16
    private static final VoxelShape SHAPE_HORIZONTAL_Z = Block.box(6, 12, 0, 10, 16, 16);

    // CORNER_DOWN_NORTH: post down to the floor plus an arm toward NORTH at Y=12-16
    private static final VoxelShape SHAPE_CORNER_DOWN_NORTH = Shapes.or(
        Block.box(6, 0, 6, 10, 16, 10),  // Down segment: drops to floor
        Block.box(6, 12, 0, 10, 16, 6)   // Arm at Y=12-16
    );

    // CORNER_DOWN_SOUTH: post down to the floor plus an arm toward SOUTH
    private static final VoxelShape SHAPE_CORNER_DOWN_SOUTH = Shapes.or(
        Block.box(6, 0, 6, 10, 16, 10),  // Down segment: drops to floor
        Block.box(6, 12, 10, 10, 16, 16) // Arm at Y=12-16
    );

    // CORNER_DOWN_EAST: post down to the floor plus an arm toward EAST
    private static final VoxelShape SHAPE_CORNER_DOWN_EAST = Shapes.or(
        Block.box(6, 0, 6, 10, 16, 10),  // Down segment: drops to floor
        Block.box(10, 12, 6, 16, 16, 10) // Arm at Y=12-16
    );

    // CORNER_DOWN_WEST: post down to the floor plus an arm toward WEST
    private static final VoxelShape SHAPE_CORNER_DOWN_WEST = Shapes.or(
        Block.box(6, 0, 6, 10, 16, 10),  // Down segment: drops to floor
        Block.box(0, 12, 6, 6, 16, 10)   // Arm at Y=12-16
    );

    public WellBeamBlock(BlockBehaviour.Properties props) {
        super(props);
        // HORIZONTAL_X is only the fallback; placement always picks one of the two straight beams.
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(BEAM_TYPE, BeamType.HORIZONTAL_X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BEAM_TYPE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Default to horizontal beam based on player facing
        Direction facing = context.getHorizontalDirection();
        // The beam runs across the player's view: looking north or south gives a beam along X,
        // looking east or west gives one along Z. Corner types are never chosen here.
        BeamType type = (facing == Direction.NORTH || facing == Direction.SOUTH)
            ? BeamType.HORIZONTAL_X
            : BeamType.HORIZONTAL_Z;
        return this.defaultBlockState().setValue(BEAM_TYPE, type);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Switch without default must list every BeamType, so a new constant will not compile
        // until it gets a shape here.
        return switch (state.getValue(BEAM_TYPE)) {
            case HORIZONTAL_X -> SHAPE_HORIZONTAL_X;
            case HORIZONTAL_Z -> SHAPE_HORIZONTAL_Z;
            case CORNER_DOWN_NORTH -> SHAPE_CORNER_DOWN_NORTH;
            case CORNER_DOWN_SOUTH -> SHAPE_CORNER_DOWN_SOUTH;
            case CORNER_DOWN_EAST -> SHAPE_CORNER_DOWN_EAST;
            case CORNER_DOWN_WEST -> SHAPE_CORNER_DOWN_WEST;
        };
    }
}
