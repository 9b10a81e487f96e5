package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.world.energy.IKineticEnergyConsumer;
import com.fenravan.iv.world.energy.KineticEnergyNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Base class for block entities that consume kinetic energy from the mechanical network.
 *
 * Provides common functionality for:
 * - Kinetic energy sampling from the network (cached)
 * - Process time tracking and speed calculation
 * - NBT serialization/deserialization
 * - Marking dirty only when energy or process time changes
 */
public abstract class AbstractEnergyConsumerBlockEntity extends AbstractInventoryBlockEntity implements IKineticEnergyConsumer {

    protected int currentEnergy = 0;
    protected int processTime = 0;

    // Cached network energy, refreshed every 3 ticks instead of every tick
    private int cachedNetworkEnergy = 0;
    private int networkEnergyCacheTick = 0;

    // Last values seen when setChanged() was called
    private int lastSavedEnergy = 0;
    private int lastSavedProcessTime = 0;

    public AbstractEnergyConsumerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ════════════════════════════════════════════
    // ABSTRACT METHODS TO IMPLEMENT IN SUBCLASSES
    // ════════════════════════════════════════════

    /**
     * Returns the minimum kinetic energy threshold required to start processing.
     */
    protected abstract int getRequiredEnergyAmount();

    /**
     * Returns the base process duration in ticks (no energy bonus).
     */
    protected abstract int getBaseProcessTime();

    /**
     * Processing logic that runs each tick when energy is sufficient.
     */
    protected abstract void processWithEnergy();

    // ════════════════════════════════════════════
    // TICK & ENERGY MANAGEMENT
    // ════════════════════════════════════════════

    /**
     * Server-side tick.
     */
    public void tick() {
        if (level == null || level.isClientSide) return;

        // Sample network energy every 3 ticks instead of every tick
        networkEnergyCacheTick++;
        // Sampling every 3rd tick means energy changes can reach this block up to 2 ticks late.
        // The first sample comes on the 3rd tick after load, so energy reads 0 until then.
        if (networkEnergyCacheTick >= 3) {
            cachedNetworkEnergy = KineticEnergyNetwork.getTotalKineticEnergy(level, getBlockPos());
            networkEnergyCacheTick = 0;
        }
        // Any value pushed in through receiveKineticEnergy is overwritten here by the cached
        // sample on each tick.
        currentEnergy = cachedNetworkEnergy;

        if (currentEnergy >= getRequiredEnergyAmount()) {
            processWithEnergy();
        } else {
            // Progress is discarded entirely on any tick short of energy, not paused.
            processTime = 0; // Reset progress without energy
        }

        // Only mark dirty when state actually changes
        if (currentEnergy != lastSavedEnergy || processTime != lastSavedProcessTime) {
            lastSavedEnergy = currentEnergy;
            lastSavedProcessTime = processTime;
            setChanged();
        }
    }

    // ════════════════════════════════════════════
    // HELPER METHODS
    // ════════════════════════════════════════════

    /**
     * Speed multiplier: 1 below the required energy, otherwise 1 + current / required.
     */
    @Override
    public float getSpeedMultiplier() {
        if (currentEnergy < getRequiredEnergyAmount()) return 1.0f;
        // The multiplier jumps from 1 to 2 at the threshold. With 30 energy against 10 required it
        // is 1 + 3 = 4.
        return 1.0f + ((float) currentEnergy / (float) getRequiredEnergyAmount());
    }

    // ════════════════════════════════════════════
    // IKineticEnergyConsumer
    // ════════════════════════════════════════════

    @Override
    public int getRequiredKineticEnergy() {
        return getRequiredEnergyAmount();
    }

    @Override
    public void receiveKineticEnergy(int amount) {
        this.currentEnergy = amount;
    }

    @Override
    public int getCurrentKineticEnergy() {
        return currentEnergy;
    }

    // ════════════════════════════════════════════
    // NBT SERIALIZATION
    // ════════════════════════════════════════════

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveCustomData(tag, provider);
        tag.putInt("currentEnergy", currentEnergy);
        tag.putInt("processTime", processTime);
        saveDynamicData(tag, provider); // Let subclasses add their specific data
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadCustomData(tag, provider);
        // Missing keys keep the field defaults so older saves load.
        if (tag.contains("currentEnergy")) currentEnergy = tag.getInt("currentEnergy");
        if (tag.contains("processTime")) processTime = tag.getInt("processTime");
        loadDynamicData(tag, provider); // Let subclasses load their specific data
    }

    protected void saveDynamicData(CompoundTag tag, HolderLookup.Provider provider) {}
    protected void loadDynamicData(CompoundTag tag, HolderLookup.Provider provider) {}

    // ════════════════════════════════════════════
    // GETTERS
    // ════════════════════════════════════════════

    public int getProcessTime() {
        return processTime;
    }

    /**
     * Total duration reflects energy bonus (more energy = faster processing); 0 without enough energy.
     * Formula: baseProcessTime / speedMultiplier
     */
    public int getProcessTimeTotal() {
        if (currentEnergy < getRequiredEnergyAmount()) return 0;
        // Truncated toward zero. Base 100 with a multiplier of 4 gives 25; with very high energy
        // the total can reach 0.
        return (int) (getBaseProcessTime() / getSpeedMultiplier());
    }
}
