/*
 * Thin pole block that creates a ParasolBlockEntity but registers no ticker and no use handler, so
 * nothing here drives that block entity each tick.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.ParasolBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Beach parasol: a pole in the block, with the umbrella drawn above it by its block entity
 * renderer.
 */
public class ParasolBlock extends DecorationBlock implements EntityBlock {

    public ParasolBlock(BlockBehaviour.Properties properties) {
        // A 2×16×2-pixel pole in the middle of the cell. Anything drawn above the cell gets no
        // collision from this shape.
        super(properties, Block.box(7, 0, 7, 9, 16, 9));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Drawing goes through the block entity renderer instead of a baked model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ParasolBlockEntity(pos, state);
    }
}
