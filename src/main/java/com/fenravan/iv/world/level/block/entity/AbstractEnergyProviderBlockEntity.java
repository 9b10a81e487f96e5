/*
 * Base for kinetic energy providers. It holds an active flag (default true) and an upgrade level
 * (default 1), and both setters mark the entity dirty. Save and load are final: they write both
 * fields under fixed keys, then hand off to the subclass's saveEnergyData and loadEnergyData
 * hooks.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.world.energy.IKineticEnergyProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractEnergyProviderBlockEntity extends BlockEntity
        implements MenuProvider, IKineticEnergyProvider, UpgradableBlockEntity {

    protected boolean active = true;
    protected int upgradeLevel = 1;

    protected AbstractEnergyProviderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract void saveEnergyData(CompoundTag tag, HolderLookup.Provider provider);
    protected abstract void loadEnergyData(CompoundTag tag, HolderLookup.Provider provider);

    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putBoolean("active", active);
        tag.putInt("upgradeLevel", upgradeLevel);
        saveEnergyData(tag, provider);
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // CompoundTag.getBoolean yields false for a missing key, so a tag without "active" loads
        // as inactive, not as the default true.
        active = tag.getBoolean("active");
        // Without the key, the current level, 1 on a new entity, is kept.
        if (tag.contains("upgradeLevel")) {
            upgradeLevel = tag.getInt("upgradeLevel");
        }
        loadEnergyData(tag, provider);
    }

    @Override
    public final BlockPos getProviderPosition() {
        // The provider's position is always this block entity's own position.
        return getBlockPos();
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    @Override
    public final int getUpgradeLevel() {
        return upgradeLevel;
    }

    @Override
    public final void setUpgradeLevel(int level) {
        // The stored value passes through clampUpgradeLevel, while loadAdditional stores the saved
        // level without that step.
        this.upgradeLevel = clampUpgradeLevel(level);
        setChanged();
    }

    public void setActive(boolean active) {
        this.active = active;
        setChanged();
    }
}
