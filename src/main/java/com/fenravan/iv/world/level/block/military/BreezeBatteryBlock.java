/*
 * Declares the breeze battery block. Rendering is left to the animated block entity renderer, a
 * player's empty-hand use is forwarded to the block entity on the server, and the ticker gives the
 * client a tick without arguments and the server one with level, position and state.
 */
package com.fenravan.iv.world.level.block.military;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.military.BreezeBatteryBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Breeze battery emplacement.
 */
public class BreezeBatteryBlock extends DecorationBlock implements EntityBlock {

    public BreezeBatteryBlock(BlockBehaviour.Properties properties) {
        // 14 pixels wide and 14 tall, leaving a one-pixel gap at each side.
        super(properties, Block.box(1, 0, 1, 15, 14, 15));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client skips the call, so the interaction runs once, on the server.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof BreezeBatteryBlockEntity station) station.onPlayerInteract(player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BreezeBatteryBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // One lambda serves both sides; lvl.isClientSide picks clientTick or serverTick on every
        // tick.
        return (lvl, pos, st, be) -> {
            if (!(be instanceof BreezeBatteryBlockEntity e)) return;
            if (lvl.isClientSide) e.clientTick();
            else e.serverTick(lvl, pos, st);
        };
    }
}
