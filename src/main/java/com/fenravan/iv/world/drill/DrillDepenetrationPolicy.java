/*
 * Judges drill motion from collision data. strictlyReduces compares two per-block overlap maps
 * keyed by Long, and isReverseTranslation tests whether a horizontal move points against the
 * forward direction. Both return false on malformed or non-finite input rather than throwing.
 */
package com.fenravan.iv.world.drill;

import java.util.Map;

public final class DrillDepenetrationPolicy {
    public static final double SCORE_EPSILON = 1.0E-10;

    private DrillDepenetrationPolicy() {}

    public static boolean strictlyReduces(
        final Map<Long, Double> currentContacts,
        final Map<Long, Double> candidateContacts
    ) {
        // The current profile must be non-empty. An empty candidate is accepted and means every
        // contact was cleared.
        if (!validContacts(currentContacts, false) || !validContacts(candidateContacts, true)) {
            return false;
        }
        double currentTotal = total(currentContacts);
        double candidateTotal = 0.0D;
        for (final Map.Entry<Long, Double> contact : candidateContacts.entrySet()) {
            final Double previous = currentContacts.get(contact.getKey());
            final double candidate = contact.getValue();
            // Each candidate contact must already exist and may not get deeper by more than the
            // epsilon, so a drop in the total cannot hide a new or deeper contact.
            if (previous == null || candidate > previous + SCORE_EPSILON) {
                return false;
            }
            candidateTotal += candidate;
            if (!Double.isFinite(candidateTotal)) {
                return false;
            }
        }
        // If the current total overflowed, total returned NaN and this comparison is false.
        // Example: current 0.40+0.20 and candidate 0.25+0.10 give 0.35 < 0.6, so the result is
        // true.
        return candidateTotal < currentTotal - SCORE_EPSILON;
    }

    /**
     * Classifies only the projected horizontal translation along the forward axis.
     */
    public static boolean isReverseTranslation(
        final double deltaX,
        final double deltaZ,
        final double forwardX,
        final double forwardZ
    ) {
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)
            || !Double.isFinite(forwardX) || !Double.isFinite(forwardZ)) {
            return false;
        }
        final double forwardLengthSquared = forwardX * forwardX + forwardZ * forwardZ;
        if (forwardLengthSquared < 1.0E-12D) {
            return false;
        }
        // Dividing by the forward length makes this the signed distance along a unit forward axis,
        // whatever the forward vector's length.
        final double longitudinal =
            (deltaX * forwardX + deltaZ * forwardZ) / Math.sqrt(forwardLengthSquared);
        // The small negative threshold treats rounding noise and purely sideways motion as not
        // reversing.
        return longitudinal < -1.0E-7D;
    }

    private static boolean validContacts(
        final Map<Long, Double> contacts,
        final boolean mayBeEmpty
    ) {
        if (contacts == null || (!mayBeEmpty && contacts.isEmpty())) {
            return false;
        }
        for (final Map.Entry<Long, Double> contact : contacts.entrySet()) {
            // Zero or negative overlaps are invalid, so every contact in a valid map is a positive
            // penetration.
            if (contact.getKey() == null || contact.getValue() == null
                || !Double.isFinite(contact.getValue()) || contact.getValue() <= 0.0D) {
                return false;
            }
        }
        return true;
    }

    private static double total(final Map<Long, Double> contacts) {
        double total = 0.0D;
        for (final double score : contacts.values()) {
            total += score;
            if (!Double.isFinite(total)) {
                return Double.NaN;
            }
        }
        return total;
    }
}
