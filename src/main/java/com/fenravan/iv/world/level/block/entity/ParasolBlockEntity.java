package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no state; it lets the parasol renderer draw the umbrella above the block.
 */
public class ParasolBlockEntity extends BlockEntity {
    /**
     * Overrides no save, load or update method: there is nothing to keep.
     */
    public ParasolBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PARASOL.get(), pos, state);
    }
}
