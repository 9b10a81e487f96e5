package com.fenravan.iv.citizen;

/** Credits dropped items against an order's remaining and delivered counts, both bounded to the order maximum. */
public final class RentalOrderDeliveryProgress {
    private static final int MAX_ORDER_AMOUNT = 64;

    private RentalOrderDeliveryProgress() {}

    public record Progress(int remaining, int delivered) {}

    public static Progress credit(int remaining, int delivered, int successfullyDropped) {
        // Inputs outside 0..64 are clamped first, so negative or oversized stored counts cannot
        // spread.
        int currentRemaining = Math.max(0, Math.min(MAX_ORDER_AMOUNT, remaining));
        int currentDelivered = Math.max(0, Math.min(MAX_ORDER_AMOUNT, delivered));
        // Never credits more than remains; with remaining 5 and 8 dropped, 5 are credited and the
        // result is (0, delivered+5).
        int credited = Math.min(currentRemaining, Math.max(0, successfullyDropped));
        return new Progress(
                currentRemaining - credited,
                Math.min(MAX_ORDER_AMOUNT, currentDelivered + credited));
    }
}
