package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no state; it only binds the WELL type to the well block.
 */
public class WellBlockEntity extends BlockEntity {
    /**
     * Keeps no fields and saves nothing of its own.
     */
    public WellBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WELL.get(), pos, state);
    }
}
