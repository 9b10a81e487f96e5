package com.fenravan.iv.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reserviert Stühle/Sitze für Worker.
 */
public class ChairReservationManager {
    /**
     * Three maps share one worker key; release and validateReservations must update all of them
     * together.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ChairReservationManager.class);
    private static final Map<Long, UUID> chairToUser = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> userToChair = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> reservationTime = new ConcurrentHashMap<>();

    /** Maximale Reservierungszeit: 5 Minuten (in Millisekunden) */
    private static final long MAX_RESERVATION_TIME_MS = 300000;

    /**
     * Reserviert einen Stuhl für einen Worker. Hat der Worker bereits einen Stuhl, wird dieser zurückgegeben.
     *
     * @param chair Die Position des gewünschten Stuhls
     * @param worker Der Worker
     * @return BlockPos des reservierten Stuhls, null wenn bereits vergeben
     */
    public static BlockPos reserve(BlockPos chair, UUID worker) {
        if (chair == null || worker == null) return null;

        /* Prüfe ob dieser Worker bereits einen Stuhl hat. */
        Long mine = userToChair.get(worker);
        // A worker already holding a chair gets that chair back, even if a different one was asked
        // for.
        if (mine != null) return BlockPos.of(mine);

        long k = chair.asLong();
        // putIfAbsent decides ownership atomically; only the winner writes the reverse map and
        // timestamp.
        UUID exists = chairToUser.putIfAbsent(k, worker);
        if (exists == null) {
            userToChair.put(worker, k);
            reservationTime.put(worker, System.currentTimeMillis());
            return chair;
        }
        return null; // Stuhl bereits vergeben
    }

    /**
     * Gibt eine Stuhl-Reservierung frei.
     */
    public static void release(UUID worker) {
        if (worker == null) return;
        Long key = userToChair.remove(worker);
        if (key != null) chairToUser.remove(key);
        reservationTime.remove(worker);
    }

    /**
     * Prüft ob ein Stuhl reserviert ist.
     */
    public static boolean isReserved(BlockPos chair) {
        if (chair == null) return false;
        return chairToUser.containsKey(chair.asLong());
    }

    /**
     * Gibt den reservierten Stuhl eines Workers zurück, null wenn keine Reservierung vorhanden.
     */
    public static BlockPos get(UUID worker) {
        if (worker == null) return null;
        Long key = userToChair.get(worker);
        return key == null ? null : BlockPos.of(key);
    }

    /**
     * Löscht alle Reservierungen.
     */
    public static void clearAll() {
        chairToUser.clear();
        userToChair.clear();
        reservationTime.clear();
    }

    /**
     * Prüft alle Reservierungen und gibt abgelaufene Einträge frei.
     * Sollte regelmäßig aufgerufen werden.
     */
    public static void cleanupExpiredReservations() {
        long currentTime = System.currentTimeMillis();
        List<UUID> toRemove = new ArrayList<>();

        for (Map.Entry<UUID, Long> entry : reservationTime.entrySet()) {
            // Reservations older than 300000 ms (5 minutes) are collected first and released
            // afterwards, so the map is not changed while being iterated.
            if (currentTime - entry.getValue() > MAX_RESERVATION_TIME_MS) {
                toRemove.add(entry.getKey());
            }
        }

        for (UUID worker : toRemove) {
            LOGGER.warn("[CHAIR] Releasing expired reservation for user {}", worker);
            release(worker);
        }
    }

    /**
     * Prüft ob alle reservierten Stühle noch existieren.
     * Wenn ein Stuhl zerstört wurde, Reservierung freigeben.
     */
    public static void validateReservations(Level level) {
        if (level == null) return;

        List<Long> invalidChairs = new ArrayList<>();

        for (Map.Entry<Long, UUID> entry : chairToUser.entrySet()) {
            BlockPos blockPos = BlockPos.of(entry.getKey());

            // Prüfe ob Block noch existiert (sollte kein AIR sein)
            if (level.isLoaded(blockPos) && level.getBlockState(blockPos).isAir()) {
                invalidChairs.add(entry.getKey());
            }
        }

        for (Long chairKey : invalidChairs) {
            // Removing by chair key first yields the owning worker, whose reverse and timestamp
            // entries are then dropped.
            UUID worker = chairToUser.remove(chairKey);
            if (worker != null) {
                userToChair.remove(worker);
                reservationTime.remove(worker);
                LOGGER.warn("[CHAIR] Released reservation for destroyed chair at {}", BlockPos.of(chairKey));
            }
        }
    }

    /**
     * Gibt die Anzahl aktiver Reservierungen zurück.
     */
    public static int getReservationCount() {
        return chairToUser.size();
    }
}
