/*
 * Pure arithmetic for depot-backed gathering: it sums carried and stored stock without overflow,
 * decides whether a gather order is done, and counts each physical container only once.
 */
package com.fenravan.iv.citizen;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Engine-neutral stock and completion rules for depot-backed harvesting.
 */
final class RentalDepotGatherPolicy {
    private RentalDepotGatherPolicy() {}

    /**
     * Negatives count as 0, and the sum is done in long and then capped, e.g. Integer.MAX_VALUE
     * plus 5 returns Integer.MAX_VALUE.
     */
    static int availableCount(int carried, int stored) {
        return (int) Math.min(Integer.MAX_VALUE,
                (long) Math.max(0, carried) + Math.max(0, stored));
    }

    /**
     * Both parts must hold: total stock covers the request, and the inventory already carries the
     * reserved share. Example: requested 10, reserved 4, carrying 1 and depot 20 gives false,
     * because 3 more must be carried.
     */
    static boolean isGatherSatisfied(int requestedAmount, int amountInInventory,
                                     int availableAmountInThePhysicalDepot,
                                     int reservedWhileConstructing) {
        int requested = Math.max(0, requestedAmount);
        return availableCount(amountInInventory, availableAmountInThePhysicalDepot) >= requested
                && reserveDeficit(requested, amountInInventory, reservedWhileConstructing) == 0;
    }

    static int reserveDeficit(int requestedAmount, int amountInInventory,
                              int reservedWhileConstructing) {
        int carriedTarget = Math.min(Math.max(0, requestedAmount),
                Math.max(0, reservedWhileConstructing));
        return Math.max(0, carriedTarget - Math.max(0, amountInInventory));
    }

    /** Count each physical storage object's contents once (for example a double-chest half). */
    static <P> int countUniquePhysicalStock(Iterable<P> physicalHalves,
            ToIntFunction<? super P> countIfLoadedAndAccessible) {
        Objects.requireNonNull(physicalHalves, "physicalHalves");
        Objects.requireNonNull(countIfLoadedAndAccessible, "countIfLoadedAndAccessible");
        Set<P> counted = new HashSet<>();
        int total = 0;
        for (P half : physicalHalves) {
            // Duplicates are detected through equals and hashCode; null entries are skipped.
            if (half == null || !counted.add(half)) continue;
            total = availableCount(total, countIfLoadedAndAccessible.applyAsInt(half));
        }
        return total;
    }
}
