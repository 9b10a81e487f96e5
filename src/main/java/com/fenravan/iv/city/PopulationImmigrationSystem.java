/*
 * Tracks migration per city in a static map keyed by city UUID, adds immigrant citizens to
 * CityPopulationSystem on a schedule, and tallies emigrants. initializeCityMigration must run
 * first for a city, because both process methods return at once when that city has no
 * MigrationData. Each process call advances its own counter and only acts when the counter reaches
 * the interval. It then reads population stats and a reputation factor from
 * getAverageCityReputation. getMigrationSummary and the rate getters in MigrationData report from
 * the stored totals.
 */
package com.fenravan.iv.city;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopulationImmigrationSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(PopulationImmigrationSystem.class);

    // ===== Konstanten =====
    private static final int IMMIGRATION_TICK_INTERVAL = 1200; // Alle ~1 Minute
    private static final int EMIGRATION_TICK_INTERVAL = 1200; // Alle ~1 Minute

    // City Migration Tracking
    private static final Map<UUID, MigrationData> migrationData = new ConcurrentHashMap<>();

    /**
     * Initialisiert Migrationsdaten für eine Stadt
     */
    public static void initializeCityMigration(UUID cityId) {
        // put replaces any existing entry, so re-initializing a city resets its totals, tick
        // counters and tracking start time.
        migrationData.put(cityId, new MigrationData(cityId));
        LOGGER.info("Initialized migration tracking for city {}", cityId);
    }

    // ===== Immigration =====

    /**
     * Verarbeitet Immigration basierend auf Stadt-Attraktivität
     *
     * @param cityId Die UUID der Stadt
     * @param ticksPerDay Ticks pro Spieltag
     */
    public static void processImmigration(
        UUID cityId,
        int ticksPerDay
    ) {
        MigrationData data = migrationData.get(cityId);
        if (data == null) return;

        data.immigrationTick++;

        // The counter goes back to 0 when it reaches 1200, so a batch runs on every 1200th call
        // for this city.
        if (data.immigrationTick >= IMMIGRATION_TICK_INTERVAL) {
            data.immigrationTick = 0;

            // Hole Population Stats
            CityPopulationSystem populationSystem =
                CityPopulationSystem.getInstance();
            CityPopulationSystem.PopulationStats stats =
                populationSystem.getPopulationStats(cityId);

            if (stats == null) return;

            // Berechne Immigration
            // Mehr freie Kapazität + höhere Reputation = mehr Immigration
            float capacityFactor =
                1.0f -
                (float) stats.getTotalPopulation() / stats.cityCapacity;
            float reputationBonus = getAverageCityReputation(cityId);

            // Example: population 40 and capacity 100 give a capacityFactor of 0.6. With
            // reputation 0.8, 5 × 0.6 × 0.8 = 2.4, which truncates to 2 immigrants for this batch.
            // At or above capacity the factor is zero or negative, and the clamp below turns the
            // result into 0.
            int immigrantsPerDay = (int) (
                5 * capacityFactor * reputationBonus
            );
            immigrantsPerDay = Math.max(0, immigrantsPerDay);

            if (immigrantsPerDay > 0) {
                data.totalImmigrants += immigrantsPerDay;

                // Füge neue Bürger hinzu
                for (int i = 0; i < immigrantsPerDay; i++) {
                    // Each immigrant gets a random UUID generated here.
                    UUID virtualId = UUID.randomUUID();
                    populationSystem.addCitizen(
                        cityId,
                        virtualId,
                        "Immigrant"
                    );
                }

                LOGGER.debug(
                    "City {} immigration: {} new citizens",
                    cityId,
                    immigrantsPerDay
                );
            }
        }
    }

    // ===== Emigration =====

    /**
     * Verarbeitet Emigration basierend auf Reputation und Überfüllung
     */
    public static void processEmigration(UUID cityId) {
        MigrationData data = migrationData.get(cityId);
        if (data == null) return;

        data.emigrationTick++;

        if (data.emigrationTick >= EMIGRATION_TICK_INTERVAL) {
            data.emigrationTick = 0;

            // Hole Population Stats
            CityPopulationSystem populationSystem =
                CityPopulationSystem.getInstance();
            CityPopulationSystem.PopulationStats stats =
                populationSystem.getPopulationStats(cityId);

            if (stats == null) return;

            // Berechne Emigration
            // Niedrigere Reputation + Überfüllung = mehr Emigration
            float overcrowdingFactor = Math.max(
                0,
                (float) (stats.getTotalPopulation() - stats.cityCapacity) /
                stats.cityCapacity
            );
            float reputationPenalty = 1.0f - getAverageCityReputation(cityId);

            // Example: population 120 and capacity 100 give overcrowding 0.2 and a penalty of 0.2,
            // so 3 × 0.4 = 1.2 truncates to 1; the cap of population/10 is 12, so 1 emigrant is
            // counted. With a penalty of 0.2, overcrowding must exceed about 13% before anything
            // is counted: at 110 of 100, 3 × 0.3 = 0.9 truncates to 0.
            int emigrantsPerDay = (int) (3 *
            (overcrowdingFactor + reputationPenalty));
            emigrantsPerDay = Math.min(
                stats.getTotalPopulation() / 10,
                emigrantsPerDay
            );

            // Cities with 10 or fewer people never record emigration.
            if (emigrantsPerDay > 0 && stats.getTotalPopulation() > 10) {
                // Nur gezählt, Bürger werden hier nicht entfernt
                data.totalEmigrants += emigrantsPerDay;

                LOGGER.debug(
                    "City {} emigration: {} citizens left",
                    cityId,
                    emigrantsPerDay
                );
            }
        }
    }

    /**
     * Gibt Migrationsdaten für eine Stadt zurück
     */
    public static MigrationData getMigrationData(UUID cityId) {
        return migrationData.get(cityId);
    }

    /**
     * Generiert Migration Summary
     */
    public static String getMigrationSummary(UUID cityId) {
        MigrationData data = migrationData.get(cityId);
        if (data == null) {
            return "Keine Migrationsdaten";
        }

        int netMigration = data.totalImmigrants - data.totalEmigrants;
        // §a and §c are Minecraft formatting codes for green and red.
        String trend = netMigration > 0 ? "§a↑" : netMigration < 0 ? "§c↓" : "→";

        return String.format(
            "%s Migration: +%d / -%d (Netto: %d)",
            trend,
            data.totalImmigrants,
            data.totalEmigrants,
            netMigration
        );
    }

    // ===== Hilfsmethoden =====

    private static float getAverageCityReputation(UUID cityId) {
        try {
            CityRelationshipSystem relationshipSystem =
                CityRelationshipSystem.getInstance();
            // Every path in this method returns 0.8, so immigration uses a reputationBonus of 0.8
            // and emigration a penalty of 0.2.
            if (relationshipSystem == null) return 0.8f;

            // Vereinfachung: fester Durchschnittswert
            return 0.8f;
        } catch (Exception e) {
            LOGGER.debug(
                "Could not retrieve city reputation for {}",
                cityId,
                e
            );
            return 0.8f;
        }
    }

    // ===== Data Classes =====

    public static class MigrationData {

        public final UUID cityId;
        public int totalImmigrants = 0;
        public int totalEmigrants = 0;

        public int immigrationTick = 0;
        public int emigrationTick = 0;

        /**
         * This is wall-clock milliseconds, not game time.
         */
        public long trackingStartTime = System.currentTimeMillis();

        public MigrationData(UUID cityId) {
            this.cityId = cityId;
        }

        public int getNetMigration() {
            return totalImmigrants - totalEmigrants;
        }

        public float getImmigrationRate() {
            // Integer division by 86,400,000 ms (24 hours) keeps the rate at 0 until a full real
            // day has passed; for example, after 36 hours days is 1.
            long days =
                (System.currentTimeMillis() - trackingStartTime) / 86400000L;
            return days > 0 ? (float) totalImmigrants / days : 0f;
        }

        public float getEmigrationRate() {
            long days =
                (System.currentTimeMillis() - trackingStartTime) / 86400000L;
            return days > 0 ? (float) totalEmigrants / days : 0f;
        }
    }
}
