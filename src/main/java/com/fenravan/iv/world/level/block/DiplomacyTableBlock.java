/*
 * A table-height block, 14 pixels tall, that owns a DiplomacyTableBlockEntity and on use opens a
 * DiplomacyTableMenu on the server. The menu is built with the table's position and titled with
 * the block's name. The same position is sent to the client as extra open data. No ticker is
 * given, so the block entity is not ticked.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.inventory.DiplomacyTableMenu;
import com.fenravan.iv.world.level.blockentity.DiplomacyTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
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
 * Diplomacy table, where alliances are negotiated; its map is drawn by its block entity renderer.
 * Using it opens the diplomacy menu.
 */
public class DiplomacyTableBlock extends DecorationBlock implements EntityBlock {

    public DiplomacyTableBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // The pos passed as the second argument is written into the open packet, so the
            // client-side menu can be built for the same table.
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> new DiplomacyTableMenu(id, inv, pos), getName()), pos);
        }
        // The client reports SUCCESS and the server CONSUME, whether or not the menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DiplomacyTableBlockEntity(pos, state);
    }
}
