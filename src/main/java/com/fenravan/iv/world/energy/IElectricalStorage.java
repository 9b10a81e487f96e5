/*
 * Contract for an energy store with a capacity, a transfer limit, and charge and discharge calls.
 */
package com.fenravan.iv.world.energy;

public interface IElectricalStorage {

    /**
     * 1000 W × 3600 s × 20 ticks per second gives 72,000,000 watt-ticks in one kilowatt-hour.
     */
    long WATT_TICKS_PER_KWH = 1000L * 3600L * 20L;

    long getStoredEnergy();
    long getEnergyCapacity();
    int getMaxTransferWatts();

    int chargeWatts(int requestedWatts);
    int dischargeWatts(int requestedWatts);
}
