/*
 * Harvest variant of the horse cart block entity; it only supplies its registered type to the
 * shared base class.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class HorseCartHarvestBlockEntity extends HorseCartBlockEntity {

    public HorseCartHarvestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HORSE_CART_HARVEST.get(), pos, state);
    }
}
