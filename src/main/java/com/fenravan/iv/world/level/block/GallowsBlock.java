/*
 * Gallows variant of ExecutionSiteBlock. It hands a fixed multi-box shape to the parent
 * constructor, supplies a codec built from its own constructor, and creates a GallowsBlockEntity
 * for each placed block.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.GallowsBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Gallows for hanging.
 */
public class GallowsBlock extends ExecutionSiteBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone through the constructor; codec()
     * returns this instance.
     */
    public static final MapCodec<GallowsBlock> CODEC = simpleCodec(GallowsBlock::new);

    // Gallows shape - two posts with a crossbeam
    private static final VoxelShape SHAPE = Shapes.or(
            // Base
            Block.box(0, 0, 0, 16, 4, 16),
            // Left vertical post
            Block.box(1, 4, 1, 4, 48, 4),
            // Right vertical post
            Block.box(12, 4, 1, 15, 48, 4),
            // Horizontal beam
            Block.box(1, 44, 1, 15, 48, 5),
            // Part hanging below the beam
            Block.box(9, 32, 3, 13, 45, 7)
    );

    public GallowsBlock(BlockBehaviour.Properties properties) {
        // The shape is in sixteenths of a block, so posts reaching y=48 extend three blocks above
        // the base; what the parent does with it is decided there.
        super(properties, SHAPE);
    }

    @Override
    public MapCodec<GallowsBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed gallows gets its own block entity instance.
        return new GallowsBlockEntity(pos, state);
    }
}
