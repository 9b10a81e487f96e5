/*
 * A counter block whose logic lives in CinemaCounterBlockEntity: a plain use opens a
 * CinemaCounterMenu bound to that entity, a shift-use by a server player goes to the entity's
 * onPlayerInteract, and the entity is ticked on the server only. Both click paths run on the
 * server only; the client just returns success.
 */
package com.fenravan.iv.world.level.block.cinema;

import com.fenravan.iv.world.inventory.CinemaCounterMenu;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCounterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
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
 * Ticket counter of the cinema; using it opens the counter menu, shift-use hands the click to the counter
 * (hiring its ticket seller).
 */
public class CinemaCounterBlock extends DecorationBlock implements EntityBlock {

    public CinemaCounterBlock(BlockBehaviour.Properties properties) {
        // Full footprint, fourteen sixteenths tall, so the top sits two sixteenths below a full
        // block.
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Nothing happens unless on the server and the block entity is a counter.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof CinemaCounterBlockEntity counter) {
            // Shift-use returns here, so the menu is not opened as well.
            if (player.isShiftKeyDown() && player instanceof ServerPlayer serverPlayer) {
                counter.onPlayerInteract(serverPlayer);
                return InteractionResult.SUCCESS;
            }
            // The menu is built around the live entity, and its title is the block's name.
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> new CinemaCounterMenu(id, inv, counter), getName()), pos);
        }
        // Success on the client makes the hand swing.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CinemaCounterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker, so the entity's state changes only on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof CinemaCounterBlockEntity e) e.serverTick(lvl, pos, st);
        };
    }
}
