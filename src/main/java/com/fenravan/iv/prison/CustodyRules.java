/*
 * Pure rules for custody transfers: the stage order and each stage's countdown length, the gate
 * for leaving a stage, saturating end-time arithmetic and a jurisdiction match.
 */
package com.fenravan.iv.prison;

import java.util.UUID;

public final class CustodyRules {
    public static final int MAX_JOBS = 256;
    private CustodyRules() {
    }

    public enum Stage {ANNOUNCEMENT, WAITING, HANDOVER, TRANSFER, INTAKE, ENTRY, SECURED, RELEASE}

    public static int duration(Stage stage) {
        return switch (stage) {
            case ANNOUNCEMENT -> 300;
            case WAITING -> 0;
            case HANDOVER -> 120;
            case TRANSFER -> 40;
            case INTAKE -> 160;
            case ENTRY -> 80;
            case SECURED -> 160;
            case RELEASE -> 180;
        };
    }

    /**
     * RELEASE always proceeds. Every other stage needs custody; HANDOVER to ENTRY also need a safe
     * cell, and SECURED needs a commitment.
     */
    public static boolean mayAdvance(Stage stage, boolean inCustody, boolean inSafeCell, boolean committed) {
        if (stage == Stage.RELEASE) return true;
        if (!inCustody) return false;
        return switch (stage) {
            case ANNOUNCEMENT, WAITING -> true;
            case HANDOVER, TRANSFER, INTAKE, ENTRY -> inSafeCell;
            case SECURED -> committed;
            default -> false;
        };
    }

    /**
     * requested 0 gives now + 1, and a now near Long.MAX_VALUE saturates to Long.MAX_VALUE instead
     * of overflowing.
     */
    public static long endTime(long now, long requested) {
        long ticks = Math.min(Integer.MAX_VALUE, Math.max(1L, requested));
        return now > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : now + ticks;
    }

    public static boolean sameJurisdiction(boolean allianceFacility, UUID prisonAlliance, UUID prisonOwner,
                                           UUID requiredAlliance, UUID requiredOwner) {
        // A required alliance needs an alliance facility of that alliance; otherwise the facility
        // must not be alliance-run and the owners must match.
        return requiredAlliance != null ? allianceFacility && requiredAlliance.equals(prisonAlliance)
                : !allianceFacility && requiredOwner != null && requiredOwner.equals(prisonOwner);
    }
}
