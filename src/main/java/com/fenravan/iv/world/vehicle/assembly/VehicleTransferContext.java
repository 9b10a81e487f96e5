package com.fenravan.iv.world.vehicle.assembly;

/**
 * Marks that the current thread is inside a whole-vehicle remap, during which
 * every source block is removed and re-added.
 *
 * <p>Re-entrant: a plain nesting depth keeps the guard active until the
 * OUTERMOST scope closes — inner scopes never release the protection.
 */
public final class VehicleTransferContext implements AutoCloseable {
    /**
     * Per-thread nesting depth; zero or no entry means no remap is in progress on this thread.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private VehicleTransferContext() {
        DEPTH.set(DEPTH.get() + 1);
    }

    /** Open a remap scope. Always close it (try-with-resources). */
    public static VehicleTransferContext enter() {
        return new VehicleTransferContext();
    }

    public static boolean isActive() {
        return DEPTH.get() != 0;
    }

    @Override
    public void close() {
        // Closing more times than entering never drives the depth negative: any count at or below
        // zero clears the thread's entry, so isActive reports false.
        int next = DEPTH.get() - 1;
        if (next <= 0) {
            DEPTH.remove();
        } else {
            DEPTH.set(next);
        }
    }
}
