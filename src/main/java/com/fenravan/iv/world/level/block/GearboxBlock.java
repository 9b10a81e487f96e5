/*
 * Declares a block with a single six-way facing property, set at placement from where the placing
 * player looks, and pairs each placed block with a gearbox block entity. On client and server
 * alike, the ticker passes that entity to the entity's static tick method every tick.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.GearboxBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Gearbox: passes kinetic energy from its input sides out through FACING, which may point in
 * any of the six directions.
 */
public class GearboxBlock extends Block implements EntityBlock {

    /**
     * Reuses the shared six-direction facing property, so up and down are valid states alongside
     * the four horizontal ones.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public GearboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is the value for any state made without going through getStateForPlacement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this registration, the setValue calls in the constructor and in placement would
        // throw, because the state would not have the property.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The output points the way the player looks.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GearboxBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no side check, so the ticker is handed out on client and server. The pattern
        // match skips any block entity that is not a gearbox entity.
        return (lvl, pos, st, be) -> {
            if (be instanceof GearboxBlockEntity e) GearboxBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
