/*
 * Terminal block that pairs a SecurityTerminalBlockEntity with each position. It records the
 * placing player as owner, ticks the entity on the server only, and opens its menu on use. The
 * owner is set only through setPlacedBy, so a terminal placed without a player, or whose entity is
 * missing at that moment, gets no owner from this code.
 */
package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.SecurityTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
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
 * Airport security terminal; opens its menu with the scan results of the security scanners.
 */
public class SecurityTerminalBlock extends DecorationBlock implements EntityBlock {

    public SecurityTerminalBlock(BlockBehaviour.Properties properties) {
        // The outline is a full-height 12 by 12 pixel box centred on the block.
        super(properties, Block.box(2, 0, 2, 14, 16, 14));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MenuProvider menu) {
            // The block position is sent along with the menu.
            player.openMenu(menu, pos);
        }
        // Success is reported even when no menu opened because the entity is missing or not a
        // MenuProvider.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The super call runs first, so the base placement handling finishes before the owner is
        // written.
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a Player placer sets the owner; a null placer or a non-player placer leaves it
        // unset here.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof SecurityTerminalBlockEntity terminal) {
            terminal.setOwnerUUID(player.getUUID());
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecurityTerminalBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // On the client no ticker exists, so serverTick runs only on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof SecurityTerminalBlockEntity e) SecurityTerminalBlockEntity.serverTick(lvl, pos, st, e);
        };
    }
}
