/*
 * When no storage inventory is reachable and fewer than two main slots are free, works out how
 * much dirt to drop beyond one kept stack. It also decides whether an unfinished stone
 * prerequisite should be mined first.
 */
package com.fenravan.iv.citizen;

final class RentalInventoryPressurePolicy {
    static final int FREE_WORK_SLOTS = 2;

    private RentalInventoryPressurePolicy() {}

    /**
     * Drops at most two stacks at once; for example, 200 dirt with stack size 64 keeps 64 and
     * drops 128 of the 136 surplus.
     */
    static int discardableDirt(int carried, int keepOneStack, int maxStack,
            int freeMainSlots, boolean inventoryAvailable) {
        if (inventoryAvailable || maxStack <= 0 || freeMainSlots >= FREE_WORK_SLOTS
                || carried <= 0) {
            return 0;
        }
        long keep = Math.max((long) maxStack, Math.max(0L, keepOneStack));
        long surplus = Math.max(0L, carried - keep);
        long drop = Math.min(2L * maxStack, surplus);
        return (int) Math.min(Integer.MAX_VALUE, drop);
    }

    static boolean finishStonePrerequisiteFirst(boolean stoneInProgress, int stonePrerequisiteTarget,
            int cobblestoneInventory, boolean usablePickaxe) {
        return stoneInProgress && usablePickaxe
                && stonePrerequisiteTarget > Math.max(0, cobblestoneInventory);
    }
}
