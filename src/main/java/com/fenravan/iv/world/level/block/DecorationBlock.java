/*
 * A base for horizontal-facing blocks whose outline is drawn once, for north, and turned to the
 * other three facings at construction. The constructor fills a per-instance map from each
 * horizontal direction to its turned shape, and getShape looks the current FACING up in it.
 * Placement sets FACING opposite to where the player looks, so the front faces them. Subclasses
 * pass their north shape and add their own properties after calling
 * super.createBlockStateDefinition.
 */
package com.fenravan.iv.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Furniture and decoration with a horizontal FACING. The shape is given for a block facing north
 * and turned with the facing; the front faces the player who places it.
 */
public class DecorationBlock extends HorizontalDirectionalBlock {
    /**
     * The codec rebuilds a block with a full-cube shape, because the north shape is not part of
     * the Properties it serialises.
     */
    public static final MapCodec<DecorationBlock> CODEC = simpleCodec(p -> new DecorationBlock(p, Shapes.block()));

    /**
     * Keyed by the four horizontal directions and filled in the constructor, so getShape finds an
     * entry for every FACING value this block can hold.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public DecorationBlock(BlockBehaviour.Properties properties, VoxelShape northShape) {
        super(properties);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            shapes.put(dir, rotate(northShape, dir));
        }
        // stateDefinition already exists here because the parent constructor built it through
        // createBlockStateDefinition; subclasses chain their own properties onto this default with
        // defaultBlockState().setValue.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * Turns a shape drawn for a block facing north to the given horizontal facing.
     */
    public static VoxelShape rotate(VoxelShape shape, Direction facing) {
        VoxelShape result = Shapes.empty();
        for (AABB b : shape.toAabbs()) {
            // Each box is turned about the block centre in unit coordinates. Example for EAST: a
            // box with x 0.25 to 0.75 and z 0.5 to 1.0 (pixels 8 to 16) becomes x 0 to 0.5 and z
            // 0.25 to 0.75, so the back half moves to the west side.
            AABB turned = switch (facing) {
                case SOUTH -> new AABB(1 - b.maxX, b.minY, 1 - b.maxZ, 1 - b.minX, b.maxY, 1 - b.minZ);
                case EAST -> new AABB(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX);
                case WEST -> new AABB(b.minZ, b.minY, 1 - b.maxX, b.maxZ, b.maxY, 1 - b.minX);
                // NORTH keeps the box as drawn; the constructor only passes horizontal directions,
                // so UP and DOWN never reach here.
                default -> b;
            };
            // The union is built box by box, so a shape made of several boxes keeps all of them
            // after the turn.
            result = Shapes.or(result, Shapes.create(turned));
        }
        return result;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is where the player looks, so its opposite points back at them: a
        // player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only FACING selects the shape; properties added by subclasses do not change the outline
        // here.
        return shapes.get(state.getValue(FACING));
    }
}
