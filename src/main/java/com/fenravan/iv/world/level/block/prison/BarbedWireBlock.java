package com.fenravan.iv.world.level.block.prison;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.BarbedWireBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Barbed wire; slows and hurts whoever walks through it.
 */
public class BarbedWireBlock extends DecorationBlock implements EntityBlock {

    public BarbedWireBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 8, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BarbedWireBlockEntity(pos, state);
    }
}
