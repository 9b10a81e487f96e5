package com.fenravan.iv.client.voice.call;

/**
 * Three-state incoming-call visibility policy.
 *
 * Wire values are lowercase + underscored and are matched
 * case-insensitively when read back.
 */
public enum CallVisibility {
    /** No incoming calls. Also the fallback for missing or unknown values. */
    NOBODY("nobody"),
    /** Only members in the owner's friends list can ring us. */
    FRIENDS_ONLY("friends_only"),
    /** Anyone with our memberToken. */
    EVERYONE("everyone");

    private final String wireValue;

    CallVisibility(String wireValue) { this.wireValue = wireValue; }

    public String wireValue() { return wireValue; }

    /** Tolerant lookup — null/unknown values fall back to NOBODY so
     *  a malformed value can't accidentally enable ringing. */
    public static CallVisibility fromWire(String v) {
        // A null value has no wire match, so it is handled before the loop and maps to NOBODY like
        // any unknown string.
        if (v == null) return NOBODY;
        for (CallVisibility c : values()) {
            if (c.wireValue.equalsIgnoreCase(v)) return c;
        }
        return NOBODY;
    }

    /** Convert the legacy `allowIncomingCalls` boolean into a CallVisibility:
     *  NOBODY for false, EVERYONE for true. */
    public static CallVisibility fromLegacyBoolean(boolean allowIncomingCalls) {
        // There is no legacy way to express FRIENDS_ONLY, so a true flag widens the policy all the
        // way to EVERYONE.
        return allowIncomingCalls ? EVERYONE : NOBODY;
    }
}
