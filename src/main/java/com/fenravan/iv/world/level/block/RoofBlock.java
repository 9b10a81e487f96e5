/*
 * Stair-like roof block. Its state is a horizontal FACING plus a RoofShape. Its outline is a
 * bottom half slab joined with an upper quarter step whose footprint depends on the shape and the
 * facing. All twelve combinations are built once in a static block, so getShape is a plain array
 * lookup. The material is fixed per block instance and only stored and returned.
 */
package com.fenravan.iv.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Sloped roof tile, stepped like a stair: FACING points up the slope, and SHAPE makes the ridge
 * ends (outer corners). The material only names the look.
 */
public class RoofBlock extends HorizontalDirectionalBlock {
    /**
     * A block decoded through this codec is always built with CLAY_TILE, since the properties
     * alone carry no material.
     */
    public static final MapCodec<RoofBlock> CODEC = simpleCodec(p -> new RoofBlock(p, RoofMaterial.CLAY_TILE));
    /**
     * Serialized through RoofShape's lower-case names, such as "outer_left".
     */
    public static final EnumProperty<RoofShape> SHAPE = EnumProperty.create("shape", RoofShape.class);

    /**
     * The lower half of the block, the same under every facing and shape.
     */
    private static final VoxelShape BOTTOM = Block.box(0, 0, 0, 16, 8, 16);
    /** Upper step for a roof facing north, per shape. */
    private static final VoxelShape STEP_STRAIGHT = Block.box(0, 8, 0, 16, 16, 8);
    /**
     * The west half of the straight step, an 8 by 8 corner at the north-west.
     */
    private static final VoxelShape STEP_LEFT = Block.box(0, 8, 0, 8, 16, 8);
    /**
     * The east half of the straight step, an 8 by 8 corner at the north-east.
     */
    private static final VoxelShape STEP_RIGHT = Block.box(8, 8, 0, 16, 16, 8);
    /** Shapes by [shape][2D facing value]. */
    private static final VoxelShape[][] SHAPES = new VoxelShape[3][4];

    static {
        // This order must match RoofShape's declaration order, because the array is indexed by
        // shape ordinal.
        VoxelShape[] steps = {STEP_STRAIGHT, STEP_LEFT, STEP_RIGHT};
        for (RoofShape shape : RoofShape.values()) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // get2DDataValue gives south 0, west 1, north 2 and east 3, which fills every cell
                // of the 3 by 4 table.
                SHAPES[shape.ordinal()][dir.get2DDataValue()] =
                        Shapes.or(BOTTOM, DecorationBlock.rotate(steps[shape.ordinal()], dir));
            }
        }
    }

    /**
     * Set once in the constructor; it takes no part in the block state or the shape.
     */
    private final RoofMaterial material;

    public RoofBlock(BlockBehaviour.Properties properties, RoofMaterial material) {
        super(properties);
        this.material = material;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SHAPE, RoofShape.STRAIGHT));
    }

    public RoofMaterial getMaterial() {
        return material;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING comes from HorizontalDirectionalBlock, and the base class adds nothing else here.
        builder.add(FACING, SHAPE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Like a stair, the slope rises away from the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For example, OUTER_LEFT facing east reads SHAPES[1][3], the left step turned to the east
        // joined with the bottom slab.
        return SHAPES[state.getValue(SHAPE).ordinal()][state.getValue(FACING).get2DDataValue()];
    }

    public enum RoofShape implements StringRepresentable {
        /**
         * The ordinal of each value indexes both SHAPES and the steps array, so reordering the
         * values changes the shapes.
         */
        STRAIGHT, OUTER_LEFT, OUTER_RIGHT;

        @Override
        public String getSerializedName() {
            // Gives lower-case names such as "straight" and "outer_right", as used in the block
            // state.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum RoofMaterial {
        CLAY_TILE, SLATE, DARK_SLATE, THATCH, WOODEN_SHINGLE, METAL, TERRACOTTA, COPPER
    }
}
