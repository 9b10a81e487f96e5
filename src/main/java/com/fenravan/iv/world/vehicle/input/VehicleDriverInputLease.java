package com.fenravan.iv.world.vehicle.input;

import java.util.UUID;

/** Driver-control lease that expires after TIMEOUT_TICKS ticks without input. */
public final class VehicleDriverInputLease {
    public static final int TIMEOUT_TICKS = 10;
    private UUID driver;
    /**
     * Until the first accept, no driver is set, so isLive is false for every player.
     */
    private long lastTick = Long.MIN_VALUE;
    private boolean engineHeld;

    /** Returns true only for a new engine press, not while the key stays held. */
    public boolean accept(UUID player, long serverTick, boolean gameplayEngine) {
        // A driver change counts as a fresh press even while the key is held.
        boolean pressed = gameplayEngine && (!player.equals(driver) || !engineHeld);
        driver = player; lastTick = serverTick; engineHeld = gameplayEngine;
        return pressed;
    }

    public boolean isLive(UUID player, long serverTick) {
        // A tick earlier than the last input does not count as live, and input exactly
        // TIMEOUT_TICKS old still does.
        return player.equals(driver) && serverTick >= lastTick && serverTick - lastTick <= TIMEOUT_TICKS;
    }
}
