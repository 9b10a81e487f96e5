/*
 * Defines an armory block entity with no fields or behaviour of its own beyond what the base block
 * entity provides.
 */
package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WeaponsArmoryBlockEntity extends BlockEntity {
    public WeaponsArmoryBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from the registry holder each time an instance is constructed.
        super(ModBlockEntities.WEAPONS_ARMORY.get(), pos, state);
    }
}
