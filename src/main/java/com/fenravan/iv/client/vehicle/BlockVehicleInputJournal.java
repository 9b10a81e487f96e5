package com.fenravan.iv.client.vehicle;

import java.util.UUID;

/**
 * Semantic input state and send-decision policy for a block-vehicle controller.
 *
 * <p>A state is sent when the vehicle or the state changes, and otherwise
 * repeated at least every {@link #HEARTBEAT_TICKS} calls so a lost packet is
 * repaired within a bounded time.</p>
 */
public final class BlockVehicleInputJournal {

    public static final int HEARTBEAT_TICKS = 5;

    private UUID vehicle;
    private State state = State.NEUTRAL;
    /**
     * Starts at the heartbeat bound so the first shouldSend returns true.
     */
    private int elapsed = HEARTBEAT_TICKS;

    public boolean shouldSend(UUID id, State next) {
        // The counter saturates at HEARTBEAT_TICKS and cannot overflow, however long markSent goes
        // uncalled.
        if (elapsed < HEARTBEAT_TICKS) elapsed++;
        // id must be non-null. After reset vehicle is null, so any id counts as a change. Record
        // equality compares floats with Float.compare, so 0.0f and -0.0f differ.
        return !id.equals(vehicle) || !next.equals(state) || elapsed >= HEARTBEAT_TICKS;
    }

    public void markSent(UUID id, State next) {
        vehicle = id;
        state = next;
        elapsed = 0;
    }

    public void reset() {
        vehicle = null;
        state = State.NEUTRAL;
        elapsed = HEARTBEAT_TICKS;
    }

    public record State(float throttle, float steering, float vertical,
                        boolean engineKey, boolean brake, boolean handbrake,
                        byte modifier) {
        public static final State NEUTRAL =
                new State(0.0f, 0.0f, 0.0f, false, false, false, (byte) 0);
    }
}
