/*
 * Pure rules for relocating a deep-layer hub: a per-layer cap, a facing per attempt, a check that
 * the facings all differ, and whether the hub is off the shaft column.
 */
package com.fenravan.iv.citizen;

final class DeepLayerRelocationPolicy {

    static final int MAX_HUB_RELOCATIONS_PER_LAYER = 4;
    static final int SHAFT_COLUMN_CLEARANCE = 1;

    private DeepLayerRelocationPolicy() {
    }

    static boolean mayRelocateHub(int relocationsSoFar) {
        // Allows counts 0 to 3 and refuses a negative count.
        return relocationsSoFar >= 0 && relocationsSoFar < MAX_HUB_RELOCATIONS_PER_LAYER;
    }

    static int relocationFacing(int relocationsSoFar) {
        // floorMod keeps the index in 0..3 even for negatives, so -1 gives 3.
        return Math.floorMod(relocationsSoFar, 4);
    }

    static boolean coversFourDistinctFacings() {
        boolean[] seen = new boolean[4];
        for (int i = 0; i < MAX_HUB_RELOCATIONS_PER_LAYER; i++) {
            seen[relocationFacing(i)] = true;
        }
        for (boolean facing : seen) {
            if (!facing) return false;
        }
        return true;
    }

    static boolean leavesShaftColumn(int hubX, int hubZ, int shaftX, int shaftZ) {
        return hubX != shaftX || hubZ != shaftZ;
    }
}
