package com.fenravan.iv.server;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verhindert dass zwei Workers gleichzeitig durch die selbe Tür müssen.
 * Worker muss anfragen ob Tür frei, wartet ggf. in Queue.
 */
public class DoorQueueManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DoorQueueManager.class);

    /* DoorPos -> Worker UUID (wer gerade durch läuft) */
    private static final Map<Long, UUID> doorInUse = new ConcurrentHashMap<>();

    /* DoorPos -> Lock-Zeit (um hängende Locks zu erkennen) */
    private static final Map<Long, Long> doorLockTime = new ConcurrentHashMap<>();

    /* Wartende Worker pro Tür */
    private static final Map<Long, Queue<UUID>> doorQueues = new ConcurrentHashMap<>();

    /* Worker UUID -> Tür wo sie warten */
    private static final Map<UUID, Long> workerWaitingFor = new ConcurrentHashMap<>();

    /** Maximale Lock-Zeit: 3 Sekunden. Danach wird Lock zur Fallback-Sicherheit freigegeben. */
    private static final long LOCK_TIMEOUT_MS = 3000;

    /**
     * Fragt ob Tür gerade frei ist. Wenn nicht frei, wird Worker zur Queue hinzugefügt.
     * Returns true wenn Tür für Worker frei ist, false wenn gewartet werden muss.
     */
    public static boolean requestPass(BlockPos door, UUID worker) {
        // Null arguments let the caller pass rather than block it.
        if (door == null || worker == null) return true; // Fail-open

        long k = door.asLong();
        long now = System.currentTimeMillis();

        /* Prüfe ob Lock abgelaufen ist (hängendes Lock) */
        Long lockTime = doorLockTime.get(k);
        // A lock held longer than 3000 ms is dropped before the claim below, so a stalled holder
        // cannot block a door forever; its queue is left as is.
        if (lockTime != null && (now - lockTime) > LOCK_TIMEOUT_MS) {
            // Lock ist veraltet, freigeben
            UUID stuckUser = doorInUse.remove(k);
            doorLockTime.remove(k);
            if (stuckUser != null) {
                workerWaitingFor.remove(stuckUser);
                LOGGER.debug("[DOOR-QUEUE] Lock on door {} expired (held by {}), releasing", door, stuckUser);
            }
        }

        // Atomic claim: only one worker can win a free door.
        UUID current = doorInUse.putIfAbsent(k, worker);
        if (current == null) {
            // Tür ist frei, Worker bekommt sie
            doorLockTime.put(k, now);
            workerWaitingFor.remove(worker);
            return true;
        }

        if (current.equals(worker)) {
            // Worker ist bereits der Besitzer
            return true;
        }

        // Tür ist besetzt, fügt in Queue ein
        if (!workerWaitingFor.containsKey(worker)) {
            doorQueues.computeIfAbsent(k, key -> new LinkedList<>()).add(worker);
            workerWaitingFor.put(worker, k);
            LOGGER.debug("[DOOR-QUEUE] Worker {} waiting for door {} (held by {})",
                worker.toString().substring(0, 8), door, current.toString().substring(0, 8));
        }
        return false;
    }

    /**
     * Worker hat Tür passiert. Gibt Lock frei und ruft nächsten Worker auf.
     */
    public static void releasePass(BlockPos door, UUID worker) {
        if (door == null || worker == null) return;

        long k = door.asLong();
        UUID current = doorInUse.get(k);

        // Only the current holder can release; a call from anyone else only clears its waiting
        // entry.
        if (current != null && current.equals(worker)) {
            // Freigeben
            doorInUse.remove(k);
            doorLockTime.remove(k);

            // Nächsten Worker aufrufen?
            Queue<UUID> queue = doorQueues.get(k);
            if (queue != null && !queue.isEmpty()) {
                UUID nextWorker = queue.poll();
                if (nextWorker != null) {
                    // The door is handed straight to the head of the queue, so a later requestPass
                    // by another worker sees it taken.
                    doorInUse.put(k, nextWorker);
                    doorLockTime.put(k, System.currentTimeMillis());
                    workerWaitingFor.remove(nextWorker);
                    LOGGER.debug("[DOOR-QUEUE] Door {} granted to next worker {}", door, nextWorker.toString().substring(0, 8));
                }
            }
        }

        // Entferne Worker aus Waiting-Liste
        workerWaitingFor.remove(worker);
    }

    /**
     * Worker hat Job beendet/gestorben. Entfernt alle Locks von diesem Worker.
     */
    public static void releaseAll(UUID worker) {
        if (worker == null) return;

        // Entferne Worker aus Waiting-Liste
        Long waitingDoor = workerWaitingFor.remove(worker);
        if (waitingDoor != null) {
            Queue<UUID> queue = doorQueues.get(waitingDoor);
            if (queue != null) queue.remove(worker);
        }

        // Gebe alle Locks frei, die dieser Worker hält
        doorInUse.entrySet().removeIf(entry -> {
            if (entry.getValue().equals(worker)) {
                doorLockTime.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * Prüft ob Tür gerade besetzt ist (für Status-Checks).
     */
    public static boolean isLocked(BlockPos door) {
        if (door == null) return false;
        long k = door.asLong();
        Long lockTime = doorLockTime.get(k);

        // Lock ist abgelaufen?
        if (lockTime != null && (System.currentTimeMillis() - lockTime) > LOCK_TIMEOUT_MS) {
            return false;
        }

        return doorInUse.containsKey(k);
    }

    /**
     * Position des Workers in der Warteschlange der Tür (1-basiert), 0 wenn Besitzer oder nicht wartend.
     */
    public static int getQueuePosition(BlockPos door, UUID worker) {
        if (door == null || worker == null) return 0;
        long k = door.asLong();

        UUID current = doorInUse.get(k);
        if (current != null && current.equals(worker)) return 0; // Ist der Besitzer

        Queue<UUID> queue = doorQueues.get(k);
        if (queue == null) return 0;

        // Positions are 1-based in queue order; 0 means holder, not queued, or no queue.
        int pos = 1;
        for (UUID waiting : queue) {
            if (waiting.equals(worker)) return pos;
            pos++;
        }
        return 0; // Nicht in Queue
    }

    /**
     * Löscht alle Door-Locks.
     */
    public static void clearAll() {
        doorInUse.clear();
        doorLockTime.clear();
        doorQueues.clear();
        workerWaitingFor.clear();
    }
}
