/*
 * Scanner block that gives each position a SecurityScannerBlockEntity and runs that entity's
 * static serverTick. The ticker exists only on the server, so all scanning work happens there.
 */
package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.SecurityScannerBlockEntity;

import net.minecraft.core.BlockPos;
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
 * Airport security scanner.
 */
public class SecurityScannerBlock extends DecorationBlock implements EntityBlock {

    public SecurityScannerBlock(BlockBehaviour.Properties properties) {
        // The outline is a full-height 14 by 14 pixel box, inset one pixel on each side.
        super(properties, Block.box(1, 0, 1, 15, 16, 15));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecurityScannerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means no ticker is registered there at all.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // The instanceof check skips any other block entity type at the position.
            if (be instanceof SecurityScannerBlockEntity e) SecurityScannerBlockEntity.serverTick(lvl, pos, st, e);
        };
    }
}
