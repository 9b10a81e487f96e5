package com.fenravan.iv.world.level.block.vehicle;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.vehicle.EngineBlockEntity;
import com.fenravan.iv.world.vehicle.EngineType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Engine of a vehicle (car, ship or plane, by its engine type). It burns fuel for kinetic energy
 * and opens the engine menu; its contents drop when it is broken.
 */
public class EngineBlock extends DecorationBlock implements EntityBlock {

    private final EngineType engineType;

    public EngineBlock(BlockBehaviour.Properties properties, EngineType engineType) {
        super(properties, Block.box(1, 0, 1, 15, 14, 15));
        this.engineType = engineType;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MenuProvider menu) {
            player.openMenu(menu, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof EngineBlockEntity engine) {
            engine.dropContents(level, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EngineBlockEntity(pos, state, engineType);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof EngineBlockEntity e) EngineBlockEntity.serverTick(lvl, pos, st, e);
        };
    }
}
