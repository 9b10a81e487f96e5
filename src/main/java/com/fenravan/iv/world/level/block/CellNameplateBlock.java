/*
 * Defines a small wall-style nameplate block that has a horizontal facing and its own block
 * entity. Placement turns the plate toward the placer, and the facing selects one of two fixed
 * shapes. Drawing is left to the block entity side rather than to a baked model.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.CellNameplateBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Cell nameplate. A thin wall-mount style plate backed by a
 * {@link CellNameplateBlockEntity}.
 */
public class CellNameplateBlock extends BaseEntityBlock {

    /**
     * BaseEntityBlock requires a codec. simpleCodec rebuilds the block from its Properties alone,
     * which is enough because the constructor takes nothing else.
     */
    public static final MapCodec<CellNameplateBlock> CODEC = simpleCodec(CellNameplateBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    // 2/16 thickness on the facing axis, plate spans the other axis.
    private static final VoxelShape SHAPE_NS = Block.box(2, 4, 7, 14, 12, 9);
    /**
     * Both shapes are 12 pixels wide, 8 tall (y 4–12) and 2 thick, centred at 7–9 on the facing
     * axis. NORTH and SOUTH share SHAPE_NS because the plate is symmetric front to back, and EAST
     * and WEST share SHAPE_EW.
     */
    private static final VoxelShape SHAPE_EW = Block.box(7, 4, 2, 9, 12, 14);

    public CellNameplateBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<CellNameplateBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        return (facing == Direction.NORTH || facing == Direction.SOUTH) ? SHAPE_NS : SHAPE_EW;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is opposite the placer's look direction, so a player looking east places a
        // plate facing WEST.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Keeps the block out of the baked-model path of the chunk mesh; what gets drawn comes
        // from the block entity side.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CellNameplateBlockEntity(pos, state);
    }
}
