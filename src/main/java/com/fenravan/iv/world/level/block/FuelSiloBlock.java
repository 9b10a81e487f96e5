/*
 * Declares the fuel silo as a full-cube decoration block that creates a FuelSiloBlockEntity. Its
 * ticker checks for FuelTankBlockEntity and hands any match to FuelTankBlockEntity.tick, on client
 * and server alike.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.FuelSiloBlockEntity;
import com.fenravan.iv.world.level.block.entity.FuelTankBlockEntity;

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
 * Fuel silo: a large fuel tank.
 */
public class FuelSiloBlock extends DecorationBlock implements EntityBlock {

    public FuelSiloBlock(BlockBehaviour.Properties properties) {
        // Full 16×16×16 box, unlike the fuel tank's one-pixel inset.
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FuelSiloBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            // A block entity that is not a FuelTankBlockEntity is skipped without a tick.
            if (be instanceof FuelTankBlockEntity e) FuelTankBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
