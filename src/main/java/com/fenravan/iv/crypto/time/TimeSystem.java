/*
 * Turns Minecraft world ticks into a fixed 365-day calendar with no leap years, where one game day
 * is one calendar day and absolute day 0 is 1 January 2026. updateFromDayTime rewrites the mutable
 * currentTime in place with year, month, day, weekday, season and temperature. The instance
 * getters, the progress values, the event checks and getSecondsUntilEvent all read that state, so
 * they reflect the last update, or 1 January of START_YEAR before any update. The nested enums
 * supply the fixed tables, GameTime holds a date, and Calendar is an independent month cursor.
 */
package com.fenravan.iv.crypto.time;

import java.util.Objects;

import net.minecraft.world.level.Level;

/**
 * Deutsches Kalendersystem mit:
 * - 2026 = Startjahr
 * - 12 Monate mit deutschen Namen
 * - 7 Wochentage (Mo-So)
 * - Jahreszeiten (Winter/Frühling/Sommer/Herbst mit Temperaturen)
 * - Wechsel-Events (Monat, Jahr)
 */
public class TimeSystem {

    public static final int DAYS_PER_YEAR = 365;
    public static final long TICKS_PER_DAY = 24000L; // Minecraft standard
    public static final int START_YEAR = 2026;
    /**
     * Sentinel for actualTickDelta meaning no previous tick has been recorded yet.
     */
    public static final long UNSET_GAME_TICK = Long.MIN_VALUE;

    // ===== ENUMS =====

    public enum Month {
        /**
         * The day counts sum to DAYS_PER_YEAR (365). The loops below walk values() in declaration
         * order, so the order must stay January to December.
         */
        JANUARY(1, "Januar", 31),
        FEBRUARY(2, "Februar", 28),
        MARCH(3, "März", 31),
        APRIL(4, "April", 30),
        MAY(5, "Mai", 31),
        JUNE(6, "Juni", 30),
        JULY(7, "Juli", 31),
        AUGUST(8, "August", 31),
        SEPTEMBER(9, "September", 30),
        OCTOBER(10, "Oktober", 31),
        NOVEMBER(11, "November", 30),
        DECEMBER(12, "Dezember", 31);

        public final int number;
        public final String germanName;
        public final int days;

        Month(int number, String germanName, int days) {
            this.number = number;
            this.germanName = germanName;
            this.days = days;
        }

        public static Month fromNumber(int number) {
            for (Month m : values()) {
                if (m.number == number) {
                    return m;
                }
            }
            // Unknown numbers fall back to January instead of throwing.
            return JANUARY;
        }

        public Season getSeason() {
            return switch (this) {
                case JANUARY, FEBRUARY, DECEMBER -> Season.WINTER;
                case MARCH, APRIL, MAY -> Season.SPRING;
                case JUNE, JULY, AUGUST -> Season.SUMMER;
                case SEPTEMBER, OCTOBER, NOVEMBER -> Season.AUTUMN;
            };
        }

        public SeasonId getSeasonId() {
            // Maps by constant name, so SeasonId needs constants named like Season's. Enum.valueOf
            // throws IllegalArgumentException otherwise.
            return SeasonId.valueOf(getSeason().name());
        }
    }

    public enum Weekday {
        MONDAY("Montag", "Mo"),
        TUESDAY("Dienstag", "Di"),
        WEDNESDAY("Mittwoch", "Mi"),
        THURSDAY("Donnerstag", "Do"),
        FRIDAY("Freitag", "Fr"),
        SATURDAY("Samstag", "Sa"),
        SUNDAY("Sonntag", "So");

        public final String germanName;
        public final String shortName;

        Weekday(String germanName, String shortName) {
            this.germanName = germanName;
            this.shortName = shortName;
        }

        public static Weekday fromDayOfYear(int dayOfYear, int year) {
            long totalDays = (year - (long) START_YEAR) * DAYS_PER_YEAR + dayOfYear - 1L;
            // The +3 makes day 1 of START_YEAR index 3, THURSDAY. floorMod keeps dates before
            // START_YEAR in 0..6, e.g. 31 December 2025 gives totalDays -1 and index 2, WEDNESDAY.
            int dayIndex = Math.floorMod(totalDays + 3, 7);
            return values()[dayIndex];
        }
    }

    public enum Season {
        /**
         * Temperatures are in °C. The midpoint of minTemp and maxTemp is the base for both
         * temperature calculations, e.g. 27.5 for SUMMER and -5 for WINTER.
         */
        SPRING("Frühling", 10, 20), // 10-20°C
        SUMMER("Sommer", 20, 35), // 20-35°C
        AUTUMN("Herbst", 5, 15), // 5-15°C
        WINTER("Winter", -15, 5); // -15-5°C

        public final String germanName;
        public final int minTemp;
        public final int maxTemp;

        Season(String germanName, int minTemp, int maxTemp) {
            this.germanName = germanName;
            this.minTemp = minTemp;
            this.maxTemp = maxTemp;
        }

        public float getBaseRainChance() {
            return switch (this) {
                case SPRING -> 0.25f;
                case SUMMER -> 0.15f;
                case AUTUMN -> 0.45f;
                case WINTER -> 0.20f;
            };
        }

        public boolean canSnow() {
            return this == WINTER;
        }
    }

    // ===== GAME TIME CLASS =====

    public static class GameTime {
        /**
         * The fields are public and mutable. The object returned by getCurrentTime is rewritten in
         * place on each update, so a caller that wants to keep an earlier date must build its own
         * GameTime.
         */
        public int year;
        public Month month;
        public int day; // 1-31 (day of month)
        public Weekday weekday;
        public long dayTime; // 0-23999 ticks per day
        public Season season;
        public SeasonId seasonId;
        public long absoluteDay;
        public int dayOfYear;
        public float temperature;

        public GameTime() {
            this(START_YEAR, Month.JANUARY, 1);
        }

        /**
         * Derives dayOfYear first because absoluteDay and weekday depend on it, and does not check
         * day against the month length. dayTime starts at 0, and temperature uses the day-of-month
         * curve, not the time-of-day formula in calculateTemperature.
         */
        public GameTime(int year, Month month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.dayOfYear = getDayOfYear();
            this.absoluteDay = calculateAbsoluteDay(year, dayOfYear);
            this.weekday = Weekday.fromDayOfYear(dayOfYear, year);
            this.dayTime = 0;
            this.season = month.getSeason();
            this.seasonId = month.getSeasonId();
            this.temperature = calculateBaseTemperature();
        }

        /**
         * Adds the lengths of all earlier months to the day, e.g. 1 March gives 31 + 28 + 1 = 60.
         */
        public int getDayOfYear() {
            int dayOfYear = day;
            for (Month m : Month.values()) {
                if (m.number < month.number) {
                    dayOfYear += m.days;
                }
            }
            return dayOfYear;
        }

        private float calculateBaseTemperature() {
            float baseTemp = (season.minTemp + season.maxTemp) / 2.0f;
            float variation = (season.maxTemp - season.minTemp) / 2.0f;

            // Tägliche Variation basierend auf dem Fortschritt im Monat
            int dayOfMonth = day;
            float monthProgress = (float) dayOfMonth / month.days;
            // Applies a half-sine over the month that is near zero at the start and peaks
            // mid-month at half the range. For WINTER (base -5, variation 10), 15 January gives
            // 15/31 ≈ 0.48 and sin ≈ 1, so the result is about -5 + 5 = 0.
            float tempVariation = (float) Math.sin(monthProgress * Math.PI) * variation * 0.5f;

            return baseTemp + tempVariation;
        }

        public String toFormattedString() {
            // dayTime: 0 = 6 Uhr Morgens, 6000 = 12 Uhr Mittag, 12000 = 18 Uhr Abends, 18000
            // = 0 Uhr Mitternacht
            // Umwandlung zu echten Uhrzeiten (0-23)
            int hours = (int) ((dayTime + 6000) % TICKS_PER_DAY) / 1000;
            // The 6000-tick shift makes tick 0 read 06:00, and the int cast is applied before the
            // division by 1000. For example, dayTime 6500 gives 12500, so hours = 12 and minutes =
            // 500 * 60 / 1000 = 30, which reads 12:30.
            int minutes = (int) (((dayTime + 6000) % 1000) * 60 / 1000);
            return String.format("%s, %d. %s %d (%02d:%02d)",
                    weekday.germanName, day, month.germanName, year, hours, minutes);
        }

        public String toShortString() {
            return String.format("%d. %s %d", day, month.germanName, year);
        }

        public String getSeasonString() {
            return season.germanName;
        }
    }

    // ===== CURRENT TIME =====

    private final GameTime currentTime;

    /**
     * Starts at 1 January of START_YEAR with dayTime 0 until the first update.
     */
    public TimeSystem() {
        this.currentTime = new GameTime();
    }

    /**
     * Updates the TimeSystem from the Minecraft world.
     * Calculates Day/Month/Year from Minecraft worldTime:
     * - 1 Minecraft day = 1 calendar day
     * - Year = 365 Minecraft days
     */
    public void updateFromLevel(Level level) {
        // A null level fails immediately with the message "level".
        updateFromDayTime(Objects.requireNonNull(level, "level").dayTime());
    }

    public void updateFromDayTime(long worldTime) {
        // floorMod and floorDiv keep negative world times consistent: -1 gives dayTime 23999,
        // absoluteDay -1, year 2025 and dayOfYear 365, which is 31 December.
        long dayTime = Math.floorMod(worldTime, TICKS_PER_DAY);
        long absoluteDay = Math.floorDiv(worldTime, TICKS_PER_DAY);
        long yearOffset = Math.floorDiv(absoluteDay, DAYS_PER_YEAR);
        // The sum is a long, and saturatedInt clamps it into int range for extreme world times
        // instead of letting it wrap.
        int year = saturatedInt(START_YEAR + yearOffset);
        int dayOfYear = Math.floorMod(absoluteDay, DAYS_PER_YEAR) + 1;
        Month month = Month.JANUARY;
        int day = dayOfYear;
        // Subtracts whole months until the day fits; for dayOfYear 60 it drops 31 for January and
        // 28 for February, leaving 1 March.
        for (Month m : Month.values()) {
            int daysInMonth = m.days;
            if (day <= daysInMonth) {
                month = m;
                break;
            }
            day -= daysInMonth;
        }
        if (day < 1)
            day = 1;
        currentTime.year = year;
        currentTime.month = month;
        currentTime.day = day;
        currentTime.dayTime = dayTime;
        currentTime.absoluteDay = absoluteDay;
        currentTime.dayOfYear = dayOfYear;
        currentTime.weekday = Weekday.fromDayOfYear(dayOfYear, year);
        // season must be assigned before calculateTemperature runs, because that method reads
        // currentTime.season rather than taking the season as a parameter.
        currentTime.season = month.getSeason();
        currentTime.seasonId = month.getSeasonId();
        currentTime.temperature = calculateTemperature(dayTime, absoluteDay);
    }

    /**
     * Berechnet aktuelle Temperatur basierend auf Tageszeit und Saison
     */
    private float calculateTemperature(long dayTime, long absoluteDay) {
        // Basis Temperatur vom Season
        float baseTemp = currentTime.season.minTemp +
                ((currentTime.season.maxTemp - currentTime.season.minTemp) * 0.5f);

        // Tägliche Variation: kälter in der Nacht, wärmer am Tag
        float hourProgress = (dayTime % TICKS_PER_DAY) / (float) TICKS_PER_DAY;
        // Sine over the day with amplitude 5: hourProgress 0 (tick 0) gives -5, 0.25 gives 0, and
        // 0.5 (tick 12000) gives the +5 peak.
        float dailyVariation = (float) Math.sin((hourProgress - 0.25) * 2 * Math.PI) * 5.0f;

        // Zufällige kleine Variation (stabil pro Tag über absolute day count)
        long mixed = absoluteDay;
        // Bit-mixing the day number gives an offset that stays the same for every update within
        // one day and changes from one day to the next.
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        // Takes 16 bits (0..65535) and maps them to the range -1..+1, so 0 gives -1 and 65535
        // gives +1.
        float randomVariation = ((mixed >>> 40) & 0xFFFF) / 32767.5f - 1.0f; // -1 to +1

        return baseTemp + dailyVariation + randomVariation;
    }

    // ===== GETTERS =====

    public GameTime getCurrentTime() {
        return currentTime;
    }

    public int getCurrentYear() {
        return currentTime.year;
    }

    public Month getCurrentMonth() {
        return currentTime.month;
    }

    public int getCurrentDay() {
        return currentTime.day;
    }

    public Season getCurrentSeason() {
        return currentTime.season;
    }

    public SeasonId getCurrentSeasonId() {
        return currentTime.seasonId;
    }

    public long getAbsoluteDay() {
        return currentTime.absoluteDay;
    }

    public int getDayOfYear() {
        return currentTime.dayOfYear;
    }

    public float getDayProgress() {
        // Fraction of the current day, e.g. dayTime 6000 gives 0.25.
        return currentTime.dayTime / (float) TICKS_PER_DAY;
    }

    public float getYearProgress() {
        // Counts completed days plus the partial day, e.g. dayOfYear 1 at tick 12000 gives 0.5 /
        // 365.
        return (currentTime.dayOfYear - 1 + getDayProgress()) / (float) DAYS_PER_YEAR;
    }

    /**
     * The season starts match the Month table: spring begins on day 60 (1 March), summer on day
     * 152, autumn on day 244 and winter on day 335 (1 December). Each length is the sum of its
     * months, e.g. 31 + 30 + 31 = 92 for spring.
     */
    public float getSeasonProgress() {
        int day = currentTime.dayOfYear;
        int offset;
        int length;
        switch (currentTime.seasonId) {
            case SPRING -> {
                offset = day - 60;
                length = 92;
            }
            case SUMMER -> {
                offset = day - 152;
                length = 92;
            }
            case AUTUMN -> {
                offset = day - 244;
                length = 91;
            }
            case WINTER -> {
                // Winter spans the year end: December counts from day 335, and January and
                // February continue after December's 31 days. So 1 January gives offset 31, and 28
                // February (day 59) gives 89 of 90.
                offset = day >= 335 ? day - 335 : day + 30;
                length = 90;
            }
            default -> throw new IllegalStateException("Unhandled season " + currentTime.seasonId);
        }
        return (offset + getDayProgress()) / length;
    }

    public float getCurrentTemperature() {
        return currentTime.temperature;
    }

    public Weekday getCurrentWeekday() {
        return currentTime.weekday;
    }

    /**
     * The calendar has no leap years, so these year-taking helpers return the fixed values
     * whatever the year is.
     */
    @Deprecated(forRemoval = false)
    public static boolean isLeapYear(int year) {
        return false;
    }

    public static int getDaysInYear(int year) {
        return DAYS_PER_YEAR;
    }

    public static int countLeapYearsBefore(int year) {
        return 0;
    }

    public static int getDaysInMonth(Month month, int year) {
        return Objects.requireNonNull(month, "month").days;
    }

    /**
     * Returns the difference in whole calendar days counted from 1 January of START_YEAR, ignoring
     * dayTime. The result is negative when from lies after the current date, and a null from
     * throws NullPointerException.
     */
    public long getTotalDaysElapsed(GameTime from) {
        long daysFrom = calculateTotalDays(from.year, from.month, from.day);
        long daysCurrent = calculateTotalDays(currentTime.year, currentTime.month, currentTime.day);
        return daysCurrent - daysFrom;
    }

    /**
     * Gives the same count as calculateAbsoluteDay, but built from month and day; 1 January of
     * START_YEAR is 0.
     */
    private long calculateTotalDays(int year, Month month, int day) {
        long totalDays = (year - (long) START_YEAR) * DAYS_PER_YEAR;

        for (Month m : Month.values()) {
            if (m.number < month.number) {
                totalDays += m.days;
            }
        }

        totalDays += day - 1;
        return totalDays;
    }

    private static long calculateAbsoluteDay(int year, int dayOfYear) {
        return (year - (long) START_YEAR) * DAYS_PER_YEAR + dayOfYear - 1;
    }

    private static int saturatedInt(long value) {
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) value;
    }

    /**
     * Returns the ticks elapsed since previousTick. On the first call (previousTick is
     * UNSET_GAME_TICK) it returns firstDelta floored at 0. A clock that stands still or runs
     * backwards yields 0; otherwise, e.g., 100 to 130 gives 30.
     */
    public static long actualTickDelta(long previousTick, long currentTick, long firstDelta) {
        if (previousTick == UNSET_GAME_TICK) {
            return Math.max(0L, firstDelta);
        }
        if (currentTick <= previousTick) {
            return 0L;
        }
        return currentTick - previousTick;
    }

    // ===== EVENT CHECKS =====

    public boolean isMonthChanged(GameTime lastTime) {
        // A null lastTime counts as no change.
        if (lastTime == null)
            return false;
        // Also true when only the year differs, e.g. March 2026 to March 2027. lastTime has to be
        // a separate GameTime; passing the object from getCurrentTime compares it with itself.
        return !lastTime.month.equals(currentTime.month) || lastTime.year != currentTime.year;
    }

    public boolean isYearChanged(GameTime lastTime) {
        if (lastTime == null)
            return false;
        return lastTime.year != currentTime.year;
    }

    // ===== HELPER METHODS =====

    public static String formatDate(GameTime time) {
        if (time == null)
            return "Unbekannt";
        return time.toShortString();
    }

    public static String formatDateTime(GameTime time) {
        if (time == null)
            return "Unbekannt";
        return time.toFormattedString();
    }

    /**
     * Berechnet wie viele Sekunden bis zum nächsten Event
     */
    public long getSecondsUntilEvent(EventType eventType) {
        // Each result counts from now to the end of the current day plus any later whole days, at
        // 20 ticks per second. A null eventType makes the switch throw NullPointerException.
        return switch (eventType) {
            case DAILY -> {
                long ticksUntilDayEnd = TICKS_PER_DAY - currentTime.dayTime;
                // For example, dayTime 12000 leaves 12000 ticks, which is 600 seconds.
                yield ticksUntilDayEnd / 20; // Ticks to seconds
            }
            case MONTHLY -> {
                long ticksUntilDayEnd = TICKS_PER_DAY - currentTime.dayTime;
                int daysInMonth = getDaysInMonth(currentTime.month, currentTime.year);
                // Adds the whole days after today: on day 30 of a 31-day month at tick 0, 24000 +
                // 1 * 24000 = 48000 ticks, which is 2400 seconds.
                long daysUntilMonthEnd = (daysInMonth - currentTime.day) * TICKS_PER_DAY;
                yield (ticksUntilDayEnd + daysUntilMonthEnd) / 20;
            }
            case YEARLY -> {
                long ticksUntilDayEnd = TICKS_PER_DAY - currentTime.dayTime;
                int daysInMonth = getDaysInMonth(currentTime.month, currentTime.year);
                long daysInCurrentMonth = (daysInMonth - currentTime.day) * TICKS_PER_DAY;
                long daysRemaining = 0;
                // Adds every later month in full, so on 31 December only the rest of today
                // remains.
                for (Month m : Month.values()) {
                    if (m.number > currentTime.month.number) {
                        daysRemaining += getDaysInMonth(m, currentTime.year) * TICKS_PER_DAY;
                    }
                }
                yield (ticksUntilDayEnd + daysInCurrentMonth + daysRemaining) / 20;
            }
        };
    }

    public enum EventType {
        DAILY, MONTHLY, YEARLY
    }

    // ===== CALENDAR CLASS =====

    public static class Calendar {
        public int year;
        public Month month;
        public int selectedDay;

        public Calendar(int year, Month month) {
            this.year = year;
            this.month = month;
            this.selectedDay = 1;
        }

        public int getDaysInCurrentMonth() {
            return getDaysInMonth(month, year);
        }

        /**
         * Returns 1..n for the month, e.g. 28 entries for February.
         */
        public int[] getDaysOfMonth() {
            int daysCount = getDaysInCurrentMonth();
            int[] days = new int[daysCount];
            for (int i = 0; i < daysCount; i++) {
                days[i] = i + 1;
            }
            return days;
        }

        public Weekday getFirstDayOfMonth() {
            // Berechne welcher Wochentag der 1. des Monats ist
            int dayOfYear = 1;
            // Starting from 1 and adding the earlier months gives the day of year of the 1st, e.g.
            // 32 for February.
            for (Month m : Month.values()) {
                if (m.number < month.number) {
                    dayOfYear += getDaysInMonth(m, year);
                }
            }
            return Weekday.fromDayOfYear(dayOfYear, year);
        }

        /**
         * December rolls over to January of the next year, and other months step by ordinal, which
         * relies on declaration order. selectedDay resets to 1 so it cannot exceed the new month's
         * length.
         */
        public void nextMonth() {
            if (month == Month.DECEMBER) {
                month = Month.JANUARY;
                year++;
            } else {
                month = Month.values()[month.ordinal() + 1];
            }
            selectedDay = 1;
        }

        /**
         * Mirror of nextMonth: January goes back to December of the previous year.
         */
        public void previousMonth() {
            if (month == Month.JANUARY) {
                month = Month.DECEMBER;
                year--;
            } else {
                month = Month.values()[month.ordinal() - 1];
            }
            selectedDay = 1;
        }

        public String getDisplayString() {
            return month.germanName + " " + year;
        }
    }
}
