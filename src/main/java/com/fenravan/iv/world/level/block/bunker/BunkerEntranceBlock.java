/*
 * A three-tall entrance piece whose PART_Y property records which height it fills. Every part gets
 * a BunkerBlockEntity and no baked model, so all drawing goes through that entity's renderer,
 * which by the class comment draws the whole entrance from part 0.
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Bunker entrance, three blocks tall; the bottom part (PART_Y 0) draws the whole entrance.
 * Drawn by the bunker block entity renderer from its neighbours.
 */
public class BunkerEntranceBlock extends DecorationBlock implements EntityBlock {

    /**
     * One value per block of height: 0 bottom, 1 middle, 2 top.
     */
    public static final IntegerProperty PART_Y = IntegerProperty.create("part_y", 0, 2);

    public BunkerEntranceBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
        // Setting PART_Y here only works because createBlockStateDefinition has added it; new
        // placements start as the bottom part.
        registerDefaultState(defaultBlockState().setValue(PART_Y, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Without this the state has no PART_Y and every setValue on it throws.
        builder.add(PART_Y);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Upper parts get an entity too, not only part 0.
        return new BunkerBlockEntity(pos, state);
    }
}
