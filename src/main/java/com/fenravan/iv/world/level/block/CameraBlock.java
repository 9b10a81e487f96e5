/*
 * A wall camera block that keeps its outline from DecorationBlock, turned to its facing. It
 * records a player who places it as the owner on its block entity. On the server each tick goes to
 * CameraBlockEntity.serverTick. Clients get no ticker, so all of that per-tick work happens on the
 * server.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.CameraBlockEntity;

import net.minecraft.core.BlockPos;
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

import org.jetbrains.annotations.Nullable;

/**
 * Security camera mounted on a wall; its block entity watches the area in front of it.
 */
public class CameraBlock extends DecorationBlock implements EntityBlock {

    public CameraBlock(BlockBehaviour.Properties properties) {
        // In pixels the box spans 4 to 12 across and up, and 8 to 16 in depth, so for a
        // north-facing camera it fills the back half of the cell.
        super(properties, Block.box(4, 4, 8, 12, 12, 16));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set only when the placer is a player and a camera block entity already
        // exists at pos; a null or non-player placer leaves the owner unset.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof CameraBlockEntity camera) {
            camera.setOwner(player.getUUID(), player.getName().getString());
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CameraBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // The instanceof guard drops any block entity of another type instead of casting it
            // blindly.
            if (be instanceof CameraBlockEntity e) CameraBlockEntity.serverTick(lvl, pos, st, e);
        };
    }
}
