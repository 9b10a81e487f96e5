/*
 * A storage box that records who placed it and opens its block entity's menu. When a player places
 * it, setPlacedBy stores that player's UUID as owner on the MarketplaceCollectionBoxBlockEntity. A
 * right-click on the server then opens that entity as a menu.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity;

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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Collection box of the marketplace; opens its storage menu.
 */
public class MarketplaceCollectionBoxBlock extends DecorationBlock implements EntityBlock {

    public MarketplaceCollectionBoxBlock(BlockBehaviour.Properties properties) {
        // The box is 12 units wide and deep, from 2 to 14, and 12 units tall.
        super(properties, Block.box(2, 0, 2, 14, 12, 14));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MenuProvider menu) {
            // The overload that takes a position sends that position along with the open-menu
            // request.
            player.openMenu(menu, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The base placement handling runs first, and the owner is written afterwards.
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set only when the placer is a Player and the entity at pos is a collection
        // box. A null or non-player placer leaves the owner as the entity already had it.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof MarketplaceCollectionBoxBlockEntity box) {
            box.setOwner(player.getUUID());
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MarketplaceCollectionBoxBlockEntity(pos, state);
    }
}
