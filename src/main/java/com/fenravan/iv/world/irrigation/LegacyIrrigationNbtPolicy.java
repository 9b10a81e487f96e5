/*
 * Splits a saved water total into what fits in the tank plus an overflow remainder, adding the
 * stored overflow in every case.
 */
package com.fenravan.iv.world.irrigation;

/** Resolves old and new block-entity tanks without combining competing sources. */
public final class LegacyIrrigationNbtPolicy {
    public static final int CURRENT_SCHEMA = 2;
    /**
     * Upper bound on any restored total, keeping both tank amount and overflow well inside int
     * range.
     */
    private static final int MAX_ACCEPTED_PERSISTED_MB = 64_000_000;

    private LegacyIrrigationNbtPolicy() {}

    public record Migration(int tankAmountMb, int overflowMb, boolean migratedLegacy) {}

    public static Migration resolve(
            boolean hasV2,
            int v2AmountMb,
            int persistedOverflowMb,
            boolean hasLegacy,
            int legacyUnits,
            int legacyUnitMb,
            int capacityMb) {
        if (capacityMb <= 0 || legacyUnitMb <= 0) {
            throw new IllegalArgumentException("capacity and legacy unit must be positive");
        }
        long total;
        boolean migratedLegacy;
        // V2 data wins even when legacy data is also present; negative saved amounts count as
        // zero.
        if (hasV2) {
            total = (long) Math.max(0, v2AmountMb) + Math.max(0, persistedOverflowMb);
            migratedLegacy = false;
        } else if (hasLegacy) {
            // Long multiplication keeps large legacy unit counts from wrapping before the cap is
            // applied.
            total = (long) Math.max(0, legacyUnits) * legacyUnitMb
                    + Math.max(0, persistedOverflowMb);
            migratedLegacy = true;
        } else {
            total = Math.max(0, persistedOverflowMb);
            migratedLegacy = false;
        }
        total = Math.min(total, MAX_ACCEPTED_PERSISTED_MB);
        // Example: 7 legacy units of 1,000 mB with a 4,000 mB capacity give 4,000 in the tank and
        // 3,000 overflow.
        int inTank = (int) Math.min((long) capacityMb, total);
        int overflow = (int) Math.min(Integer.MAX_VALUE, total - inTank);
        return new Migration(inTank, overflow, migratedLegacy);
    }
}
