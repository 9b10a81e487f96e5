package com.fenravan.iv.util;

import net.minecraft.server.level.ServerLevel;

/**
 * Utility class for detecting day/night cycles and managing NPC behavior based on time.
 * 
 * Minecraft day/night cycle: 24000 ticks per day.
 * 
 * Schedule Phases (in ticks of the day):
 * - MORNING: from 23000 through 3000
 * - DAY: after 3000 until 12500
 * - GOING_HOME: from 12500 until 13000 - workers return to town
 * - NIGHT: from 13000 until 23000 - NPCs should be sleeping
 */
public class DayNightDetector {

    // Game time constants (in ticks, 24000 ticks = 1 Minecraft day)
    public static final long NIGHT_START = 13000L;         // Night begins
    public static final long DAWN_START = 23000L;          // Night ends, morning begins
    public static final long GOING_HOME_START = 12500L;    // Workers head home
    public static final long EXTENDED_MORNING_END = 3000L; // Morning ends

    /**
     * Check if it's nighttime
     * @param level The server level
     * @return true if current game time is night
     */
    public static boolean isNight(ServerLevel level) {
        // Day time keeps counting past 24000, so it is reduced to the position within one day.
        long dayTime = level.getDayTime() % 24000L;
        return dayTime >= NIGHT_START && dayTime < DAWN_START;
    }

    /**
     * Check if it's daytime
     * @param level The server level
     * @return true if current game time is after the morning and before going-home time
     */
    public static boolean isDay(ServerLevel level) {
        long dayTime = level.getDayTime() % 24000L;
        // Day runs from the end of the morning (3000) until going-home time (12500)
        return dayTime > EXTENDED_MORNING_END && dayTime < GOING_HOME_START;
    }

    /**
     * Get the current game time (0-23999)
     * @param level The server level
     * @return Current time in ticks (0-23999)
     */
    public static long getCurrentGameTime(ServerLevel level) {
        return level.getDayTime() % 24000L;
    }

    /**
     * Check if it's morning (from dawn until the end of the morning)
     */
    public static boolean isMorning(ServerLevel level) {
        long dayTime = level.getDayTime() % 24000L;
        // Morning is between dawn (23000) and the end of the morning (3000)
        return dayTime <= EXTENDED_MORNING_END || dayTime >= DAWN_START;
    }
    
    /**
     * Alias for isMorning.
     */
    public static boolean isExtendedMorning(ServerLevel level) {
        return isMorning(level);
    }

    /**
     * Check if it's "Going Home" time (12500 - 13000)
     * Workers should be returning to town by now.
     */
    public static boolean isGoingHomeTime(ServerLevel level) {
        long dayTime = level.getDayTime() % 24000L;
        return dayTime >= GOING_HOME_START && dayTime < NIGHT_START;
    }

    /**
     * Check if NPCs should be at home/sleeping (Night or Late Evening)
     */
    public static boolean shouldBeHomeOrSleeping(ServerLevel level) {
        long dayTime = level.getDayTime() % 24000L;
        // Covers going-home time and night together: 12500 up to, but not including, 23000.
        return dayTime >= GOING_HOME_START && dayTime < DAWN_START;
    }
    
    /**
     * Check if it's definitely sleep time (Night only)
     */
    public static boolean isSleepTime(ServerLevel level) {
        long dayTime = level.getDayTime() % 24000L;
        // Same range as isNight.
        return dayTime >= NIGHT_START && dayTime < DAWN_START;
    }
}
