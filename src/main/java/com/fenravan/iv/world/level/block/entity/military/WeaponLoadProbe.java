/*
 * Collects elapsed nanoseconds and call counts per named section in one shared map, and logs a
 * breakdown sorted by time once five seconds of wall-clock time have passed. Callers pair start
 * with end for timed work, or call tally to only count. Every record happens under the class lock
 * and checks the window itself, so a report is only written during a recording call.
 */
package com.fenravan.iv.world.level.block.entity.military;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performance-Diagnose: misst echte Wall-Clock-Zeit je Abschnitt
 * und zählt die Häufigkeit einzelner Operationen.
 * Nutzung an den Call-Sites:
 * <pre>
 *   long t = WeaponLoadProbe.start();
 *   ... arbeit ...
 *   WeaponLoadProbe.end("updateTarget", t);   // oder: WeaponLoadProbe.tally("deployTurret");
 * </pre>
 * Alle 5 Sekunden wandert eine Aufschlüsselung ins Log.
 */
public final class WeaponLoadProbe {
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-WeaponLoad");
    private static final long WINDOW_MILLIS = 5000L;
    private static final long QUIET_NANOS = 1_000_000L;   // unter 1 ms/Fenster: ruhig bleiben
    /**
     * The per-tick figures always divide by this fixed count, even when the window ran longer than
     * five seconds.
     */
    private static final double TICKS_PER_WINDOW = 100.0; // 20 tps * 5 s

    private WeaponLoadProbe() {
    }

    // section -> [nanos, calls] — zugriff nur unter synchronized
    private static final Map<String, long[]> SECTIONS = new HashMap<>();
    private static long windowStarted = System.currentTimeMillis();

    public static long start() {
        return System.nanoTime();
    }

    /** hält eine gemessene Ausführung fest. */
    public static void end(String section, long startedAt) {
        // The start value must come from start, because nanoTime values can only be compared with
        // each other.
        record(section, System.nanoTime() - startedAt);
    }

    /** hält eine Operation ohne isolierte Messung fest (Zähl-Hotspots). */
    public static void tally(String section) {
        // A count with zero nanoseconds adds nothing to the window total, so a window holding only
        // tallies stays under QUIET_NANOS and is dropped without logging.
        record(section, 0L);
    }

    private static synchronized void record(String section, long nanos) {
        long[] slot = SECTIONS.computeIfAbsent(section, key -> new long[2]);
        slot[0] += nanos;
        slot[1] += 1;
        maybeReport();
    }

    private static void maybeReport() {
        long now = System.currentTimeMillis();
        long elapsed = now - windowStarted;
        if (elapsed < WINDOW_MILLIS) {
            return;
        }
        // The window restarts here even when nothing is logged, so the next window is measured
        // from this call.
        windowStarted = now;
        if (SECTIONS.isEmpty()) {
            return;
        }
        long total = 0;
        for (long[] slot : SECTIONS.values()) {
            total += slot[0];
        }
        if (total < QUIET_NANOS) {
            SECTIONS.clear();
            return;
        }
        List<Map.Entry<String, long[]>> rows = new ArrayList<>(SECTIONS.entrySet());
        // Rows are sorted by descending nanoseconds, so tally-only rows with zero time come last.
        rows.sort(Comparator.<Map.Entry<String, long[]>>comparingLong(entry -> entry.getValue()[0]).reversed());
        StringBuilder line = new StringBuilder(256);
        // Example: a total of 25,000,000 ns gives "25.00ms total, 0.250ms/tick".
        line.append("last ").append(elapsed).append("ms: ")
                .append(String.format(Locale.ROOT, "%.2f", total / 1e6)).append("ms total, ")
                .append(String.format(Locale.ROOT, "%.3f", total / 1e6 / TICKS_PER_WINDOW)).append("ms/tick");
        for (Map.Entry<String, long[]> row : rows) {
            long nanos = row.getValue()[0];
            long calls = row.getValue()[1];
            line.append(" | ").append(row.getKey()).append(' ')
                    .append(String.format(Locale.ROOT, "%.2f", nanos / 1e6)).append("ms x")
                    .append(calls).append(" (")
                    .append(String.format(Locale.ROOT, "%.1f", calls / TICKS_PER_WINDOW)).append("/tick)");
        }
        LOGGER.info(line.toString());
        SECTIONS.clear();
    }
}
