/*
 * Defines a small bucket block, 8 by 9 by 8 pixels, that can stand waterlogged and owns a
 * WellBucketBlockEntity. Its state holds WATER_LEVEL from 0 to 3 and HAS_WATER alongside the
 * vanilla waterlogged flag. getFluidState and updateShape follow the usual waterlogged pattern of
 * reporting still water and scheduling water ticks. Unlike the other blocks in this package, its
 * ticker runs on both client and server and calls the entity's tick on each side.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.WellBucketBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Bucket hanging on the well rope. The crank lowers it into the water, where it fills
 * (WATER_LEVEL 0-3, HAS_WATER), and winds it back up; it can stand waterlogged in the well.
 */
public class WellBucketBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {
    /**
     * The range is 0 to 3, so setValue throws on any other value.
     */
    public static final IntegerProperty WATER_LEVEL = IntegerProperty.create("water_level", 0, 3);
    public static final BooleanProperty HAS_WATER = BooleanProperty.create("has_water");
    /**
     * This is the shared vanilla property, which SimpleWaterloggedBlock's default pickup and
     * placement methods read and write.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 9, 12);

    public WellBucketBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new bucket starts dry, empty and not waterlogged.
        registerDefaultState(stateDefinition.any()
                .setValue(WATER_LEVEL, 0)
                .setValue(HAS_WATER, false)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATER_LEVEL, HAS_WATER, WATERLOGGED);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // A waterlogged bucket reports a still water source, not a falling one, so the world
        // treats the block as standing in water.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            // Scheduling a water tick lets the water in this block spread into neighbours that
            // have just opened up, as vanilla waterlogged blocks do.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // The vanilla shape update still runs after the water tick is queued.
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One fixed shape is used regardless of water level or waterlogging.
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WellBucketBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no client-side null check, so the same ticker runs on both sides and
        // WellBucketBlockEntity.tick is also called in client levels.
        return (lvl, pos, st, be) -> {
            // Any other entity type at this position is skipped instead of being cast.
            if (be instanceof WellBucketBlockEntity bucket) bucket.tick();
        };
    }
}
