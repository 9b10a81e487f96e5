package com.fenravan.iv.world.level.block.entity.vehicle;

import com.fenravan.iv.menu.EngineMenu;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.energy.ElectricalNetwork;
import com.fenravan.iv.world.energy.IKineticEnergyConsumer;
import com.fenravan.iv.world.energy.IKineticEnergyProvider;
import com.fenravan.iv.world.energy.KineticEnergyNetwork;
import com.fenravan.iv.world.level.block.ElectricalCableBlock;
import com.fenravan.iv.world.level.block.KineticShaftBlock;
import com.fenravan.iv.world.level.block.entity.AbstractInventoryBlockEntity;
import com.fenravan.iv.world.vehicle.EngineType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A coal-burning kinetic provider that can also turn attached electrical power into stored energy.
 * It hands energy to shaft-connected consumers only when no kinetic network is detected.
 */
public class EngineBlockEntity extends AbstractInventoryBlockEntity implements IKineticEnergyProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(EngineBlockEntity.class);

    // Engine slots configuration
    private static final int INVENTORY_SIZE = 9;

    // Coal consumption
    private static final int TICKS_PER_COAL = 1600; // 80 seconds per coal

    // Energy generation and storage
    private static final int KINETIC_ENERGY_PER_TICK = 10; // Base kinetic energy generation
    /**
     * storedKineticEnergy never exceeds this cap in serverTick, from either combustion or
     * electrical conversion.
     */
    private static final int MAX_STORED_ENERGY = 1000; // Maximum kinetic energy storage
    /**
     * Distribution begins only above this level, keeping a reserve so the engine does not drain to
     * zero each tick.
     */
    private static final int ENERGY_THRESHOLD = 50; // Minimum energy before distributing to network

    // Engine type this block entity represents
    private final EngineType engineType;

    // Current fuel state
    private int fuelTicks = 0;
    private int maxFuelTicks = 0;

    // Kinetic energy output
    private int kineticEnergyOutput = 0;
    private int storedKineticEnergy = 0;

    // Engine on/off state
    private boolean isEngineOn = false;

    // Performance optimization fields
    private int cachedNetworkEnergy = 0;
    private int networkEnergyCacheTick = 0;
    /**
     * Stays null until the first refresh, CONSUMER_CACHE_INTERVAL distributing ticks after start,
     * so nothing is distributed before then.
     */
    private List<IKineticEnergyConsumer> cachedConsumers = null;
    private int consumerCacheTick = 0;
    private static final int CONSUMER_CACHE_INTERVAL = 20; // Cache consumers for 1 second
    private boolean cachedHasCoal = false;
    private int coalCacheTick = 0;
    private static final int COAL_CACHE_INTERVAL = 10; // Cache coal status for 0.5 seconds

    // Debug logging optimization
    private int debugLogTick = 0;

    // Electrical power integration
    private int cachedElectricalPower = 0;
    private int electricalCacheTick = 0;
    private static final int ELECTRICAL_CACHE_INTERVAL = 5; // Cache for 0.25 seconds

    // State change tracking
    private boolean lastEngineState = false;

    public EngineBlockEntity(BlockPos pos, BlockState state, EngineType engineType) {
        super(ModBlockEntities.ENGINE.get(), pos, state);
        this.engineType = engineType;
        // Starting equal to isEngineOn (false) means a fresh engine logs no change on its first
        // tick.
        this.lastEngineState = false; // Initialize to OFF
    }

    @Override
    protected int getInventorySize() {
        return INVENTORY_SIZE;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers." + engineType.getId() + "_engine");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu works on a copy container. Changes made in it reach the engine only through
        // syncInventoryFromContainer.
        SimpleContainer container = new SimpleContainer(INVENTORY_SIZE);
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            container.setItem(i, inventory.getStackInSlot(i));
        }
        EngineMenu menu = new EngineMenu(containerId, playerInventory, container);
        menu.setBlockPos(this.getBlockPos());
        menu.setLevel(this.level);
        // This is a snapshot taken when the menu opens; the values do not update on their own.
        menu.setEngineData(this.fuelTicks, this.maxFuelTicks, this.kineticEnergyOutput, this.engineType.ordinal(), this.isEngineOn, this.storedKineticEnergy);
        return menu;
    }

    /**
     * Called every tick on the server.
     * Handles fuel consumption and kinetic energy generation with optimizations.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, EngineBlockEntity entity) {
        boolean changed = false;

        // Debug logging every 5 seconds
        entity.debugLogTick++;
        // The counter resets to 0 on the 100th tick, so debug traces fire once every 100 ticks
        // while the engine runs.
        boolean shouldLogDebug = entity.debugLogTick >= 100; // 5 seconds at 20 TPS
        if (shouldLogDebug) {
            entity.debugLogTick = 0;
        }

        // Log engine state changes
        if (entity.isEngineOn != entity.lastEngineState) {
            entity.lastEngineState = entity.isEngineOn;
            if (entity.isEngineOn) {
                EngineBlockEntity.LOGGER.info("Engine {} is now ON", pos);
            } else {
                EngineBlockEntity.LOGGER.info("Engine {} is now OFF", pos);
            }
        }

        // Only tick if engine is turned ON
        if (!entity.isEngineOn) {
            // Reset output when engine is off
            if (entity.kineticEnergyOutput != 0) {
                entity.kineticEnergyOutput = 0;
                entity.setChanged();
            }
            return;
        }

        // Check if we need new fuel
        if (entity.fuelTicks <= 0) {
            // Try to consume a coal item from inventory
            ItemStack coalStack = entity.findCoal();
            if (!coalStack.isEmpty()) {
                // This shrinks the stack in the inventory directly, so the coal is removed without
                // calling setStackInSlot.
                coalStack.shrink(1);
                entity.fuelTicks = TICKS_PER_COAL;
                entity.maxFuelTicks = TICKS_PER_COAL;
                changed = true;

                // Log burning coal with calculated coal count
                int remainingCoal = entity.countRemainingCoal();
                EngineBlockEntity.LOGGER.info("Engine {} started burning coal, {} coal remaining, {} ticks of fuel",
                        pos, remainingCoal, TICKS_PER_COAL);
            } else {
                // With no fuel the engine stays on but produces nothing, and electrical conversion
                // and distribution are skipped too.
                entity.kineticEnergyOutput = 0;
                if (shouldLogDebug) {
                    EngineBlockEntity.LOGGER.trace("Engine {} has no coal available", pos);
                }
                return;
            }
        } else {
            // Consume fuel tick
            entity.fuelTicks--;

            // Generate base kinetic energy from combustion
            if (entity.storedKineticEnergy < MAX_STORED_ENERGY) {
                // Each fuel tick adds 10, so an empty store reaches 1000 after 100 ticks out of
                // the 1600 ticks one coal lasts.
                entity.storedKineticEnergy = Math.min(entity.storedKineticEnergy + KINETIC_ENERGY_PER_TICK, MAX_STORED_ENERGY);
                changed = true;
            }

            // Output reports the stored total, not the per-tick generation rate.
            entity.kineticEnergyOutput = entity.storedKineticEnergy;
            changed = true;
        }

        // Periodically cache network energy to reduce expensive lookups
        entity.networkEnergyCacheTick++;
        // This refreshes on every 5th running tick, so the network value can be up to 4 ticks
        // stale.
        if (entity.networkEnergyCacheTick >= 5) { // Cache for 0.25 seconds
            entity.cachedNetworkEnergy = KineticEnergyNetwork.getTotalKineticEnergy(level, pos);
            entity.networkEnergyCacheTick = 0;
        }

        // Periodically cache electrical power to reduce expensive lookups
        entity.electricalCacheTick++;
        if (entity.electricalCacheTick >= ELECTRICAL_CACHE_INTERVAL) {
            entity.cachedElectricalPower = getElectricalPowerFromNetwork(level, pos);
            entity.electricalCacheTick = 0;
        }

        // Check if there's electrical power in the network
        int electricalPower = entity.cachedElectricalPower;
        if (electricalPower > 0 && entity.storedKineticEnergy < MAX_STORED_ENERGY) {
            // Convert electrical energy to kinetic energy
            int convertedEnergy = Math.min(electricalPower, MAX_STORED_ENERGY - entity.storedKineticEnergy);
            entity.storedKineticEnergy += convertedEnergy;
            changed = true;
            if (shouldLogDebug) {
                EngineBlockEntity.LOGGER.trace("Engine at {} converted {} watts to kinetic energy, stored: {}/{}",
                        pos, convertedEnergy, entity.storedKineticEnergy, MAX_STORED_ENERGY);
            }
        }

        // Distribute stored kinetic energy to consumers (only if we have energy above threshold and no network)
        if (entity.storedKineticEnergy > ENERGY_THRESHOLD && entity.cachedNetworkEnergy == 0) {
            // Periodically cache nearby consumers to reduce lookup cost
            entity.consumerCacheTick++;
            if (entity.consumerCacheTick >= CONSUMER_CACHE_INTERVAL) {
                entity.cachedConsumers = findConnectedConsumers(level, pos, 8);
                entity.consumerCacheTick = 0;
            }

            List<IKineticEnergyConsumer> consumers = entity.cachedConsumers;
            if (consumers != null && !consumers.isEmpty()) {
                // Deduct an equal share of the stored energy for each consumer
                int totalAvailable = entity.storedKineticEnergy;
                int distributedThisFrame = 0;
                // Each consumer gets stored / (2 × count), with a minimum of 1. For example, 600
                // stored across 3 consumers gives 100 each, 300 in total, so about half the store
                // stays behind.
                int minEnergyPerConsumer = Math.max(1, totalAvailable / (consumers.size() * 2)); // Conservative distribution

                for (IKineticEnergyConsumer consumer : consumers) {
                    if (entity.storedKineticEnergy >= minEnergyPerConsumer) {
                        // Energy is deducted from the engine here, but nothing is passed to the
                        // consumer object in this loop.
                        entity.storedKineticEnergy -= minEnergyPerConsumer;
                        distributedThisFrame += minEnergyPerConsumer;
                        changed = true;
                    }
                }

                if (distributedThisFrame > 0 && shouldLogDebug) {
                    EngineBlockEntity.LOGGER.trace("Engine at {} intelligently distributed {} RE to {} consumers",
                            pos, distributedThisFrame, consumers.size());
                }
            }
        }

        if (changed) {
            entity.setChanged();
        }
    }

    /**
     * Find a coal or charcoal item in the engine's inventory.
     */
    private ItemStack findCoal() {
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            // The first matching stack is returned by reference, so serverTick can shrink it in
            // place.
            if (!stack.isEmpty() && (stack.is(Items.COAL) || stack.is(Items.CHARCOAL))) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Consume fuel ticks from the engine's fuel supply.
     * @param amount The amount of ticks to consume
     * @return true if fuel was consumed, false otherwise
     */
    public boolean consumeFuel(int amount) {
        // Fails without a partial take when fewer ticks remain than requested.
        if (this.fuelTicks >= amount) {
            this.fuelTicks -= amount;
            this.setChanged();
            return true;
        }
        return false;
    }

    /**
     * Get the current available fuel ticks.
     * @return Remaining fuel ticks
     */
    public int getAvailableFuel() {
        return this.fuelTicks;
    }

    /**
     * Check if the engine has coal available.
     * Optimized with caching to reduce expensive inventory lookups.
     * @return true if there's coal in inventory or engine is burning, false otherwise
     */
    public boolean hasCoalAvailable() {
        // If engine is currently burning, it has coal available
        if (this.fuelTicks > 0) {
            return true;
        }

        // Use cached result to avoid expensive lookups
        this.coalCacheTick++;
        // The inventory is re-read on every 10th call, so a result can be up to 9 calls stale
        // unless invalidateCoalCache is used.
        if (this.coalCacheTick >= COAL_CACHE_INTERVAL) {
            this.cachedHasCoal = checkCoalInInventory();
            this.coalCacheTick = 0;
        }

        return this.cachedHasCoal;
    }

    /**
     * Perform the actual inventory check for coal.
     * @return true if there's coal in inventory, false otherwise
     */
    private boolean checkCoalInInventory() {
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Invalidate the coal cache - call this when inventory changes.
     */
    public void invalidateCoalCache() {
        this.cachedHasCoal = checkCoalInInventory();
        this.coalCacheTick = 0;
    }

    /**
     * Count the total amount of coal and charcoal remaining in the engine's inventory.
     * @return The total count of coal/charcoal items
     */
    private int countRemainingCoal() {
        int count = 0;
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Get the engine type this block entity represents.
     * @return The engine type
     */
    public EngineType getEngineType() {
        return this.engineType;
    }

    /**
     * Drops all items from the engine's inventory.
     * @param level The level
     * @param pos The position to drop items at
     */
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty()) {
                // Stacks are dropped but the slots are not cleared here.
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        // The engine type is saved but never read back in loadCustomData; it comes from the
        // constructor.
        tag.putString("engineType", this.engineType.name());
        tag.putInt("fuelTicks", this.fuelTicks);
        tag.putInt("maxFuelTicks", this.maxFuelTicks);
        tag.putInt("kineticEnergy", this.kineticEnergyOutput);
        tag.putInt("storedKineticEnergy", this.storedKineticEnergy);
        tag.putBoolean("isEngineOn", this.isEngineOn);
        tag.putBoolean("lastEngineState", this.lastEngineState);
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        this.fuelTicks = tag.getInt("fuelTicks");
        this.maxFuelTicks = tag.getInt("maxFuelTicks");
        this.kineticEnergyOutput = tag.getInt("kineticEnergy");
        this.storedKineticEnergy = tag.getInt("storedKineticEnergy");
        this.isEngineOn = tag.getBoolean("isEngineOn");
        this.lastEngineState = tag.getBoolean("lastEngineState");
    }

    @Override
    public int getKineticEnergyOutput() {
        // Reports stored energy, the same value as getKineticEnergy and getStoredEnergy.
        return this.storedKineticEnergy;
    }

    @Override
    public boolean isActive() {
        // An engine that is switched off still counts as active while it holds stored energy.
        return this.fuelTicks > 0 || this.storedKineticEnergy > 0;
    }

    @Override
    public BlockPos getProviderPosition() {
        return this.getBlockPos();
    }

    /**
     * Get the current stored kinetic energy of the engine.
     * @return Current stored kinetic energy
     */
    public int getKineticEnergy() {
        return this.storedKineticEnergy;
    }

    /**
     * Consume kinetic energy from engine's output.
     * @param amount Amount of kinetic energy to consume
     * @return true if energy was consumed successfully, false if insufficient energy
     */
    public boolean consumeStoredEnergy(int amount) {
        if (this.storedKineticEnergy >= amount) {
            this.storedKineticEnergy -= amount;
            this.setChanged();
            return true;
        }
        return false;
    }

    /**
     * Get current stored kinetic energy (same as getKineticEnergy but more explicit).
     * @return Current stored kinetic energy
     */
    public int getStoredEnergy() {
        return this.storedKineticEnergy;
    }

    /**
     * Get maximum stored energy capacity for engines.
     * @return Maximum storage capacity
     */
    public int getMaxStoredEnergy() {
        return MAX_STORED_ENERGY;
    }

    /**
     * Find consumers connected to this engine through kinetic shafts.
     * @param level The level
     * @param providerPos The engine's position
     * @param maxDistance Maximum offset on each axis to scan
     * @return List of connected kinetic consumers
     */
    private static List<IKineticEnergyConsumer> findConnectedConsumers(Level level, BlockPos providerPos, int maxDistance) {
        List<IKineticEnergyConsumer> consumers = new ArrayList<>();

        // Scan the cube around the engine
        for (int dx = -maxDistance; dx <= maxDistance; dx++) {
            for (int dy = -maxDistance; dy <= maxDistance; dy++) {
                for (int dz = -maxDistance; dz <= maxDistance; dz++) {
                    // Scans a cube of (2·8+1)³ = 4913 positions on every consumer-cache refresh.
                    BlockPos checkPos = providerPos.offset(dx, dy, dz);

                    BlockEntity be = level.getBlockEntity(checkPos);
                    if (be instanceof IKineticEnergyConsumer consumer) {
                        if (isConnectedViaShafts(level, providerPos, checkPos)) {
                            consumers.add(consumer);
                        }
                    }
                }
            }
        }

        return consumers;
    }

    /**
     * Check if two positions are connected via kinetic shafts.
     * BFS with limited search range and early termination.
     * @param level The level
     * @param from Starting position (engine)
     * @param to Target position (consumer)
     * @return true if connected via shafts, false otherwise
     */
    private static boolean isConnectedViaShafts(Level level, BlockPos from, BlockPos to) {
        if (from.equals(to)) return true; // Direct connection

        // If distance is too far, don't bother with pathfinding
        if (from.distSqr(to) > 64) return false; // Max 8 block distance squared

        Queue<BlockPos> queue = new LinkedList<>();
        Set<BlockPos> visited = new HashSet<>();

        queue.add(from);
        visited.add(from);

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();

            // Check all neighbors
            for (Direction dir : Direction.values()) {
                BlockPos next = current.relative(dir);

                // The target position is never marked visited, but the search returns as soon as
                // it is reached, so that does not matter.
                if (visited.contains(next)) continue;

                // Early termination if too far away
                if (next.distSqr(from) > 64) continue;

                // If we found the target, we're connected
                if (next.equals(to)) return true;

                // Check if next position is a kinetic shaft
                Block block = level.getBlockState(next).getBlock();
                if (block instanceof KineticShaftBlock) {
                    queue.add(next);
                    visited.add(next);
                }
            }
        }

        return false; // No path found
    }

    /**
     * Electrical Power Integration - Get power from adjacent electrical network
     * @param level The level
     * @param pos Engine position
     * @return Electrical power in watts available from the network
     */
    private static int getElectricalPowerFromNetwork(Level level, BlockPos pos) {
        // Find if this engine is connected to an electrical network
        for (Direction dir : Direction.values()) {
            BlockPos cablePos = pos.relative(dir);
            Block block = level.getBlockState(cablePos).getBlock();

            if (block instanceof ElectricalCableBlock) {
                // Get total generation from the network
                return ElectricalNetwork.getTotalWatts(level, pos);
            }
        }
        return 0;
    }

    /**
     * Set the engine's on/off state.
     * @param on Whether the engine should be on
     */
    public void setEngineOn(boolean on) {
        if (this.isEngineOn != on) {
            boolean wasOn = this.isEngineOn;
            this.isEngineOn = on;

            // Log the state change with more detail
            EngineBlockEntity.LOGGER.info("Engine {} state changed from {} to {} at {}",
                    this.getEngineType(), wasOn ? "ON" : "OFF", on ? "ON" : "OFF", this.getBlockPos());

            // Log the direction of the change
            if (on && !wasOn) {
                EngineBlockEntity.LOGGER.info("Engine {} turned ON - will start fuel consumption on next tick", this.getBlockPos());
            } else if (!on && wasOn) {
                EngineBlockEntity.LOGGER.info("Engine {} turned OFF - stopping energy generation", this.getBlockPos());
            }

            // If turning off, clear the output
            if (!on) {
                this.kineticEnergyOutput = 0;
            }

            this.setChanged();

            // Update the block to trigger visual changes
            if (this.level != null && !this.level.isClientSide) {
                // Flag 3 both notifies neighbours and sends the change to clients.
                this.level.sendBlockUpdated(this.getBlockPos(), this.getBlockState(), this.getBlockState(), 3);
            }
        }
    }

    /**
     * Get the engine's on/off state.
     * @return true if engine is on, false otherwise
     */
    public boolean isEngineOn() {
        return this.isEngineOn;
    }

    /**
     * Helper method to synchronize inventory from a container.
     * @param container The container to sync from
     */
    public void syncInventoryFromContainer(SimpleContainer container) {
        for (int i = 0; i < INVENTORY_SIZE && i < container.getContainerSize(); i++) {
            // Slots past the container's size are left as they are; copies are stored so the
            // engine does not share stacks with the menu.
            inventory.setStackInSlot(i, container.getItem(i).copy());
        }
        invalidateCoalCache();
    }
}
