package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A solar panel that offers {@link #WATT_OUTPUT} watts while it is day and
 * the panel can see the sky, and nothing otherwise.
 */
public class SolarPanelBlockEntity extends AbstractElectricalProviderBlockEntity {
    private static final int WATT_OUTPUT = 100;

    public SolarPanelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOLAR_PANEL.get(), pos, state);
    }

    public void tick() {
        if (level == null || level.isClientSide)
            return;

        boolean wasActive = active;
        // Uses the same daylight and sky rule as the solar array: no output at night or under a
        // roof.
        active = level.isDay() && level.canSeeSky(getBlockPos().above());

        if (wasActive != active) {
            setChanged();
            // Clients are synced only when activity flips, not on every tick.
            syncToClients();
        }
    }

    @Override
    public int getWattOutput() {
        return active ? WATT_OUTPUT : 0;
    }
}
