/*
 * Plain deck block with no block entity and no extra state; it only replaces the full cube with a
 * slab four pixels high.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Deck plank of a suspension bridge.
 */
public class SuspensionBridgeDeckBlock extends Block {

    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 4, 16);

    public SuspensionBridgeDeckBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returned for every state; the default collision follows getShape, so entities stand on a
        // quarter-block-high top.
        return SHAPE;
    }
}
