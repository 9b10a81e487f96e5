/*
 * A plain full block that owns a DefenseMinistryBlockEntity, ticks it only on the server, and on
 * use opens its menu for the player. The extra open data is the block position, then the blacklist
 * names, then the whitelist names. Each list is read from the block entity at the moment of use.
 * The receiving side has to read the values in that same order.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.DefenseMinistryBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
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
 * Defense ministry building block; opens its menu.
 */
public class DefenseMinistryBlock extends Block implements EntityBlock {

    public DefenseMinistryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof DefenseMinistryBlockEntity ministry) {
            // The menu reads the position and then both name lists.
            player.openMenu(ministry, buf -> {
                buf.writeBlockPos(pos);
                // Each list is written as a VarInt count followed by that many UTF strings; an
                // empty list writes only a zero count.
                buf.writeVarInt(ministry.getBlacklistNames().size());
                ministry.getBlacklistNames().forEach(buf::writeUtf);
                buf.writeVarInt(ministry.getWhitelistNames().size());
                ministry.getWhitelistNames().forEach(buf::writeUtf);
            });
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, even when no block
        // entity is found and no menu opens.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DefenseMinistryBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // With no ticker on the client, serverTick runs only on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof DefenseMinistryBlockEntity e) DefenseMinistryBlockEntity.serverTick(lvl, pos, st, e);
        };
    }
}
