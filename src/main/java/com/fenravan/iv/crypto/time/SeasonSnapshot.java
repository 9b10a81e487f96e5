/*
 * Holds one moment of the season calendar and its weather as an immutable record. The compact
 * constructor fails fast on a null season id or a wrong ABI version, and clamps calendar, progress
 * and weather fields into range instead of rejecting them. weatherFlags packs the three weather
 * booleans into a bitmask, and the two season accessors delegate to SeasonId.
 */
package com.fenravan.iv.crypto.time;

import java.util.Objects;

public record SeasonSnapshot(
        int abiVersion,
        SeasonId seasonId,
        long absoluteDay,
        int year,
        int dayOfYear,
        int month,
        int dayOfMonth,
        long dayTime,
        float dayProgress,
        float yearProgress,
        float seasonProgress,
        float temperatureCelsius,
        boolean raining,
        boolean snowing,
        boolean heavyRain,
        int snowAccumulation,
        int weatherRemainingTicks) {

    public static final int ABI_VERSION = 1;
    public static final int WEATHER_RAIN = 1;
    public static final int WEATHER_SNOW = 2;
    public static final int WEATHER_HEAVY_RAIN = 4;

    public SeasonSnapshot {
        Objects.requireNonNull(seasonId, "seasonId");
        if (abiVersion != ABI_VERSION) {
            throw new IllegalArgumentException("Unsupported season snapshot ABI: " + abiVersion);
        }
        // Out-of-range values are clamped, not rejected: dayOfYear 0 becomes 1 and 400 becomes
        // 365, while dayOfMonth only gets a lower bound of 1.
        dayOfYear = Math.max(1, Math.min(TimeSystem.DAYS_PER_YEAR, dayOfYear));
        month = Math.max(1, Math.min(12, month));
        dayOfMonth = Math.max(1, dayOfMonth);
        // floorMod keeps negative times inside one day, so -1 becomes 23999.
        dayTime = Math.floorMod(dayTime, TimeSystem.TICKS_PER_DAY);
        dayProgress = clampUnit(dayProgress);
        yearProgress = clampUnit(yearProgress);
        seasonProgress = clampUnit(seasonProgress);
        snowAccumulation = Math.max(0, Math.min(3, snowAccumulation));
        weatherRemainingTicks = Math.max(0, weatherRemainingTicks);
        // Heavy rain can only exist while it is raining, the same rule WorldTimeData.load applies.
        if (!raining) {
            heavyRain = false;
        }
    }

    public int visualSeasonId() {
        return seasonId.visualId();
    }

    public String seasonKey() {
        return seasonId.serializedName();
    }

    /**
     * Bits combine, so raining with heavy rain gives 1 | 4 = 5.
     */
    public int weatherFlags() {
        int flags = 0;
        if (raining) {
            flags |= WEATHER_RAIN;
        }
        if (snowing) {
            flags |= WEATHER_SNOW;
        }
        if (heavyRain) {
            flags |= WEATHER_HEAVY_RAIN;
        }
        return flags;
    }

    private static float clampUnit(float value) {
        // NaN and infinities map to 0 here, because Math.min and Math.max would pass NaN straight
        // through.
        if (!Float.isFinite(value)) {
            return 0F;
        }
        return Math.max(0F, Math.min(1F, value));
    }
}
