/*
 * Declares the two-block-tall command terminal. Only the lower half has a block entity, clicks on
 * either half reach that block entity through lowerPos, and the player who places the terminal is
 * recorded as its owner.
 */
package com.fenravan.iv.world.level.block.military;

import com.fenravan.iv.world.level.block.TallDecorationBlock;
import com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity;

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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Two blocks tall military command terminal; opens the command menu.
 */
public class MilitaryCommandTerminalBlock extends TallDecorationBlock implements EntityBlock {

    public MilitaryCommandTerminalBlock(BlockBehaviour.Properties properties) {
        // Full height within each half, inset one pixel on each side.
        super(properties, Block.box(1, 0, 1, 15, 16, 15));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand.
        BlockPos basePos = lowerPos(state, pos);
        // The menu is taken from the lower half's block entity and opened with basePos as the
        // extra data sent to the client's menu.
        if (!level.isClientSide && level.getBlockEntity(basePos) instanceof MenuProvider menu) {
            player.openMenu(menu, basePos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // An owner is recorded only when a player places the terminal and a terminal block entity
        // is at pos; any other placer leaves it without one.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof MilitaryCommandTerminalBlockEntity terminal) {
            terminal.setOwner(player.getUUID());
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half gets no block entity, so all terminal state lives at the lower position.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new MilitaryCommandTerminalBlockEntity(pos, state) : null;
    }
}
