/*
 * A block holding a villagers home block entity; an empty-hand use opens the menu that block
 * entity provides, and only the server side opens it.
 */
package com.fenravan.iv.world.block;

import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Villagers home: the citizen home block of a house; opens its menu.
 */
public class VillagersHomeBlock extends Block implements EntityBlock {

    public VillagersHomeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * If the block entity at pos is absent or not a MenuProvider, no menu opens, but the
     * interaction is still reported as handled.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MenuProvider menu) {
            // The position goes along so the client-side menu can find its block.
            player.openMenu(menu, pos);
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every placed home gets a fresh block entity, the one useWithoutItem reads back.
        return new VillagersHomeBlockEntity(pos, state);
    }
}
