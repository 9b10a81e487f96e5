/*
 * Picks a vehicle's creation time on load: the persisted value when the tag held one, otherwise
 * the clock's current reading.
 */
package com.fenravan.iv.world.vehicle.persistence;

import java.util.function.LongSupplier;

final class VehicleCreationTime {
    private VehicleCreationTime() {}

    static long restore(boolean present, long persisted) {
        return restore(present, persisted, System::currentTimeMillis);
    }

    /**
     * The clock is read only when nothing was persisted.
     */
    static long restore(boolean present, long persisted, LongSupplier clock) {
        return present ? persisted : clock.getAsLong();
    }
}
