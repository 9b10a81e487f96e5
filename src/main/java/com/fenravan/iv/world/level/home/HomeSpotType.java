/*
 * Lists the kinds of home spot. HomeReservationManager folds each constant's ordinal into its spot
 * keys.
 */
package com.fenravan.iv.world.level.home;

public enum HomeSpotType {
    BED,
    DINING,
    SINK,
    TOILET,
    SHOWER,
    FRIDGE,
    WINDOW,
    LIVING_SEAT,

    // Jukebox spots (support multiple jukeboxes).
    JUKEBOX,
    RECORD_CABINET,
    WAITING_SPOT,
    STANDING_SPOT
}
