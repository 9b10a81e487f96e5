/*
 * Keeps a per-level fixture registry in step with sinks: on a server level, each sink adds its
 * position under the SINK type when it loads and removes it when the block entity is removed.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.FixtureRegistry;
import com.fenravan.iv.registry.FixtureType;
import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SinkBlockEntity extends BlockEntity {
    public SinkBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SINK.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) FixtureRegistry.get(sl).register(FixtureType.SINK, worldPosition);
    }

    @Override
    public void setRemoved() {
        // Client-side copies never registered, so only server levels unregister here.
        if (level instanceof ServerLevel sl) FixtureRegistry.get(sl).unregister(FixtureType.SINK, worldPosition);
        super.setRemoved();
    }
}
