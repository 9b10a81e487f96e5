/*
 * Integer bookkeeping for items carried during a resource order. It separates items that count
 * toward the order from uncredited ones, such as everything already held when a fresh gather
 * starts. Every input is clamped to zero or above, and sums saturate at Integer.MAX_VALUE.
 */
package com.fenravan.iv.citizen;

final class RentalResourceOrderProvenance {
    private RentalResourceOrderProvenance() {}
    static int initialUncredited(boolean freshGather, int carried) { return freshGather ? nonNegative(carried) : 0; }
    static int progress(boolean freshGather, int carried, int uncredited) {
        int safeCarried = nonNegative(carried);
        if (!freshGather) return safeCarried;
        // e.g. with 10 carried and 4 uncredited, progress is 6; without a fresh gather, everything
        // carried counts.
        return Math.max(0, safeCarried - Math.min(safeCarried, nonNegative(uncredited)));
    }
    static int afterUncreditedAddition(int carriedAfter, int uncreditedBefore, int added) {
        long candidate = (long) nonNegative(uncreditedBefore) + nonNegative(added);
        return Math.min(nonNegative(carriedAfter), (int) Math.min(Integer.MAX_VALUE, candidate));
    }
    static int afterConsumption(int uncreditedBefore, int consumed) {
        return Math.max(0, nonNegative(uncreditedBefore) - nonNegative(consumed));
    }
    static int reconcile(int carriedBefore, int carriedNow, int uncreditedBefore) {
        int before = nonNegative(carriedBefore);
        int now = nonNegative(carriedNow);
        int uncredited = Math.min(before, nonNegative(uncreditedBefore));
        // A rise in carried items counts as uncredited, and a drop consumes uncredited items
        // first; the result never exceeds the carried count. e.g. before 10, now 7 and 4
        // uncredited leaves 1.
        if (now > before) return afterUncreditedAddition(now, uncredited, now - before);
        if (now < before) return Math.min(now, afterConsumption(uncredited, before - now));
        return Math.min(now, uncredited);
    }
    static int physicalGoal(boolean freshGather, int requested, int uncredited) {
        // e.g. requesting 6 with 4 uncredited on a fresh gather sets a goal of holding 10.
        long goal = (long) nonNegative(requested)
                + (freshGather ? nonNegative(uncredited) : 0);
        return (int) Math.min(Integer.MAX_VALUE, goal);
    }
    // Uncredited items are counted as dropped first, the rest counts as credited.
    static Delivery splitDelivery(int uncreditedBefore, int dropped) {
        int safeDropped = nonNegative(dropped);
        // e.g. with 4 uncredited and 6 dropped, the result is 4 uncredited dropped, 2 credited and
        // 0 remaining.
        int uncreditedDropped = Math.min(nonNegative(uncreditedBefore), safeDropped);
        return new Delivery(uncreditedDropped,
                safeDropped - uncreditedDropped,
                nonNegative(uncreditedBefore) - uncreditedDropped);
    }
    private static int nonNegative(int value) { return Math.max(0, value); }
    record Delivery(int uncreditedDropped, int creditedDropped, int uncreditedRemaining) {}
}
