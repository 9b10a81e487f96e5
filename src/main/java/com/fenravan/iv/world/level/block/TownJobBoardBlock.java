/*
 * Defines a thin wall board, a full block wide and 2 pixels deep, that owns a
 * TownJobBoardBlockEntity. When a player places it, setPlacedBy records that player's UUID and
 * name as the board's owner. Using it hands the server player to the entity's openScreen, and a
 * server-only ticker calls the entity's static serverTick. The block keeps no state of its own;
 * the owner data lives in the entity.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.TownJobBoardBlockEntity;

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
 * Job board of a town: its owner posts jobs for citizens and players. Using it opens the board.
 */
public class TownJobBoardBlock extends DecorationBlock implements EntityBlock {

    public TownJobBoardBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 14, 16, 16, 16));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The base placement handling runs first, before the owner is recorded.
        super.setPlacedBy(level, pos, state, placer, stack);
        // A null or non-player placer leaves the owner unset. The entity check also skips the step
        // if no board entity exists at pos.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof TownJobBoardBlockEntity board) {
            // Stores the name as plain text taken from the player's name component, alongside the
            // UUID.
            board.setOwner(player.getUUID(), player.getName().getString());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // This is only true on the server, since only the server side has ServerPlayer instances.
        // On the client the check fails and the method simply returns success.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof TownJobBoardBlockEntity board) {
            board.openScreen(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TownJobBoardBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof TownJobBoardBlockEntity e) TownJobBoardBlockEntity.serverTick(lvl, pos, st, e);
        };
    }
}
