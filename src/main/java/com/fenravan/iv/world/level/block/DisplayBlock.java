/*
 * A thin wall screen that hands its work to its block entity. Placing it records a player placer
 * as owner and schedules a connection update. Removing it first lets the entity send its removal
 * notice. A use by a server player opens the entity's screen. Every tick, on both sides, goes to
 * the static DisplayBlockEntity.tick.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.DisplayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
 * Wall display for security cameras. Neighbouring displays with the same facing join into
 * one screen grid; using it opens the camera selection of its owner.
 */
public class DisplayBlock extends DecorationBlock implements EntityBlock {

    public DisplayBlock(BlockBehaviour.Properties properties) {
        // Pixels 14 to 16 in depth: a two-pixel panel against the back of a north-facing cell,
        // turned with its facing.
        super(properties, Block.box(0, 0, 14, 16, 16, 16));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.getBlockEntity(pos) instanceof DisplayBlockEntity display) {
            if (placer instanceof Player player) display.setOwner(player.getUUID(), player.getName().getString());
            // The connection update is scheduled whether or not a player placed the display; only
            // the owner depends on the placer.
            display.scheduleConnectionUpdate();
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Connected displays rebuild their grid once this one is gone.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DisplayBlockEntity display) {
            display.notifyRemoval();
        }
        // The parent onRemove comes after the notice because the parent removes the block entity
        // once the block changes, and notifyRemoval still needs it.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The ServerPlayer check confines opening to the server; on the client the method only
        // returns SUCCESS.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof DisplayBlockEntity display) {
            display.openScreen(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DisplayBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The tick runs on both sides here, so DisplayBlockEntity.tick sees client and server
        // levels alike.
        return (lvl, pos, st, be) -> {
            if (be instanceof DisplayBlockEntity e) DisplayBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
