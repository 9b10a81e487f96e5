/*
 * Keeps a vehicle engine's fuel ticks and stored kinetic energy inside the given VehicleData,
 * burning coal or charcoal from the engine inventory when the tick counter runs dry. Methods that
 * change the data lock on the data object. consumeFuelUpTo drains ticks and calls igniteCoal to
 * turn one item into a fresh 1600-tick burn. consumeFuel first totals the ticks plus the inventory
 * fuel, so it spends only when the whole amount can be met. Getters clamp negative stored values
 * to zero.
 */
package com.fenravan.iv.world.vehicle.engine;

import com.fenravan.iv.world.vehicle.data.VehicleData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Synchronous source of truth for vehicle engine fuel and energy.
 */
public final class CachedEngineBlockEntity {

    /**
     * Ticks granted by one igniteCoal call, and also the value given to each fuel item when
     * consumeFuel totals the inventory.
     */
    public static final int FUEL_PER_COAL = 1_600;

    private final VehicleData data;

    /**
     * The position is checked for null but not kept.
     */
    public CachedEngineBlockEntity(BlockPos position, VehicleData vehicleData) {
        Objects.requireNonNull(position, "position");
        this.data = Objects.requireNonNull(vehicleData, "vehicleData");
    }


    /**
     * Scans slots in order and returns a copy of the first coal or charcoal stack, so callers
     * cannot change the inventory through it; ItemStack.EMPTY when no slot holds fuel.
     */
    public ItemStack findCoal() {
        synchronized (data) {
            for (int slot = 0; slot < data.getEngineInventory().size(); slot++) {
                ItemStack stack = data.getEngineInventorySlot(slot);
                if (isFuel(stack)) {
                    return stack.copy();
                }
            }
            return ItemStack.EMPTY;
        }
    }

    public boolean hasCoalAvailable() {
        // True while burning ticks remain, even with an empty inventory, or when any slot still
        // holds fuel.
        return getAvailableFuel() > 0 || !findCoal().isEmpty();
    }

    public int getAvailableFuel() {
        return Math.max(0, data.getEngineFuelTicks());
    }

    public int getKineticEnergy() {
        return getStoredEnergy();
    }

    public int getStoredEnergy() {
        return Math.max(0, data.getEngineStoredKineticEnergy());
    }

    public boolean isEngineOn() {
        return data.isEngineOn();
    }

    /**
     * Returns 0 when the engine is off or amount is not positive. Example: 100 ticks left, amount
     * 2000, one coal: spends 100, ignites to 1600, spends 1600, then finds no coal and stops,
     * returning 1700.
     */
    public int consumeFuelUpTo(int amount) {
        if (amount <= 0 || !isEngineOn()) {
            return 0;
        }
        synchronized (data) {
            int remaining = amount;
            while (remaining > 0) {
                if (getAvailableFuel() == 0 && !igniteCoal()) {
                    break;
                }
                int consumed = Math.min(remaining, getAvailableFuel());
                data.setEngineFuelTicks(getAvailableFuel() - consumed);
                remaining -= consumed;
            }
            return amount - remaining;
        }
    }

    /**
     * All-or-nothing over ticks plus inventory; an amount of 0 returns true while the engine is
     * on.
     */
    public boolean consumeFuel(int amount) {
        if (amount < 0 || !isEngineOn()) {
            return false;
        }
        synchronized (data) {
            long totalFuel = (long) getAvailableFuel();
            for (ItemStack stack : data.getEngineInventory()) {
                if (isFuel(stack)) {
                    totalFuel += (long) stack.getCount() * FUEL_PER_COAL;
                }
            }
            return totalFuel >= amount && consumeFuelUpTo(amount) == amount;
        }
    }

    /**
     * All-or-nothing: with 50 stored, a request for 80 returns false and leaves 50; a request of 0
     * succeeds.
     */
    public boolean consumeStoredEnergy(int amount) {
        if (amount < 0) {
            return false;
        }
        synchronized (data) {
            int available = getStoredEnergy();
            if (available < amount) {
                return false;
            }
            data.setEngineStoredKineticEnergy(available - amount);
            return true;
        }
    }

    /**
     * Called only under the lock in consumeFuelUpTo; writes back a shrunk copy of the slot and
     * resets both current and max ticks to FUEL_PER_COAL.
     */
    private boolean igniteCoal() {
        for (int slot = 0; slot < data.getEngineInventory().size(); slot++) {
            ItemStack stack = data.getEngineInventorySlot(slot);
            if (!isFuel(stack)) {
                continue;
            }
            ItemStack remainder = stack.copy();
            remainder.shrink(1);
            data.setEngineInventorySlot(slot, remainder);
            data.setEngineFuelTicks(FUEL_PER_COAL);
            data.setEngineMaxFuelTicks(FUEL_PER_COAL);
            return true;
        }
        return false;
    }

    private static boolean isFuel(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(Items.COAL) || stack.is(Items.CHARCOAL));
    }

    @Override
    public String toString() {
        return "CachedEngineBlockEntity{vehicle=" + data.getId() + ", fuel=" + getAvailableFuel() + "}";
    }
}
