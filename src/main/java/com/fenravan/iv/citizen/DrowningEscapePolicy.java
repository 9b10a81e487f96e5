/*
 * Decides from the remaining air when a submerged citizen drops work and when it places filler to
 * rise, and every check is false out of water.
 */
package com.fenravan.iv.citizen;

final class DrowningEscapePolicy {

    static final int DEFAULT_MAX_AIR_TICKS = 300;

    private DrowningEscapePolicy() {
    }

    /**
     * With the default 300, work yields at 150 air and the critical point is 75; a max air of zero
     * or below falls back to 300.
     */
    static int workYieldThreshold(int maxAir) {
        return normalizeMaxAir(maxAir) / 2;
    }

    static int criticalThreshold(int maxAir) {
        return normalizeMaxAir(maxAir) / 4;
    }

    static boolean shouldAbandonWorkForAir(int air, int maxAir, boolean submerged) {
        return submerged && air <= workYieldThreshold(maxAir);
    }

    static boolean isCritical(int air, int maxAir, boolean submerged) {
        return submerged && air <= criticalThreshold(maxAir);
    }

    static boolean shouldPlaceFillerToRise(int air, int maxAir, boolean submerged, boolean hasFiller) {
        return hasFiller && isCritical(air, maxAir, submerged);
    }

    private static int normalizeMaxAir(int maxAir) {
        return maxAir > 0 ? maxAir : DEFAULT_MAX_AIR_TICKS;
    }
}
