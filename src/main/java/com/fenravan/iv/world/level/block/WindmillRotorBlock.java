/*
 * Rotor block. It creates a WindmillRotorBlockEntity at each position and hides its static model,
 * so the entity renderer draws the turning rotor. Every tick, on both sides, goes to the entity's
 * static tick method.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.WindmillRotorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Rotor of the windmill, drawn turning by its block entity.
 */
public class WindmillRotorBlock extends DecorationBlock implements EntityBlock {

    public WindmillRotorBlock(BlockBehaviour.Properties properties) {
        // The outline covers pixels 2 to 14 on x and y and the full depth on z, a square plate
        // seen along z.
        super(properties, Block.box(2, 2, 0, 14, 14, 16));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WindmillRotorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            // The level, position and state from the ticker are passed on unchanged; other entity
            // types are skipped.
            if (be instanceof WindmillRotorBlockEntity e) WindmillRotorBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
