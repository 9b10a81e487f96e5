/*
 * Checks DrillDepenetrationPolicy from a standalone main method. Each scenario calls
 * strictlyReduces or isReverseTranslation with hand-built contact maps and throws AssertionError
 * with a message on the first mismatch. Reaching the final print means all five scenarios passed.
 * The contacts helper builds ordered maps from alternating key and value arguments.
 */
package com.fenravan.iv.world.drill;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DrillDepenetrationPolicySelfTest {
    private DrillDepenetrationPolicySelfTest() {}

    public static void main(final String[] args) {
        acceptsStrictReductionAndCompleteExit();
        rejectsStationaryOrIncreasingOverlap();
        rejectsNewOrDeeperRearContact();
        classifiesOnlyReverseTranslation();
        rejectsMalformedProfiles();
        System.out.println("DrillDepenetrationPolicySelfTest OK");
    }

    private static void acceptsStrictReductionAndCompleteExit() {
        // The total is 0.60, and both candidate profiles below must come out strictly smaller.
        final var current = contacts(10L, 0.40D, 20L, 0.20D);

        require(DrillDepenetrationPolicy.strictlyReduces(
            current, contacts(10L, 0.25D, 20L, 0.10D)
        ), "strictly smaller overlap was rejected");
        // An empty candidate totals 0, which is below 0.60, so a full exit counts as a reduction.
        require(DrillDepenetrationPolicy.strictlyReduces(current, Map.of()),
            "a complete collision exit was rejected");
    }

    private static void rejectsStationaryOrIncreasingOverlap() {
        final var current = contacts(10L, 0.40D);

        // Equal totals fail the strict comparison, because 0.40 is not below 0.40 minus the
        // epsilon.
        require(!DrillDepenetrationPolicy.strictlyReduces(
            current, contacts(10L, 0.40D)
        ), "unchanged overlap was accepted");
        require(!DrillDepenetrationPolicy.strictlyReduces(
            current, contacts(10L, 0.41D)
        ), "increasing overlap was accepted");
    }

    private static void rejectsNewOrDeeperRearContact() {
        final var current = contacts(10L, 0.80D, 20L, 0.10D);

        // The total drops from 0.90 to 0.41, but key 30 is absent from the current map, and that
        // alone forces rejection.
        require(!DrillDepenetrationPolicy.strictlyReduces(
            current, contacts(10L, 0.40D, 30L, 0.01D)
        ), "a new rear-wall block contact was accepted");
        // Key 20 goes from 0.10 to 0.11, which is beyond the epsilon, even though the total falls
        // to 0.31.
        require(!DrillDepenetrationPolicy.strictlyReduces(
            current, contacts(10L, 0.20D, 20L, 0.11D)
        ), "deeper penetration into an existing rear contact was hidden by total reduction");
    }

    private static void classifiesOnlyReverseTranslation() {
        require(DrillDepenetrationPolicy.isReverseTranslation(0.0D, -0.01D, 0.0D, 1.0D),
            "reverse translation was rejected");
        require(!DrillDepenetrationPolicy.isReverseTranslation(0.0D, 0.01D, 0.0D, 1.0D),
            "forward translation was accepted as reverse");
        // Forward is +Z, so a pure X move projects to 0 and is not reverse. The zero move below
        // projects to 0 as well.
        require(!DrillDepenetrationPolicy.isReverseTranslation(0.01D, 0.0D, 0.0D, 1.0D),
            "lateral translation was accepted as reverse");
        require(!DrillDepenetrationPolicy.isReverseTranslation(0.0D, 0.0D, 0.0D, 1.0D),
            "stationary pose was accepted as reverse");
    }

    private static void rejectsMalformedProfiles() {
        require(!DrillDepenetrationPolicy.strictlyReduces(null, Map.of()),
            "null current profile was accepted");
        // The current profile may not be empty; only the candidate may be empty.
        require(!DrillDepenetrationPolicy.strictlyReduces(Map.of(), Map.of()),
            "empty current profile was accepted");
        require(!DrillDepenetrationPolicy.strictlyReduces(
            contacts(1L, 0.20D), contacts(1L, Double.NaN)
        ), "non-finite overlap was accepted");
    }

    private static Map<Long, Double> contacts(final Object... entries) {
        final Map<Long, Double> result = new LinkedHashMap<>();
        for (int index = 0; index < entries.length; index += 2) {
            // Arguments must alternate Long and Double, as the L and D literals supply. Any other
            // boxed type fails the cast, and an odd count runs past the end of the array.
            result.put((Long) entries[index], (Double) entries[index + 1]);
        }
        return result;
    }

    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
