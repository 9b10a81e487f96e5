/*
 * Runs a windmill that turns while the server ticks and reports an energy output based on its
 * upgrade level. Each server tick adds a fixed angle to the blade rotation, and that angle is
 * saved and loaded through the energy-data hooks. The output is zero unless the inherited active
 * flag is set. Opening the menu copies the active flag, output and upgrade level into container
 * data for WindmillMenu.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.WindmillMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Windmill block entity — a propeller that provides kinetic energy.
 */
public class WindmillBlockEntity extends AbstractEnergyProviderBlockEntity {
    
    // Rotation state
    private float bladeRotation = 0;
    
    // Base energy output
    private static final int BASE_ENERGY_OUTPUT = 100;
    
    public WindmillBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WINDMILL.get(), pos, state);
    }
    
    /**
     * Server tick - update rotation.
     */
    public void tick() {
        Level level = this.level;
        // Returns early before a level is attached and on the client, so only the server advances
        // the angle.
        if (level == null || level.isClientSide) return;
        
        // Update rotation
        bladeRotation += 2.0f;
        // Subtracting 360 keeps the angle in [0, 360): 358 + 2 gives 360, which becomes 0.
        if (bladeRotation >= 360) {
            bladeRotation -= 360;
        }
        
        // Marks the entity dirty every tick so the newest angle is in the next save.
        setChanged();
    }
    
    @Override
    protected void saveEnergyData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putFloat("bladeRotation", bladeRotation);
    }
    
    @Override
    protected void loadEnergyData(CompoundTag tag, HolderLookup.Provider provider) {
        bladeRotation = tag.getFloat("bladeRotation");
    }
    
    // ===== Menu Provider Methods =====
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.windmill");
    }
    
    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        SimpleContainerData data = new SimpleContainerData(3);
        // Values are copied once when the menu opens. Slot 0 is the active flag, slot 1 the output
        // and slot 2 the upgrade level.
        data.set(0, active ? 1 : 0);
        data.set(1, getEnergyOutput());
        data.set(2, upgradeLevel);
        return new WindmillMenu(containerId, playerInventory, this.getBlockPos(), data);
    }
    
    // ===== Energy Production =====
    
    /**
     * Get energy output for the current upgrade level.
     */
    public int getEnergyOutput() {
        // Each level above 1 adds 50: level 1 gives 100, and level 3 gives 100 + 2 * 50 = 200.
        return BASE_ENERGY_OUTPUT + (upgradeLevel - 1) * 50;
    }

    @Override
    public int getKineticEnergyOutput() {
        return active ? getEnergyOutput() : 0;
    }
    
    // ===== Rotation for rendering =====
    
    public float getBladeRotation() {
        return bladeRotation;
    }

    @Override
    public float getRotation() {
        return getBladeRotation();
    }

    @Override
    public float getRotationSpeed() {
        // Matches the 2 degrees per tick that tick() adds.
        return active ? 2.0f : 0.0f;
    }
}
