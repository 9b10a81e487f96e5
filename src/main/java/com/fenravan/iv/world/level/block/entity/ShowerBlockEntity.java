/*
 * Registers the shower's position in the level's FixtureRegistry under FixtureType.SHOWER when the
 * block entity loads on the server, and unregisters it on removal, so the registry follows showers
 * as they appear and go. Client-side instances touch the registry in neither case.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.FixtureRegistry;
import com.fenravan.iv.registry.FixtureType;
import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ShowerBlockEntity extends BlockEntity {
    public ShowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHOWER.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            FixtureRegistry.get(sl).register(FixtureType.SHOWER, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel sl) {
            FixtureRegistry.get(sl).unregister(FixtureType.SHOWER, worldPosition);
        }
        super.setRemoved();
    }
}
