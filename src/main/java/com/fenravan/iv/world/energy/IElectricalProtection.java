package com.fenravan.iv.world.energy;

/**
 * Kapazitaets-Limiter mit Fuse fuer Netzwerk-Consumer.
 */
public interface IElectricalProtection {

    /** Aktuelles Fuse-Rating in Watt. 0 oder weniger bedeutet getrippt. */
    int getFuseRatingWatts();

    /**
     * Wears down the fuse by the given watt amount; see isTripped for when it counts as blown.
     */
    void blowOneFuse(int wearWatts);

    /** Default: aktiv. */
    default boolean isProtectionActive() {
        return true;
    }

    /** Default-Implementierung: Rating <= 0 heisst getrippt. */
    default boolean isTripped() {
        // A worn-down fuse trips at exactly 0, not only when it goes below 0.
        return getFuseRatingWatts() <= 0;
    }
}
