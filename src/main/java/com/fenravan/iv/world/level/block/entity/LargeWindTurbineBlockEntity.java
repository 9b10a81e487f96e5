/*
 * Reuses the wind turbine behaviour under its own registered type, built with the parent's LARGE
 * size constant.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LargeWindTurbineBlockEntity extends WindTurbineBlockEntity {
    public LargeWindTurbineBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.WIND_TURBINE_LARGE.get(), pos, blockState, LARGE);
    }
}
