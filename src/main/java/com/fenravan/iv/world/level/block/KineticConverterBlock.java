/*
 * Creates a KineticConverterBlockEntity for each placed converter and forwards every game tick to
 * that entity's tick() method. The block itself only hands a full 16-unit cube to DecorationBlock.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.KineticConverterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Kinetic converter: turns kinetic energy from a shaft into electricity.
 */
public class KineticConverterBlock extends DecorationBlock implements EntityBlock {

    public KineticConverterBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KineticConverterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is returned for any level and any type, so tick() runs on the client as well
        // as the server. The instanceof test skips a block entity of any other class.
        return (lvl, pos, st, be) -> {
            if (be instanceof KineticConverterBlockEntity e) e.tick();
        };
    }
}
