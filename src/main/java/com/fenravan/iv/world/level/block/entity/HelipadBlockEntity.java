/*
 * Binds the helipad block to its registered block entity type; it stores no data and adds no
 * behaviour of its own.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class HelipadBlockEntity extends BlockEntity {

    public HelipadBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HELIPAD.get(), pos, state);
    }
}
