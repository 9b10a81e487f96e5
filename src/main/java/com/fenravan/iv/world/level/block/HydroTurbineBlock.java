/*
 * Declares a full-cube decoration block paired with a hydro turbine block entity. The block is
 * drawn by its renderer and ticked through the entity's static tick on both client and server.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.HydroTurbineBlockEntity;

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
 * Hydro turbine: produces electricity from flowing water.
 */
public class HydroTurbineBlock extends DecorationBlock implements EntityBlock {

    public HydroTurbineBlock(BlockBehaviour.Properties properties) {
        // A whole 16-pixel cube, so the shape fills the cell completely.
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The static model is skipped, so the turbine is visible only through its block entity
        // renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HydroTurbineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            // There is no side check, so client copies tick as well.
            if (be instanceof HydroTurbineBlockEntity e) HydroTurbineBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
