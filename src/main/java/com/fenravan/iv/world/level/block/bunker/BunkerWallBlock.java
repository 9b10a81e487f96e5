/*
 * A full-cube wall block that gives every state a BunkerBlockEntity and skips the baked model, so
 * it is seen only through the renderer of that block entity.
 */
package com.fenravan.iv.world.level.block.bunker;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.bunker.BunkerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Concrete bunker wall.
 * Drawn by the bunker block entity renderer from its neighbours.
 */
public class BunkerWallBlock extends DecorationBlock implements EntityBlock {

    public BunkerWallBlock(BlockBehaviour.Properties properties) {
        // A box from 0 to 16 on every axis, in sixteenths of a block, is one whole cube.
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Keeps the block out of the chunk mesh, so only the block entity renderer draws it.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BunkerBlockEntity(pos, state);
    }
}
