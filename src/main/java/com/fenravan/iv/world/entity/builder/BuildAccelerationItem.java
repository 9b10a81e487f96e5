/*
 * Tracks timed build-speed multipliers per building id in one static map shared by all callers.
 * Entries are created or stacked by applyAcceleration, counted down by tickAccelerations, and read
 * through the getter methods. An entry's remaining time only shrinks when tickAccelerations is
 * called with elapsed milliseconds. Expired entries are removed either by tickAccelerations or
 * lazily when getAccelerationMultiplier reads them.
 */
package com.fenravan.iv.world.entity.builder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BuildAccelerationItem
 * Item/Spell das Bauprozess beschleunigt für 5 Minuten
 *
 * Effekt: +50% Build-Geschwindigkeit für 5 Minuten (300 Sekunden)
 */
public class BuildAccelerationItem {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildAccelerationItem.class);

    // Aktive Beschleunigungen: buildingId → AccelerationData
    private static final Map<String, AccelerationData> activeAccelerations = new HashMap<>();

    /**
     * 5 * 60 * 1000 = 300000 ms. This is also the fixed base that getProgress divides by.
     */
    private static final long ACCELERATION_DURATION = 5 * 60 * 1000; // 5 Minuten in ms
    private static final float DEFAULT_MULTIPLIER = 1.5f; // +50%

    /**
     * Wendet Beschleunigung auf ein Gebäude an
     */
    public static void applyAcceleration(String buildingId, float multiplier, long durationMs) {
        // A new id gets a fresh entry. An existing one is stacked: multipliers multiply and the
        // longer remaining time wins.
        AccelerationData data = activeAccelerations.get(buildingId);
        if (data == null) {
            data = new AccelerationData(buildingId, multiplier, durationMs);
            activeAccelerations.put(buildingId, data);
            LOGGER.info("Applied acceleration to {}: {}x for {}ms", buildingId, multiplier, durationMs);
        } else {
            // Stacking: Multiplikatoren multiplizieren, längere Restzeit behalten
            data.multiplier *= multiplier;
            // Example: two default items give 1.5 × 1.5 = 2.25x. If 100000 ms remain and the new
            // item brings 300000, the remaining time becomes 300000.
            data.remainingTime = Math.max(data.remainingTime, durationMs);
            LOGGER.info("Stacked acceleration on {}: now {}x", buildingId, data.multiplier);
        }
    }

    /**
     * Wendet Beschleunigung mit Standard-Multiplier an
     */
    public static void applySpeedupItem(String buildingId) {
        applyAcceleration(buildingId, DEFAULT_MULTIPLIER, ACCELERATION_DURATION);
    }

    /**
     * Gibt aktuelle Beschleunigung zurück
     */
    public static float getAccelerationMultiplier(String buildingId) {
        AccelerationData data = activeAccelerations.get(buildingId);
        if (data == null) {
            return 1.0f; // Keine Beschleunigung
        }

        // Expired entries still present are dropped here, so callers get the neutral 1.0 instead
        // of a stale multiplier.
        if (data.isExpired()) {
            activeAccelerations.remove(buildingId);
            return 1.0f;
        }

        return data.multiplier;
    }

    /**
     * Tickt die Beschleunigungen um die vergangene Zeit in ms
     */
    public static void tickAccelerations(long deltaMs) {
        Iterator<Map.Entry<String, AccelerationData>> iterator = activeAccelerations.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, AccelerationData> entry = iterator.next();
            AccelerationData data = entry.getValue();

            // Time counts down only through this call; a remaining time of 0 or less removes the
            // entry through the iterator.
            data.remainingTime -= deltaMs;

            if (data.isExpired()) {
                iterator.remove();
                LOGGER.debug("Acceleration expired for {}", entry.getKey());
            }
        }
    }

    /**
     * Gibt aktive Beschleunigung für ein Gebäude zurück
     */
    public static AccelerationData getAcceleration(String buildingId) {
        return activeAccelerations.get(buildingId);
    }

    /**
     * Gibt verbleibende Zeit zurück
     */
    public static long getRemainingTime(String buildingId) {
        AccelerationData data = activeAccelerations.get(buildingId);
        // An id without an entry reports 0 ms.
        return data != null ? data.remainingTime : 0;
    }

    /**
     * Entfernt Beschleunigung manuell
     */
    public static void clearAcceleration(String buildingId) {
        activeAccelerations.remove(buildingId);
    }

    /**
     * Gibt formatierte Zusammenfassung zurück
     */
    public static String getAccelerationSummary(String buildingId) {
        AccelerationData data = activeAccelerations.get(buildingId);

        if (data == null || data.isExpired()) {
            return "§7Keine Beschleunigung";
        }

        // Integer division truncates to whole seconds. 125400 ms becomes 125 s and prints as
        // "2:05".
        long seconds = data.remainingTime / 1000;

        return String.format(
            "§a⚡ Beschleunigung: %.1fx | Verbleibend: %d:%02d",
            data.multiplier,
            seconds / 60,
            seconds % 60
        );
    }

    /**
     * Data für eine aktive Beschleunigung
     */
    public static class AccelerationData {
        public final String buildingId;
        public float multiplier;
        public long remainingTime; // in ms
        public long appliedTime; // Zeitpunkt der Anwendung

        public AccelerationData(String buildingId, float multiplier, long durationMs) {
            this.buildingId = buildingId;
            this.multiplier = multiplier;
            this.remainingTime = durationMs;
            this.appliedTime = System.currentTimeMillis();
        }

        public boolean isExpired() {
            return remainingTime <= 0;
        }

        public float getProgress() {
            // Progress is measured against the fixed 300000 ms. With 75000 ms left it is 1 − 0.25
            // = 0.75.
            long duration = ACCELERATION_DURATION;
            return 1.0f - (float) remainingTime / duration;
        }
    }
}
