/*
 * Seeder variant of the horse cart block entity; it only supplies its registered type to the
 * shared base class.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class HorseCartSeederBlockEntity extends HorseCartBlockEntity {

    public HorseCartSeederBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HORSE_CART_SEEDER.get(), pos, state);
    }
}
