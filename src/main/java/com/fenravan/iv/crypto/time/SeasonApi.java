/*
 * Read-only static entry points to the server's season state for one level. Every accessor goes
 * through snapshot, which fetches the level's SeasonManager (creating it on first use) and returns
 * its current immutable SeasonSnapshot. Each getter then reads one field from that snapshot.
 */
package com.fenravan.iv.crypto.time;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

/**
 * Stable server-side season facade. Every accessor is read-only and produces a
 * coherent immutable snapshot.
 */
public final class SeasonApi {
    private SeasonApi() {}

    /**
     * Fixed at 1; the self test checks this value, and SeasonManager also builds each snapshot
     * with 1 as its first field.
     */
    public static int getVisualAbiVersion() {
        return 1;
    }

    /**
     * A null level throws NullPointerException with the message "level" before any manager is
     * created or looked up.
     */
    public static SeasonSnapshot snapshot(ServerLevel level) {
        return SeasonManager.get(Objects.requireNonNull(level, "level")).snapshot();
    }

    /**
     * Same result as snapshot; kept as a second name that the self test looks up by reflection.
     */
    public static SeasonSnapshot getSnapshot(ServerLevel level) {
        return snapshot(level);
    }

    /**
     * Each getter takes a fresh snapshot, so two separate getter calls can straddle a tick and
     * disagree; read several values from one snapshot to keep them consistent.
     */
    public static SeasonId getSeasonId(ServerLevel level) {
        return snapshot(level).seasonId();
    }

    public static String getSeasonKey(ServerLevel level) {
        return snapshot(level).seasonKey();
    }

    public static int getVisualSeasonId(ServerLevel level) {
        return snapshot(level).visualSeasonId();
    }

    public static long getAbsoluteDay(ServerLevel level) {
        return snapshot(level).absoluteDay();
    }

    public static int getDayOfYear(ServerLevel level) {
        return snapshot(level).dayOfYear();
    }

    public static float getDayProgress(ServerLevel level) {
        return snapshot(level).dayProgress();
    }

    public static float getYearProgress(ServerLevel level) {
        return snapshot(level).yearProgress();
    }

    public static float getSeasonProgress(ServerLevel level) {
        return snapshot(level).seasonProgress();
    }

    public static float getTemperatureCelsius(ServerLevel level) {
        return snapshot(level).temperatureCelsius();
    }

    public static int getWeatherFlags(ServerLevel level) {
        return snapshot(level).weatherFlags();
    }

    public static int getSnowAccumulation(ServerLevel level) {
        return snapshot(level).snowAccumulation();
    }

    public static int getWeatherRemainingTicks(ServerLevel level) {
        return snapshot(level).weatherRemainingTicks();
    }
}
