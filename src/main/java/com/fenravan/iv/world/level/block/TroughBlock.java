/*
 * Defines a trough block, 10 pixels deep and half a block high, whose IS_WATER default comes from
 * the constructor argument. One class therefore serves as both a water trough and a food trough.
 * It creates a TroughBlockEntity and, on the server only, calls that entity's serverTick on every
 * tick.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.TroughBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Animal trough; IS_WATER tells a water trough from a food trough. Animals nearby drink or
 * eat from it.
 */
public class TroughBlock extends DecorationBlock implements EntityBlock {

    public static final BooleanProperty IS_WATER = BooleanProperty.create("is_water");

    public TroughBlock(BlockBehaviour.Properties properties, boolean isWater) {
        super(properties, Block.box(0, 0, 3, 16, 8, 13));
        // Only the default state is set from isWater; nothing in this class changes IS_WATER
        // afterwards.
        registerDefaultState(defaultBlockState().setValue(IS_WATER, isWater));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(IS_WATER);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TroughBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means no ticker runs there.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // Any other entity type at this position is skipped instead of being cast.
            if (be instanceof TroughBlockEntity e) e.serverTick();
        };
    }
}
