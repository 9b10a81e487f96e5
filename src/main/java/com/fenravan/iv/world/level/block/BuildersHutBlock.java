/*
 * Builder's hut block whose block entity, a BuildersHutBlockEntity, supplies the menu. Using the
 * block on the server opens whatever MenuProvider sits at its position and passes pos along with
 * the menu.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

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
 * Builder's hut building block, the marker at the centre of the hut; opens its menu.
 */
public class BuildersHutBlock extends Block implements EntityBlock {

    public BuildersHutBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MenuProvider menu) {
            // Passing pos lets the client-side menu locate the same block. If the block entity is
            // not a MenuProvider, nothing opens, but the use still reports success.
            player.openMenu(menu, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Created for each placed hut. It must be a MenuProvider for useWithoutItem to open
        // anything.
        return new BuildersHutBlockEntity(pos, state);
    }
}
