/*
 * Runnable check of LegacyIrrigationNbtPolicy.resolve over four cases: legacy pipe migration, V2
 * precedence, legacy overflow beyond capacity, and a reload of that migrated result.
 */
package com.fenravan.iv.world.irrigation;

public final class LegacyIrrigationNbtPolicySelfTest {
    private LegacyIrrigationNbtPolicySelfTest() {
    }

    public static void main(String[] args) {
        LegacyIrrigationNbtPolicy.Migration oldPipe =
                LegacyIrrigationNbtPolicy.resolve(false, 0, 0, true, 2, 1_000, 2_000);
        require(oldPipe.tankAmountMb() == 2_000
                && oldPipe.overflowMb() == 0
                && oldPipe.migratedLegacy(), "legacy pipe migration");

        // With both sources present, the 750 mB V2 amount is used and the 2,000 mB from legacy
        // units is ignored.
        LegacyIrrigationNbtPolicy.Migration v2Wins =
                LegacyIrrigationNbtPolicy.resolve(true, 750, 0, true, 2, 1_000, 2_000);
        require(v2Wins.tankAmountMb() == 750 && !v2Wins.migratedLegacy(), "V2 precedence");

        LegacyIrrigationNbtPolicy.Migration overflow =
                LegacyIrrigationNbtPolicy.resolve(false, 0, 0, true, 7, 1_000, 4_000);
        require(overflow.tankAmountMb() == 4_000 && overflow.overflowMb() == 3_000,
                "legacy overflow preserved");
        // Feeding the migrated split back as V2 data while the legacy tag remains must give the
        // same 4,000 and 3,000, so legacy units are not counted a second time.
        LegacyIrrigationNbtPolicy.Migration reload =
                LegacyIrrigationNbtPolicy.resolve(true, overflow.tankAmountMb(), overflow.overflowMb(),
                        true, 7, 1_000, 4_000);
        require(reload.tankAmountMb() == 4_000 && reload.overflowMb() == 3_000
                && !reload.migratedLegacy(), "idempotent reload");
        System.out.println("LegacyIrrigationNbtPolicySelfTest OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
