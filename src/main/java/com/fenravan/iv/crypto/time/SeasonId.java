/*
 * Four seasons, each with a fixed numeric id and a lowercase name used for storage. Lookups go
 * from the id, from a stored name, or from a day of a 365-day year.
 */
package com.fenravan.iv.crypto.time;

import java.util.Locale;

/**
 * Stable, durable identity of a visual/calendar season.
 */
public enum SeasonId {
    SPRING(0, "spring"),
    SUMMER(1, "summer"),
    AUTUMN(2, "autumn"),
    WINTER(3, "winter");

    private final int visualId;
    private final String serializedName;

    SeasonId(int visualId, String serializedName) {
        this.visualId = visualId;
        this.serializedName = serializedName;
    }

    public int visualId() { return visualId; }
    public String serializedName() { return serializedName; }

    /**
     * Inverse of visualId; any number outside 0 to 3 throws IllegalArgumentException.
     */
    public static SeasonId fromVisualId(int visualId) {
        return switch (visualId) {
            case 0 -> SPRING;
            case 1 -> SUMMER;
            case 2 -> AUTUMN;
            case 3 -> WINTER;
            default -> throw new IllegalArgumentException("Unknown season visual id: " + visualId);
        };
    }

    /**
     * Decodes a durable season name. Null, blank and unknown values return WINTER.
     */
    public static SeasonId fromSerializedName(String name) {
        if (name == null || name.isBlank()) {
            return WINTER;
        }
        // Matching trims and lowercases first, so " Summer " and "SUMMER" both decode to SUMMER.
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        for (SeasonId value : values()) {
            if (value.serializedName.equals(normalized)
                    || value.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return value;
            }
        }
        return WINTER;
    }

    /** Authoritative calendar-to-visual-season mapping. */
    public static SeasonId fromDayOfYear(int dayOfYear) {
        // Folds any day into 1 to 365: day 0 becomes floorMod(-1, 365) + 1 = 365, and day 366
        // becomes 1. The widening to long keeps the subtraction from overflowing at
        // Integer.MIN_VALUE.
        int day = Math.floorMod((long) dayOfYear - 1L, 365) + 1;
        // Resulting ranges are days 1 to 59 winter, 60 to 151 spring, 152 to 243 summer, 244 to
        // 334 autumn, and 335 to 365 winter again.
        if (day <= 31 + 28) return WINTER;
        if (day <= 31 + 28 + 92) return SPRING;
        if (day <= 31 + 28 + 92 + 92) return SUMMER;
        if (day <= 31 + 28 + 92 + 92 + 91) return AUTUMN;
        return WINTER;
    }
}
