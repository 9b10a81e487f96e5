/*
 * Wall-mounted board block backed by AllianceJobBoardBlockEntity. When a player places it on the
 * server, that player's current alliance id and name are stored in the block entity. Using the
 * block asks the entity to open its screen for the user. On the server the entity's serverTick
 * runs each tick through the ticker returned here.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.world.level.block.entity.AllianceJobBoardBlockEntity;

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
 * Job board of an alliance, bound to the placer's alliance. Using it opens the board.
 */
public class AllianceJobBoardBlock extends DecorationBlock implements EntityBlock {

    public AllianceJobBoardBlock(BlockBehaviour.Properties properties) {
        // A thin panel along the z = 14..16 side, at full width and height.
        super(properties, Block.box(0, 0, 14, 16, 16, 16));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof AllianceJobBoardBlockEntity board) {
            AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(player.getUUID());
            // A placer without an alliance leaves the board unbound, and nothing in this class
            // binds it later.
            if (alliance != null) board.setAlliance(alliance.getId(), alliance.getName());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A separate client check is not needed, since only the server side sees a ServerPlayer.
        // The client still returns success.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof AllianceJobBoardBlockEntity board) {
            board.openScreen(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AllianceJobBoardBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticking is server-only. Returning null means no ticker runs on the client.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // Ticks for a block entity at this position of any other type are skipped.
            if (be instanceof AllianceJobBoardBlockEntity e) AllianceJobBoardBlockEntity.serverTick(lvl, pos, st, e);
        };
    }
}
