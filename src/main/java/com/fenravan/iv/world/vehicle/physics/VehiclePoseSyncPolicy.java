package com.fenravan.iv.world.vehicle.physics;

/**
 * When a vehicle's pose goes to clients: every tick while it moves or is driven, once more on the
 * tick it comes to rest (so clients see the final pose), and then only every
 * {@link #IDLE_INTERVAL_TICKS} ticks as a keep-alive.
 */
public final class VehiclePoseSyncPolicy {
    static final long IDLE_INTERVAL_TICKS = 20;

    private boolean wasActive = true;
    private long lastSentTick = Long.MIN_VALUE;

    public boolean shouldSend(long tick, boolean moving, boolean driven) {
        boolean active = moving || driven;
        boolean send = active || wasActive || lastSentTick == Long.MIN_VALUE
                || tick - lastSentTick >= IDLE_INTERVAL_TICKS;
        wasActive = active;
        if (send) lastSentTick = tick;
        return send;
    }
}
