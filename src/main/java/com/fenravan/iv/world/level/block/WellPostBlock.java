/*
 * An invisible block that has only a hit and collision shape: either a 4×4 full-height post in the
 * middle of the block, or that post with a 4-wide arm reaching to one face. When the block is
 * placed, the player's horizontal facing picks the arm direction, which is stored in POST_TYPE.
 * getShape maps that stored value back to one of five prebuilt boxes.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WellPostBlock extends Block {
    public static final EnumProperty<PostType> POST_TYPE = EnumProperty.create("post_type", PostType.class);

    // Vertical post: 4x4 at center (6,0,6 to 10,16,10)
    private static final VoxelShape SHAPE_VERTICAL = Block.box(6, 0, 6, 10, 16, 10);

    // Connect arms: 4 wide, extending from the center to one side
    private static final VoxelShape SHAPE_CONNECT_NORTH = Block.box(6, 0, 0, 10, 16, 10);
    /**
     * Box units run 0–16 across one block, and north is negative z. Each arm keeps the post's 6–10
     * span and stretches it to a face: north ends at z 0, south at z 16, east at x 16 and west at
     * x 0.
     */
    private static final VoxelShape SHAPE_CONNECT_SOUTH = Block.box(6, 0, 6, 10, 16, 16);
    private static final VoxelShape SHAPE_CONNECT_EAST = Block.box(6, 0, 6, 16, 16, 10);
    private static final VoxelShape SHAPE_CONNECT_WEST = Block.box(0, 0, 6, 10, 16, 10);

    public WellPostBlock(BlockBehaviour.Properties props) {
        super(props);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(POST_TYPE, PostType.VERTICAL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POST_TYPE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        // The arm points back toward the player, so a player looking east gets CONNECT_WEST. The
        // default branch only covers the enum's UP and DOWN values.
        PostType postType = switch (facing) {
            case NORTH -> PostType.CONNECT_SOUTH;  // Facing north = wall is south
            case SOUTH -> PostType.CONNECT_NORTH;  // Facing south = wall is north
            case EAST -> PostType.CONNECT_WEST;    // Facing east = wall is west
            case WEST -> PostType.CONNECT_EAST;    // Facing west = wall is east
            default -> PostType.VERTICAL;
        };
        return this.defaultBlockState().setValue(POST_TYPE, postType);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(POST_TYPE)) {
            case CONNECT_NORTH -> SHAPE_CONNECT_NORTH;
            case CONNECT_SOUTH -> SHAPE_CONNECT_SOUTH;
            case CONNECT_EAST -> SHAPE_CONNECT_EAST;
            case CONNECT_WEST -> SHAPE_CONNECT_WEST;
            // Only VERTICAL reaches this branch, because each of the four connect values has its
            // own case.
            default -> SHAPE_VERTICAL;
        };
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // No model is drawn, so the block is felt only through the shape from getShape.
        return RenderShape.INVISIBLE;
    }

    /**
     * The serialized names are the values stored in block state strings, such as
     * post_type=connect_north. Renaming one changes how saved states and state definitions match
     * it.
     */
    public enum PostType implements StringRepresentable {
        VERTICAL("vertical"),
        CONNECT_NORTH("connect_north"),
        CONNECT_SOUTH("connect_south"),
        CONNECT_EAST("connect_east"),
        CONNECT_WEST("connect_west");

        private final String name;

        PostType(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
