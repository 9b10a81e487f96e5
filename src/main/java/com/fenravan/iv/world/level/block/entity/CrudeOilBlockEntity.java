/*
 * Stores how much crude oil a deposit block still holds, starting full at
 * CrudeOilBlock.MAX_LITERS, and keeps it across saves.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.CrudeOilBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The liters of crude oil left in a deposit block; a new deposit is full.
 */
public class CrudeOilBlockEntity extends BlockEntity {
    /**
     * A freshly placed deposit is full.
     */
    private int liters = CrudeOilBlock.MAX_LITERS;

    public CrudeOilBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRUDE_OIL.get(), pos, state);
    }

    public int getLiters() {
        return liters;
    }

    public void setLiters(int liters) {
        // Only the lower bound is enforced: setLiters(-5) stores 0.
        this.liters = Math.max(0, liters);
        // Without setChanged the new amount could be lost on save.
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Liters", liters);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key means full, not empty, though getInt alone would give 0.
        liters = tag.contains("Liters") ? tag.getInt("Liters") : CrudeOilBlock.MAX_LITERS;
    }
}
