/*
 * Pure rules for hearings: phase durations in ticks, who may speak or decide, the next phase, text
 * cleaning and audience range. next advances only from OPENING through DELIBERATION to DECISION;
 * every other phase maps to itself.
 */
package com.fenravan.iv.court.hearing;

public final class HearingRules {
    public static final int MAX_TEXT=300;
    public static final int MAX_LINES=24;
    public static final double AUDIENCE_RADIUS=28.0;
    public enum Kind { CITY_NPC, CITY_PLAYER, CIVIL, ALLIANCE, CUSTODY }
    public enum Role { SPECTATOR, PLAINTIFF, DEFENDANT, JUDGE }
    public enum Phase { OPENING, PROSECUTION, DEFENSE, DELIBERATION, DECISION, VERDICT, SUSPENDED,
                        HANDOVER, TRANSFER, INTAKE, ENTRY, SECURED, RELEASE }

    private HearingRules() {}

    /**
     * Durations are in game ticks, so DECISION's 6000 ticks is five minutes at 20 ticks per
     * second.
     */
    public static int duration(Phase phase) {
        return switch (phase) {
            case OPENING -> 160;
            case PROSECUTION -> 400;
            case DEFENSE -> 1200;
            case DELIBERATION -> 200;
            case DECISION -> 6000;
            case VERDICT -> 1200;
            case SUSPENDED -> 0;
            case HANDOVER -> 120; case TRANSFER -> 40; case INTAKE -> 160;
            case ENTRY -> 80; case SECURED -> 160; case RELEASE -> 180;
        };
    }

    /**
     * Only the plaintiff during PROSECUTION and the defendant during DEFENSE may speak, once each
     * per phase.
     */
    public static boolean maySpeak(Phase phase, Role role, boolean submitted) {
        return !submitted && ((phase == Phase.PROSECUTION && role == Role.PLAINTIFF)
                || (phase == Phase.DEFENSE && role == Role.DEFENDANT));
    }

    public static boolean mayDecide(Phase phase, Role role, boolean authority, boolean involved) {
        return phase == Phase.DECISION && role == Role.JUDGE && authority && !involved;
    }

    public static Phase next(Phase phase) {
        return switch (phase) {
            case OPENING -> Phase.PROSECUTION;
            case PROSECUTION -> Phase.DEFENSE;
            case DEFENSE -> Phase.DELIBERATION;
            case DELIBERATION -> Phase.DECISION;
            default -> phase;
        };
    }

    /**
     * Drops the section sign (167), control, format and surrogate characters, and collapses
     * whitespace runs into one space with none at the start; "  a\n\n b " becomes "a b". Output
     * stops at MAX_TEXT UTF-16 units.
     */
    public static String clean(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        boolean space=false;
        for (int offset=0; offset<raw.length() && out.length()<MAX_TEXT;) {
            int cp = raw.codePointAt(offset);
            offset += Character.charCount(cp);
            if (cp == 167 || Character.isISOControl(cp)
                    || Character.getType(cp) == Character.FORMAT
                    || Character.getType(cp) == Character.SURROGATE || Character.isWhitespace(cp)) {
                space = out.length() > 0;
                continue;
            }
            if (space && out.length() < MAX_TEXT) out.append(' ');
            space=false;
            // A two-unit character that would overflow the limit is dropped rather than split.
            if (out.length()+Character.charCount(cp) <= MAX_TEXT) out.appendCodePoint(cp);
        }
        // strip removes a trailing space left when the character after it did not fit.
        return out.toString().strip();
    }

    /**
     * The audience is a cylinder with a horizontal radius of 28 and a vertical reach of 12, and
     * non-finite offsets are refused.
     */
    public static boolean inAudience(String courtDimension, String playerDimension,
                                     double dx, double dy, double dz) {
        return courtDimension.equals(playerDimension) && Double.isFinite(dx)
                && Double.isFinite(dy) && Double.isFinite(dz) && Math.abs(dy) <= 12.0
                && dx * dx + dz * dz <= AUDIENCE_RADIUS * AUDIENCE_RADIUS;
    }
}
