/*
 * Robotic unload station: a full-cube block that is drawn and run entirely by its
 * RoboticUnloadStationBlockEntity. The block hides its baked model and installs a ticker that
 * forwards each tick to the entity's static tick method. That ticker is installed on both client
 * and server, so tick runs on both sides and must tell them apart itself where that matters.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.RoboticUnloadStationBlockEntity;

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
 * Robotic unload station: a robot arm unloads the miner.
 */
public class RoboticUnloadStationBlock extends DecorationBlock implements EntityBlock {

    public RoboticUnloadStationBlock(BlockBehaviour.Properties properties) {
        // A full 16 by 16 by 16 box, so the shape is a complete cube.
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The baked model is skipped, so the station appears only through its block entity
        // renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RoboticUnloadStationBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no client check, so the station's tick runs in client and server levels alike.
        return (lvl, pos, st, be) -> {
            // Static call with the entity passed in; any other block entity type is ignored.
            if (be instanceof RoboticUnloadStationBlockEntity e) RoboticUnloadStationBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
