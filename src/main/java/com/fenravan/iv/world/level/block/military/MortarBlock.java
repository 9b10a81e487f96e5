/*
 * Declares the mortar block. Empty-hand use and shell use each reach the block entity on the
 * server through their own method, and a ticker routes each tick to the client or the server side.
 * Its 12 by 12 by 12 pixel box sits in the centre of the block.
 */
package com.fenravan.iv.world.level.block.military;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.item.weapon.MortarShellItem;
import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
 * Mortar emplacement, aimed and fired by its operator or the remote.
 */
public class MortarBlock extends DecorationBlock implements EntityBlock {

    public MortarBlock(BlockBehaviour.Properties properties) {
        // Inset two pixels on each side and 12 pixels tall.
        super(properties, Block.box(2, 0, 2, 14, 12, 14));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // An empty hand goes to onPlayerInteractEmpty, separate from the shell-loading path below.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MortarBlockEntity station) station.onPlayerInteractEmpty(player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** A mortar shell used on the mortar loads it. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item falls through to useWithoutItem, so holding something that is not a shell
        // still reaches onPlayerInteractEmpty.
        if (!(stack.getItem() instanceof MortarShellItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Only the player is passed to loadShell; the held stack is not.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MortarBlockEntity station) station.loadShell(player);
        // A held shell reports success even when no mortar block entity is found, so no further
        // item use runs.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MortarBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The instanceof guard leaves any other block entity alone; clientTick runs on the client
        // and serverTick on the server.
        return (lvl, pos, st, be) -> {
            if (!(be instanceof MortarBlockEntity e)) return;
            if (lvl.isClientSide) e.clientTick();
            else e.serverTick(lvl, pos, st);
        };
    }
}
