/*
 * Declares an easel as a decoration block with a 12×16×8 pixel box (x 2–14, z 4–12, full height)
 * and gives each placed easel an EaselBlockEntity. This class adds no ticker and no click handling
 * of its own.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.EaselBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Easel on which an artist paints a portrait.
 */
public class EaselBlock extends DecorationBlock implements EntityBlock {

    public EaselBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(2, 0, 4, 14, 16, 12));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EaselBlockEntity(pos, state);
    }
}
