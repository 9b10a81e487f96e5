package com.fenravan.iv.logic;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-sicheres Reservierungssystem für Citizens.
 * Verwendet ConcurrentHashMap für gleichzeitige Zugriffe.
 *
 * <p>Eine Reservierung ist für 5 Minuten gültig, danach gilt sie als abgelaufen und wird entfernt.</p>
 */
public class CitizenReservationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenReservationManager.class);
    /**
     * Keyed by citizen UUID, so each citizen holds at most one reservation; the map is static and
     * shared across all callers until reset clears it.
     */
    private static final ConcurrentHashMap<UUID, ReservationData> reservations = new ConcurrentHashMap<>();
    /** Timeout für Reservierungen in Millisekunden (5 Minuten) */
    private static final long RESERVATION_TIMEOUT_MS = 5 * 60 * 1000L;

    /**
     * Datenklasse für Reservierungsinformationen.
     */
    public static class ReservationData {
        public final BlockPos workplace;
        public final String jobType;
        public final long startTimeMillis;

        public ReservationData(BlockPos workplace, String jobType, long startTimeMillis) {
            this.workplace = workplace;
            this.jobType = jobType;
            this.startTimeMillis = startTimeMillis;
        }

        public BlockPos getWorkplace() {
            return workplace;
        }

        public String getJobType() {
            return jobType;
        }

        public long getStartTimeMillis() {
            return startTimeMillis;
        }
    }

    /**
     * Versucht einen Citizen für einen Arbeitsplatz zu reservieren.
     *
     * @param citizenId   Die UUID des Citizens
     * @param workplace   Die Position des Arbeitsplatzes
     * @param jobType     Der Jobtyp
     * @return true wenn Reservierung erfolgreich, false wenn bereits reserviert
     */
    public static boolean reserve(UUID citizenId, BlockPos workplace, String jobType) {
        if (citizenId == null || workplace == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // The position is stored as an immutable copy, and a null job type becomes an empty
        // string, so stored data never holds null fields.
        ReservationData replacement = new ReservationData(workplace.immutable(), jobType == null ? "" : jobType, now);

        // Loops because another thread may remove or replace the expired entry between the checks;
        // each retry re-reads the current value.
        while (true) {
            ReservationData existing = reservations.putIfAbsent(citizenId, replacement);
            if (existing == null) {
                LOGGER.info("Citizen {} reserviert für {} an {}", citizenId, jobType, workplace);
                return true;
            }

            // A live reservation held by anyone blocks a new one, even for the same workplace;
            // callers must release or wait for expiry.
            if (!isExpired(existing, now)) {
                LOGGER.debug("Citizen {} ist bereits reserviert", citizenId);
                return false;
            }

            // Conditional replace succeeds only if the expired entry is still the one observed, so
            // two threads cannot both take over the same stale reservation.
            if (reservations.replace(citizenId, existing, replacement)) {
                LOGGER.info("Abgelaufene Reservierung für Citizen {} atomar ersetzt", citizenId);
                return true;
            }
        }
    }

    /**
     * Gibt eine Reservierung frei.
     *
     * @param citizenId Die UUID des Citizens
     */
    public static void release(UUID citizenId) {
        if (citizenId == null) {
            return;
        }

        ReservationData removed = reservations.remove(citizenId);
        if (removed != null) {
            LOGGER.info("Reservierung für Citizen {} freigegeben", citizenId);
        }
    }

    /**
     * Prüft ob ein Citizen reserviert ist und die Reservierung noch gültig ist.
     *
     * @param citizenId Die UUID des Citizens
     * @return true wenn reserviert
     */
    public static boolean isReserved(UUID citizenId) {
        if (citizenId == null) {
            return false;
        }

        ReservationData data = reservations.get(citizenId);
        if (data == null) {
            return false;
        }

        // Prüfe ob die Reservierung noch gültig ist
        long now = System.currentTimeMillis();
        if (!isExpired(data, now)) {
            return true;
        }

        // Reservierung ist abgelaufen - atomar entfernen, falls keine Erneuerung gerade stattgefunden hat.
        reservations.remove(citizenId, data);
        return false;
    }

    /**
     * Prüft ob ein Citizen reserviert ist und liefert die Daten.
     *
     * @param citizenId Die UUID des Citizens
     * @return ReservationData oder null wenn nicht reserviert
     */
    public static ReservationData getReservation(UUID citizenId) {
        if (citizenId == null) {
            return null;
        }

        ReservationData data = reservations.get(citizenId);
        if (data == null) {
            return null;
        }

        // Prüfe ob die Reservierung noch gültig ist
        long now = System.currentTimeMillis();
        if (!isExpired(data, now)) {
            return data;
        }

        // Reservierung ist abgelaufen - atomar entfernen, falls keine Erneuerung gerade stattgefunden hat.
        reservations.remove(citizenId, data);
        return null;
    }

    /**
     * Prüft ob ein Citizen für einen bestimmten Arbeitsplatz reserviert ist.
     *
     * @param citizenId  Die UUID des Citizens
     * @param workplace  Die Position des Arbeitsplatzes
     * @return true wenn für diesen Arbeitsplatz reserviert
     */
    public static boolean isReservedFor(UUID citizenId, BlockPos workplace) {
        ReservationData data = getReservation(citizenId);
        if (data == null) {
            return false;
        }
        // Compares by BlockPos equality; a null workplace yields false because the stored position
        // is never null.
        return data.workplace.equals(workplace);
    }

    /**
     * Bereinigt abgelaufene Reservierungen.
     * Kann periodisch aufgerufen werden.
     *
     * @param currentTimeMillis wird ignoriert; es gilt immer System.currentTimeMillis()
     */
    public static void cleanupExpiredReservations(long currentTimeMillis) {
        long now = System.currentTimeMillis();

        reservations.forEach((citizenId, data) -> {
            // The two-argument remove skips entries that were renewed or replaced after forEach
            // saw them.
            if (isExpired(data, now) && reservations.remove(citizenId, data)) {
                LOGGER.warn("Reservierung für Citizen {} abgelaufen ({}+ ms)", citizenId, RESERVATION_TIMEOUT_MS);
            }
        });
    }

    /**
     * Aktualisiert die Startzeit einer bestehenden Reservierung.
     * Erneuert die Reservierung um weitere 5 Minuten; abgelaufene Reservierungen werden entfernt.
     *
     * @param citizenId        Die UUID des Citizens
     * @param currentTimeMillis wird ignoriert; es gilt immer System.currentTimeMillis()
     */
    public static void updateReservationTime(UUID citizenId, long currentTimeMillis) {
        if (citizenId == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Runs atomically per key: an expired entry is removed (returning null drops it) and a
        // live one gets a fresh start time, extending it by another 300000 ms from now.
        reservations.computeIfPresent(citizenId, (id, data) -> isExpired(data, now)
                ? null
                : new ReservationData(data.workplace, data.jobType, now));
    }

    /**
     * Bereinigt abgelaufene Reservierungen und zählt die verbleibenden.
     *
     * @return Anzahl der aktiven Reservierungen
     */
    public static int getActiveReservationCount() {
        // Cleanup runs first so the count excludes expired entries; concurrent reserves may still
        // change the size right after.
        cleanupExpiredReservations(0);
        return reservations.size();
    }

    private static boolean isExpired(ReservationData data, long nowMillis) {
        // A null entry counts as expired so callers can treat missing and stale data alike.
        return data == null || nowMillis - data.startTimeMillis > RESERVATION_TIMEOUT_MS;
    }

    /**
     * Setzt alle Reservierungen zurück.
     */
    public static void reset() {
        reservations.clear();
        LOGGER.info("CitizenReservationManager zurückgesetzt");
    }
}
