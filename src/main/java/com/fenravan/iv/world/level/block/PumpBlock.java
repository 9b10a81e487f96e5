/*
 * Pump block with an ACTIVE flag in its block state and a PumpBlockEntity that does the work. Each
 * server tick calls the entity's serverTick with the level, position and current state. Clients
 * get no ticker and only see ACTIVE through state updates. The code here only sets ACTIVE to false
 * as the default; whatever switches it happens inside the block entity.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.PumpBlockEntity;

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
 * Pump for crude oil and water; ACTIVE while it pumps.
 */
public class PumpBlock extends Block implements EntityBlock {

    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public PumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This class extends Block directly, so the base state comes from stateDefinition.any()
        // and has no other properties to keep.
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Plain Block adds no properties of its own, so ACTIVE is the only entry here.
        builder.add(ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PumpBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A null ticker means the block entity never ticks in client levels.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // Calls an instance method, unlike the static serverTick used by the other buildings.
            if (be instanceof PumpBlockEntity e) e.serverTick(lvl, pos, st);
        };
    }
}
