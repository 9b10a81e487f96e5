/*
 * Turns the energy of the kinetic network around this block into electrical output. Each server
 * tick reads a network total that is refreshed on every fourth tick, reports it as watts, and
 * marks the block active when it is above zero. The block is saved and synced to clients only when
 * that value changes.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.energy.KineticEnergyNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class KineticConverterBlockEntity extends AbstractElectricalProviderBlockEntity {

    private int currentKineticEnergy = 0;

    // Cache network energy to reduce scan frequency
    private int cachedNetworkEnergy = 0;
    /**
     * Counts ticks since the last network scan. Reaching 4 triggers a scan and resets the count,
     * so after load the cached total stays 0 for the first three ticks.
     */
    private int networkEnergyCacheTick = 0;

    // Track last saved energy to avoid unnecessary setChanged()
    private int lastSavedEnergy = 0;

    public KineticConverterBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.KINETIC_CONVERTER.get(), pos, blockState);
    }

    public void tick() {
        Level currentLevel = this.level;
        if (currentLevel == null || currentLevel.isClientSide) {
            return; // Server-side only logic
        }

        // Cache network energy every 4 ticks instead of every tick
        networkEnergyCacheTick++;
        if (networkEnergyCacheTick >= 4) {
            cachedNetworkEnergy = KineticEnergyNetwork.getTotalKineticEnergy(currentLevel, this.getBlockPos());
            networkEnergyCacheTick = 0;
        }

        currentKineticEnergy = cachedNetworkEnergy;
        this.active = currentKineticEnergy > 0;

        // Only save when energy actually changed
        if (currentKineticEnergy != lastSavedEnergy) {
            lastSavedEnergy = currentKineticEnergy;
            this.setChanged();
            syncToClients();
        }
    }

    @Override
    public int getWattOutput() {
        // Watts equal the network kinetic energy one to one, so a network total of 40 gives 40 W.
        return currentKineticEnergy;
    }

    @Override
    protected void saveElectricalData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("currentKineticEnergy", currentKineticEnergy);
    }

    @Override
    protected void loadElectricalData(CompoundTag tag, HolderLookup.Provider provider) {
        this.currentKineticEnergy = tag.getInt("currentKineticEnergy");
    }
}
