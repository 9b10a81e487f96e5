/*
 * Declares an execution-site block with a fixed guillotine outline and a guillotine block entity.
 * It passes the shape to the ExecutionSiteBlock base and exposes a codec built from the
 * constructor that takes only properties.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.GuillotineBlockEntity;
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
 * Guillotine for executions.
 */
public class GuillotineBlock extends ExecutionSiteBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone, which works because the shape is a
     * constant.
     */
    public static final MapCodec<GuillotineBlock> CODEC = simpleCodec(GuillotineBlock::new);

    // Guillotine shape - platform with two uprights and the blade beam on top
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0, 0, 0, 16, 4, 16),
            Block.box(1, 4, 6, 3, 40, 10),
            Block.box(13, 4, 6, 15, 40, 10),
            Block.box(1, 40, 6, 15, 44, 10)
    );

    public GuillotineBlock(BlockBehaviour.Properties properties) {
        // The shape reaches y 44 pixels, which is 2.75 blocks, well above the block's own
        // one-block cell.
        super(properties, SHAPE);
    }

    @Override
    public MapCodec<GuillotineBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GuillotineBlockEntity(pos, state);
    }
}
