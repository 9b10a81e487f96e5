/*
 * Static gates for hostile hunting: it may start only with full armor, a sword, a bow and at least
 * 16 arrows; an item is durable enough only with enough uses left; and a string target is set for
 * cobweb gathering.
 */
package com.fenravan.iv.citizen;

import java.util.Objects;

public final class RentalHostileHuntPolicy {
    public record Readiness(boolean helmet, boolean chestplate, boolean leggings,
            boolean boots, boolean sword, boolean bow, int arrows) {
    }

    public static final int MIN_ARROWS = 16;
    public static final int RECHECK_INTERVAL_TICKS = 20;
    public static final int MIN_REMAINING_DURABILITY = 16;
    public static final int DURABILITY_DIVISOR = 10;
    public static final int BOW_STRING_COUNT = 3;

    private RentalHostileHuntPolicy() {
    }

    /**
     * Non-hostile hunts start without looking at readiness, so it may be null then.
     */
    public static boolean canStart(boolean hostile, Readiness readiness) {
        if (!hostile) {
            return true;
        }
        Objects.requireNonNull(readiness, "readiness");
        return readiness.helmet() && readiness.chestplate() && readiness.leggings()
                && readiness.boots() && readiness.sword() && readiness.bow()
                && readiness.arrows() >= MIN_ARROWS;
    }

    /**
     * Items without durability pass. Required remaining uses are the larger of 16 and a tenth of
     * the maximum; for example, max 250 with damage 230 leaves 20, under 25, so it fails.
     */
    public static boolean isDurableEnough(int maximumDamage, int damage) {
        if (maximumDamage <= 0) {
            return true;
        }
        int remaining = Math.max(0, maximumDamage - Math.max(0, damage));
        int minimum = Math.max(MIN_REMAINING_DURABILITY,
                maximumDamage / DURABILITY_DIVISOR);
        return remaining >= minimum;
    }

    /**
     * Aims for one more string than held and at least three, never above demand or below what is
     * held; for example, 0 held with demand 10 gives 3.
     */
    public static int cobwebBootstrapTarget(int existingString, int totalStringDemand) {
        int existing = Math.max(0, existingString);
        int total = Math.max(existing, totalStringDemand);
        return Math.min(total, Math.max(existing + 1, BOW_STRING_COUNT));
    }

}
