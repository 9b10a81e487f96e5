/*
 * Tracks one war per aggressor city in a static map and allows conquest only after enough raids
 * and troops. declareWar records the war once the relationship system accepts it, and
 * recordRaidSuccess counts raids against the recorded target. startConquest checks the thresholds,
 * and completeConquest removes the war and, on success, adjusts relationships. makePeace removes
 * tracked wars in either direction. The map is a plain HashMap with no locking, and the WarData
 * objects it returns are the live, mutable records.
 */
package com.fenravan.iv.war;

import com.google.gson.JsonObject;
import com.fenravan.iv.city.CityPopulationSystem;
import com.fenravan.iv.city.CityRelationshipSystem;
import com.fenravan.iv.globalmarket.v62.TownReputationMarketBridgeV62;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * City Wars - Krieg erklären, Bevölkerung erobern
 *
 * Features:
 * - War declaration system
 * - Population conquest (absorption)
 * - War state management
 */
public class CityWarsSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(CityWarsSystem.class);

    // Balancing: Min. raids for conquest, military strength requirement, and absorption rate.
    private static final int CONQUEST_RAID_THRESHOLD = 5;
    private static final int CONQUEST_MILITARY_REQUIREMENT = 20;
    private static final float POPULATION_ABSORPTION_RATE = 0.7f;

    // War state tracking
    private static final Map<UUID, WarData> activeWars = new HashMap<>();

    /**
     * Deklariere Krieg gegen eine andere Stadt
     * MarketDataExport: declareWar() triggert reputation decrease and negative market signal.
     */
    public static boolean declareWar(UUID aggressorId, UUID targetId, ServerLevel level) {
        CityRelationshipSystem relationshipSystem = CityRelationshipSystem.getInstance();

        // The status is read before declaring, so the market metadata records what the
        // relationship was before the war.
        CityRelationshipSystem.RelationshipStatus relationship = relationshipSystem.getStatus(aggressorId, targetId);

        // Tracking and the market event only happen when the relationship system accepts the
        // declaration; otherwise false is returned and nothing is recorded here.
        if (relationshipSystem.declareWar(aggressorId, targetId)) {
            // A war this city is already waging keeps its tracking and raid progress.
            activeWars.putIfAbsent(aggressorId, new WarData(aggressorId, targetId));

            LOGGER.info("War declared: {} vs {}", aggressorId, targetId);

            JsonObject metadata = new JsonObject();
            metadata.addProperty("previousStatus", relationship.name());
            metadata.addProperty("conquestRaidThreshold", CONQUEST_RAID_THRESHOLD);
            metadata.addProperty("conquestMilitaryRequirement", CONQUEST_MILITARY_REQUIREMENT);
            // Sent with no player, as a city-level event with the aggressor as subject.
            TownReputationMarketBridgeV62.submitCityEvent(level, (UUID) null, "WAR_DECLARED", aggressorId, targetId, -35.0D, 8.0D, "War declared between two cities", metadata);

            return true;
        }

        return false;
    }

    /**
     * Starte Eroberungsversuch (nur nach etlichen erfolgreichen Raids)
     */
    public static boolean startConquest(UUID aggressorId, UUID targetId, int aggressorSoldiers) {
        WarData war = activeWars.get(aggressorId);

        // Wars are keyed by aggressor only, so conquest of any city other than the recorded target
        // is refused.
        if (war == null || !war.targetId.equals(targetId)) {
            LOGGER.warn("No active war between {} and {}", aggressorId, targetId);
            return false;
        }

        // Prüfe Bedingungen
        if (aggressorSoldiers < CONQUEST_MILITARY_REQUIREMENT) {
            LOGGER.warn("Insufficient soldiers for conquest: {} < {}", aggressorSoldiers, CONQUEST_MILITARY_REQUIREMENT);
            return false;
        }

        if (war.successfulRaids < CONQUEST_RAID_THRESHOLD) {
            LOGGER.warn("Insufficient successful raids for conquest: {} < {}", war.successfulRaids, CONQUEST_RAID_THRESHOLD);
            return false;
        }

        // The checks run in order: war, then soldiers, then raids. For example, 25 soldiers with 4
        // raids fails on raids (4 < 5), while 20 soldiers with 5 raids passes, since both limits
        // are inclusive. Starting a conquest does not consume raids.
        war.conquestInProgress = true;
        war.conquestStartTime = System.currentTimeMillis();

        LOGGER.info("Conquest started by {} against {}", aggressorId, targetId);
        return true;
    }

    /**
     * Erobere Bevölkerung von Zielstadt (absorbieren)
     */
    public static int capturePopulation(UUID aggressorId, UUID targetId, ServerLevel level) {
        CityPopulationSystem populationSystem = CityPopulationSystem.getInstance();

        // Get target city population
        CityPopulationSystem.PopulationStats targetStats = populationSystem.getPopulationStats(targetId);
        if (targetStats == null) {
            return 0;
        }

        int totalPopulation = targetStats.getTotalPopulation();
        // The cast truncates: 10 citizens give 7, 3 give (int) 2.1 = 2, and a population of 1
        // gives 0. Only the count is computed and logged; nothing here changes either city's
        // population.
        int captured = (int) (totalPopulation * POPULATION_ABSORPTION_RATE);

        LOGGER.info("Conquered {} citizens from city {} for city {}",
                captured, targetId, aggressorId);

        return captured;
    }

    /**
     * Erfasse erfolgreichen Raid als Conquest-Progress
     */
    public static void recordRaidSuccess(UUID aggressorId, UUID targetId) {
        WarData war = activeWars.get(aggressorId);
        // Raids against a city other than the recorded target, or by a city with no tracked war,
        // are ignored without logging.
        if (war != null && war.targetId.equals(targetId)) {
            war.successfulRaids++;
            LOGGER.debug("Raid success recorded: {}/{} raids", war.successfulRaids, CONQUEST_RAID_THRESHOLD);
        }
    }

    /**
     * Abschließe Eroberung mit Kapitulation oder Gewinnen
     */
    public static void completeConquest(UUID aggressorId, boolean successful) {
        // The war leaves tracking whether or not the conquest succeeded, so raid progress is
        // discarded and a new declaration starts from zero.
        WarData war = activeWars.remove(aggressorId);
        if (war == null) return;

        war.conquestComplete = true;
        war.conquestSuccessful = successful;
        war.conquestEndTime = System.currentTimeMillis();

        // Only success adjusts relationships; the failure branch only logs.
        if (successful) {
            LOGGER.info("Conquest completed successfully: {} conquered {}", aggressorId, war.targetId);
            transferCityControl(aggressorId, war.targetId);
            updateFactionRelationships(aggressorId, war.targetId);
            createConquestRewards(aggressorId, war.targetId);
        } else {
            LOGGER.info("Conquest failed: {} could not conquer {}", aggressorId, war.targetId);
        }
    }

    /**
     * Transfer city control to aggressor faction
     */
    private static void transferCityControl(UUID aggressorId, UUID targetId) {
        try {
            LOGGER.info("City {} ownership transferred to {}", targetId, aggressorId);
        } catch (Exception e) {
            LOGGER.error("Failed to transfer city control", e);
        }
    }

    /**
     * Update faction relationships after conquest
     */
    private static void updateFactionRelationships(UUID aggressorId, UUID targetId) {
        try {
            // All three adjustments share one try, so an exception skips the remaining ones and is
            // only logged, and completeConquest still goes on to the rewards step.
            CityRelationshipSystem relationshipSystem = CityRelationshipSystem.getInstance();

            // Aggressor becomes dominant
            CityRelationshipSystem.CityRelationship rel1 = relationshipSystem.getOrCreateRelationship(aggressorId, aggressorId);
            rel1.addReputation(50); // Bonus for conquest

            // Defeated faction loses reputation
            CityRelationshipSystem.CityRelationship rel2 = relationshipSystem.getOrCreateRelationship(targetId, aggressorId);
            rel2.addReputation(-150); // Major penalty for defeat

            // Aggressor's relationship towards the defeated city
            CityRelationshipSystem.CityRelationship rel3 = relationshipSystem.getOrCreateRelationship(aggressorId, targetId);
            rel3.addReputation(30); // Respect bonus for conquest

            LOGGER.info("Faction relationships updated: {} now dominant over {}", aggressorId, targetId);
        } catch (Exception e) {
            LOGGER.error("Failed to update faction relationships", e);
        }
    }

    /**
     * Create conquest rewards (loot and resources)
     */
    private static void createConquestRewards(UUID aggressorId, UUID targetId) {
        int rewardAmount = 500 + new java.util.Random().nextInt(500); // 500-999 resources
        int goldReward = 100 + new java.util.Random().nextInt(100);   // 100-199 gold

        LOGGER.info("Conquest rewards created for {}: {} resources + {} gold",
                aggressorId, rewardAmount, goldReward);
    }

    /**
     * Machtfriedensvertrag
     */
    public static void makePeace(UUID cityA, UUID cityB) {
        // Both directions are checked, so peace ends whichever side's tracked war targets the
        // other, while wars against third cities stay; with A→B and B→C tracked, makePeace(A, B)
        // removes only A→B.
        WarData warA = removeWarAgainst(cityA, cityB);
        WarData warB = removeWarAgainst(cityB, cityA);

        // The relationship system is told only when at least one tracked war was removed.
        if (warA != null || warB != null) {
            CityRelationshipSystem relationshipSystem = CityRelationshipSystem.getInstance();
            relationshipSystem.makePeace(cityA, cityB);

            LOGGER.info("Peace treaty signed between {} and {}", cityA, cityB);
        }
    }

    private static WarData removeWarAgainst(UUID aggressorId, UUID targetId) {
        WarData war = activeWars.get(aggressorId);
        // The war is removed only when its tracked target matches, so a wrong target leaves it in
        // place.
        return war != null && war.targetId.equals(targetId) ? activeWars.remove(aggressorId) : null;
    }

    /**
     * Get current war status
     */
    @Nullable
    public static WarData getWarStatus(UUID cityId) {
        // Looks up by aggressor only; a city that is only a target gets null.
        return activeWars.get(cityId);
    }

    /**
     * Get all active wars
     */
    public static java.util.Collection<WarData> getAllActiveWars() {
        // Returns a snapshot list, but its WarData entries are the same objects held in the map.
        return new ArrayList<>(activeWars.values());
    }

    /**
     * Get war summary for display
     */
    public static String getWarSummary(UUID aggressorId) {
        WarData war = activeWars.get(aggressorId);
        if (war == null) {
            return "Kein aktiver Krieg";
        }

        // The § prefixes are Minecraft formatting codes, c for red and a for green.
        if (war.conquestInProgress) {
            return String.format("§c⚔️ KRIEG | Raids: %d/%d | Eroberung: AKTIV",
                    war.successfulRaids, CONQUEST_RAID_THRESHOLD);
        } else if (war.conquestComplete) {
            return String.format("§%s⚔️ KRIEG | Raids: %d/%d | Eroberung: %s",
                    war.conquestSuccessful ? "a" : "c",
                    war.successfulRaids, CONQUEST_RAID_THRESHOLD,
                    war.conquestSuccessful ? "ERFOLGREICH" : "FEHLGESCHLAGEN");
        } else {
            return String.format("§cKrieg erklärt | Erfolgreiche Raids: %d/%d",
                    war.successfulRaids, CONQUEST_RAID_THRESHOLD);
        }
    }

    /**
     * War data structure
     */
    public static class WarData {
        public final UUID aggressorId;
        public final UUID targetId;

        public int successfulRaids = 0;
        public int failedRaids = 0;
        public int capturedPopulation = 0;

        public boolean conquestInProgress = false;
        public boolean conquestComplete = false;
        public boolean conquestSuccessful = false;

        public long warStartTime;
        public long conquestStartTime = 0;
        public long conquestEndTime = 0;

        public WarData(UUID aggressorId, UUID targetId) {
            this.aggressorId = aggressorId;
            this.targetId = targetId;
            this.warStartTime = System.currentTimeMillis();
        }

        public long getWarDuration() {
            return System.currentTimeMillis() - warStartTime;
        }

        public int getTotalRaids() {
            return successfulRaids + failedRaids;
        }

        public float getRaidSuccessRate() {
            int total = getTotalRaids();
            // Gives a percentage from 0 to 100: 3 successful and 1 failed raid give 75.0, and with
            // no raids it returns 0 instead of dividing by zero.
            return total > 0 ? (successfulRaids * 100.0f / total) : 0;
        }
    }
}
