/*
 * Full-cube oven block that adds the vanilla LIT property, default false, on top of the parent's
 * state definition. Its block entity is ticked every game tick on both client and server. The code
 * here only sets LIT's default, so any switching of it is left to the block entity.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.PizzaOvenBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Stone pizza oven; LIT while it is baking.
 */
public class PizzaOvenBlock extends DecorationBlock implements EntityBlock {

    /**
     * This reuses vanilla's property, so the state appears as lit=true or lit=false.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public PizzaOvenBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
        // This works because the Block constructor has already called createBlockStateDefinition.
        // Without builder.add(LIT), setValue would throw IllegalArgumentException.
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super adds the parent's properties first; dropping this call would remove them from
        // every state.
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PizzaOvenBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            // This runs on both logical sides, including client levels.
            if (be instanceof PizzaOvenBlockEntity e) e.tick();
        };
    }
}
