/*
 * Food preparation table block: a decoration block, 14 pixels tall, that carries a
 * PreparationTableBlockEntity. It registers no ticker and no interaction, so all of its behaviour
 * lies in that block entity.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.PreparationTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Food preparation table of a restaurant kitchen.
 */
public class PreparationTableBlock extends DecorationBlock implements EntityBlock {

    public PreparationTableBlock(BlockBehaviour.Properties properties) {
        // Block.box works in sixteenths of a block, so this is a full footprint that ends two
        // pixels below the top.
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Called once for each placed table, giving each table its own block entity.
        return new PreparationTableBlockEntity(pos, state);
    }
}
