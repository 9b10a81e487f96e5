package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.inventory.AirportControlStationMenu;
import com.fenravan.iv.world.level.block.TallDecorationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Two blocks tall airport control station. Using it opens the station screen with the airport's
 * balance, level and airbuses.
 */
public class AirportControlStationBlock extends TallDecorationBlock {

    public AirportControlStationBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(1, 0, 1, 15, 16, 15));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu only carries the station position; the screen asks the server for its data.
        if (!level.isClientSide) {
            // Both the menu and the position sent to the client use lowerPos(state, pos), not the
            // clicked position.
            BlockPos lower = lowerPos(state, pos);
            // A new provider is made for each use. The title is the block's name.
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> new AirportControlStationMenu(id, inv, lower), getName()), lower);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
