/*
 * Keeps the fixture registry of a server level informed of this toilet's position for as long as
 * the block entity is loaded.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.FixtureRegistry;
import com.fenravan.iv.registry.FixtureType;
import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block Entity für Toiletten im Dorf.
 * Registriert sich automatisch im FixtureRegistry.
 */
public class ToiletBlockEntity extends BlockEntity {
    
    public ToiletBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TOILET.get(), pos, state);
    }
    
    @Override
    public void onLoad() {
        super.onLoad();
        // Registration runs only on a server level, since the registry is looked up per
        // ServerLevel.
        if (level instanceof ServerLevel serverLevel) {
            FixtureRegistry.get(serverLevel).register(FixtureType.TOILET, worldPosition);
        }
    }
    
    @Override
    public void setRemoved() {
        // The entry is unregistered before the superclass marks the entity removed.
        if (level instanceof ServerLevel serverLevel) {
            FixtureRegistry.get(serverLevel).unregister(FixtureType.TOILET, worldPosition);
        }
        super.setRemoved();
    }
}
