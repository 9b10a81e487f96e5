package com.fenravan.iv.client.vehicle;

/**
 * Client-side policy for vehicle control packets.
 *
 * <p>The packet has no sequence number or timestamp, so the current state is
 * sent on every change and repeated every {@link #HEARTBEAT_TICKS} ticks
 * otherwise, which bounds recovery from a lost packet.
 */
final class VehicleInputSendPolicy {
    static final int HEARTBEAT_TICKS = 10;
    /**
     * Sentinel for no vehicle, so the first real id always differs. An entity whose id equals
     * Integer.MIN_VALUE would not count as a change after reset.
     */
    static final int NO_VEHICLE = Integer.MIN_VALUE;

    private VehicleInputSendPolicy() {}

    record State(boolean forward, boolean backward, boolean left, boolean right,
                 boolean up, boolean down) {
        static final State NEUTRAL = new State(false, false, false, false, false, false);
    }

    static final class Journal {
        private int vehicleId = NO_VEHICLE;
        private State state = State.NEUTRAL;
        /**
         * Starts at the bound so the first call after construction or reset sends.
         */
        private int ticksSinceSend = HEARTBEAT_TICKS;

        boolean shouldSend(int currentVehicleId, State currentState) {
            // Saturating counter. After markSent with unchanged input, calls 1 to 9 return false
            // and call 10 returns true.
            if (ticksSinceSend < HEARTBEAT_TICKS) {
                ticksSinceSend++;
            }
            // A vehicle change or any of the six booleans differing sends immediately, whatever
            // the counter says.
            return currentVehicleId != vehicleId
                    || !currentState.equals(state)
                    || ticksSinceSend >= HEARTBEAT_TICKS;
        }

        void markSent(int currentVehicleId, State currentState) {
            vehicleId = currentVehicleId;
            state = currentState;
            ticksSinceSend = 0;
        }

        void reset() {
            vehicleId = NO_VEHICLE;
            state = State.NEUTRAL;
            ticksSinceSend = HEARTBEAT_TICKS;
        }
    }
}
