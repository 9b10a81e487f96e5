/*
 * Tracks spy reconnaissance missions between cities, stores the intelligence they bring back, and
 * streams live spy positions to city owners' maps. A mission is created by
 * startReconnaissanceMission, and the returned id is later passed to exactly one of
 * completeMission, completeMissionWithIntelligence, failMission or cancelMission, each of which
 * removes it from the shared activeMissions map. Completion stores a ReconnaissanceData under the
 * target city's id and grants the home city gold. It also publishes a market event and sends a
 * ReconDataS2C payload to the mission's player. Failure adjusts reputation and publishes an event.
 * All state lives in static concurrent maps shared by every caller in the process.
 */
package com.fenravan.iv.diplomacy;

import com.google.gson.JsonObject;
import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.exception.DiplomacyException;
import com.fenravan.iv.event.CityEntitySyncHandler;
import com.fenravan.iv.globalmarket.v62.TownReputationMarketBridgeV62;
import com.fenravan.iv.net.s2c.spy.SpyPositionSyncS2C;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;
import com.fenravan.iv.registry.SpyRegistry;
import com.fenravan.iv.world.entity.SpyEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages espionage and reconnaissance missions.
 * Handles spy operations, intelligence gathering, and diplomatic consequences.
 */
public class SpySystem {
        private static final Logger LOGGER = LoggerFactory.getLogger(SpySystem.class);

    // ═══════════════════════════════════════════════════════════════════════════
    // RECONNAISSANCE TRACKING
    // ═══════════════════════════════════════════════════════════════════════════
    
    private static final Map<UUID, SpyMission> activeMissions = new ConcurrentHashMap<>();
    /**
     * Both maps are static and concurrent: activeMissions is keyed by mission id, reconData by
     * target city id. A newer report on a target therefore replaces any older one, whichever city
     * scouted it.
     */
    private static final Map<UUID, ReconnaissanceData> reconData = new ConcurrentHashMap<>();

    // ═══════════════════════════════════════════════════════════════════════════
    // MISSION LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Begin a spy reconnaissance mission from one city to another for a player, who is shown its
     * results. Missions against NPC cities (no player owner) are rejected and return null.
     */
    public static UUID startReconnaissanceMission(ServerLevel level, UUID homeCityId, UUID targetCityId, 
            BlockPos homePos, BlockPos targetPos, AABB cityBounds, UUID spyEntityId, UUID playerId) {
        
        // If the manager is unavailable or the target city is not found, the NPC check is skipped
        // and the mission still starts.
        CityDataManager cityManager = CityDataManager.getInstance(level);
        if (cityManager != null) {
            City targetCity = cityManager.getCity(targetCityId);
            // A city with no owner id counts as an NPC city, and null is returned instead of a
            // mission id, so callers must handle a null result.
            if (targetCity != null && targetCity.getOwnerId() == null) {
                LOGGER.warn("Reconnaissance rejected - target city {} has no player owner (NPC city)", targetCityId);
                return null;
            }
        }
        
        // The random id is both the activeMissions key and the value callers must keep to
        // complete, fail or cancel this mission later.
        UUID missionId = UUID.randomUUID();
        SpyMission mission = new SpyMission(missionId, homeCityId, targetCityId, homePos, targetPos, 
                                           cityBounds, spyEntityId, System.currentTimeMillis(), playerId);
        activeMissions.put(missionId, mission);
        
        LOGGER.info("Started reconnaissance mission {} from city {} to city {}", missionId, homeCityId, targetCityId);
        return missionId;
    }

    /**
     * Complete a reconnaissance mission without detailed intelligence
     */
    public static void completeMission(ServerLevel level, UUID missionId, UUID homeCityId, UUID targetCityId,
                                      Set<BlockPos> exploredChunks) {
        // Three empty maps yield a report with only the explored chunks and zero chests, soldiers
        // and buildings. The reward, market event and player payload still follow as for a
        // detailed mission.
        completeMissionWithIntelligence(level, missionId, homeCityId, targetCityId, exploredChunks,
                new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    /**
     * Complete mission and store the discovered chests, soldiers and buildings
     */
    public static void completeMissionWithIntelligence(ServerLevel level, UUID missionId, UUID homeCityId, 
                                                       UUID targetCityId, Set<BlockPos> exploredChunks,
                                                       Map<BlockPos, List<String>> discoveredChests,
                                                       Map<BlockPos, String> discoveredSoldiers,
                                                       Map<BlockPos, String> discoveredBuildings) {
        
        // Removing before anything else means the first completion, failure or cancel wins. A
        // repeated call with the same id only logs a warning, so rewards and events fire at most
        // once per mission.
        SpyMission mission = activeMissions.remove(missionId);
        if (mission == null) {
            LOGGER.warn("Attempted to complete non-existent mission {}", missionId);
            return;
        }
        
        // The completion percentage is fixed at 100 here, and the explored-chunk set is copied
        // into a new HashSet by the constructor.
        ReconnaissanceData data = new ReconnaissanceData(targetCityId, homeCityId, System.currentTimeMillis(), 
                                                         exploredChunks, 100);
        
        // Store discovered intelligence
        for (Map.Entry<BlockPos, List<String>> entry : discoveredChests.entrySet()) {
            // Each chest's contents list is copied, and its position is added to chestLocations
            // only once even if it repeats.
            data.addChestWithContents(entry.getKey(), entry.getValue());
        }
        
        for (Map.Entry<BlockPos, String> entry : discoveredSoldiers.entrySet()) {
            // addSoldierPosition recounts estimatedSoldiers after each insert, so the estimate
            // equals the number of distinct soldier positions.
            data.addSoldierPosition(entry.getKey(), entry.getValue());
        }
        
        for (Map.Entry<BlockPos, String> entry : discoveredBuildings.entrySet()) {
            data.addBuilding(entry.getKey(), entry.getValue());
            // The match is exact and case-sensitive. If several buildings are tagged TownHall, the
            // last one the loop visits becomes the town hall location.
            if ("TownHall".equals(entry.getValue())) {
                data.townHallLocation = entry.getKey();
            }
        }
        
        // This overwrites any earlier report on the same target, including one gathered by a
        // different home city.
        reconData.put(targetCityId, data);
        
        LOGGER.info("Mission {} completed. Intelligence stored: {} chests, {} soldiers, {} buildings for city {}",
                   missionId, discoveredChests.size(), discoveredSoldiers.size(), 
                   discoveredBuildings.size(), targetCityId);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("missionId", missionId.toString());
        metadata.addProperty("exploredChunks", exploredChunks == null ? 0 : exploredChunks.size());
        metadata.addProperty("discoveredChests", discoveredChests.size());
        metadata.addProperty("discoveredSoldiers", discoveredSoldiers.size());
        metadata.addProperty("discoveredBuildings", discoveredBuildings.size());
        // Success always reports the fixed values 3.0 and 3.0 with no player id. The failure path
        // instead reports the negated reputation loss.
        TownReputationMarketBridgeV62.submitCityEvent(level, (UUID) null, "RECON_SUCCESS", homeCityId, targetCityId, 3.0, 3.0,
                "Spy mission returned intelligence without open conflict", metadata);
        
        // This must run after reconData.put because it reads the new report back by target id. It
        // grants 100 gold. Any error inside is rethrown as DiplomacyException, which stops the
        // method before the player payload is sent.
        notifyCityOfReconCompletion(level, homeCityId, targetCityId);

        // The results go to the mission's player, whose client opens them on the results screen.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(mission.playerId);
        // If the mission's player is offline, no payload is sent, but the report stays in
        // reconData for later queries.
        if (player != null) {
            // Map-valued fields are re-keyed to position text for the payload. When no TownHall
            // building was found, the mission's target position is sent as the town hall location.
            PacketDistributor.sendToPlayer(player, new ReconDataS2C(data.chestLocations, byPosition(data.chestContents),
                    data.defenseStructures, byPosition(data.soldierPositions), byPosition(data.buildingPositions),
                    data.townHallLocation != null ? data.townHallLocation : mission.targetPos,
                    data.estimatedPopulation, data.estimatedSoldiers));
        }
    }

    /** The payload keys positions by their short text. */
    private static <V> Map<String, V> byPosition(Map<BlockPos, V> byPos) {
        // Each BlockPos becomes its toShortString form, for example a chest at (10, 64, -3) is
        // keyed as "10, 64, -3", and the value is carried over unchanged.
        Map<String, V> byText = new HashMap<>();
        byPos.forEach((pos, value) -> byText.put(pos.toShortString(), value));
        return byText;
    }

    /**
     * Fail a reconnaissance mission
     */
    public static void failMission(ServerLevel level, UUID missionId, UUID homeCityId, String reason) {
        // The same remove-first rule as completion applies: failing an already finished or
        // cancelled mission does nothing beyond a warning.
        SpyMission mission = activeMissions.remove(missionId);
        if (mission == null) {
            LOGGER.warn("Attempted to fail non-existent mission {}", missionId);
            return;
        }
        
        LOGGER.info("Mission {} failed: {}", missionId, reason);
        
        // The target city comes from the stored mission, while the home city id is the one the
        // caller passed in.
        notifyCityOfReconFailure(level, homeCityId, mission.targetCityId, reason);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // INTELLIGENCE QUERIES
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Check if a city has intelligence data for another city
     */
    public static boolean hasReconnaissanceData(UUID homeCityId, UUID targetCityId) {
        ReconnaissanceData data = reconData.get(targetCityId);
        // Because reconData holds one report per target, a newer scout replaces an older one. If
        // city A scouts C and then city B scouts C, this returns false for A and true for B.
        return data != null && data.scoutingCityId.equals(homeCityId);
    }

    /**
     * Get reconnaissance data for a city
     */
    public static ReconnaissanceData getReconnaissanceData(UUID targetCityId) {
        // This may return null. Age is not checked here, so a report older than a week is still
        // returned until cleanupOldData removes it.
        return reconData.get(targetCityId);
    }

    /**
     * Check if a city has an active reconnaissance mission
     */
    public static boolean hasActiveMission(UUID homeCityId, UUID targetCityId) {
        // This is a linear scan over all active missions; it matches on the exact home and target
        // pair.
        return activeMissions.values().stream()
                .anyMatch(m -> m.homeCityId.equals(homeCityId) && m.targetCityId.equals(targetCityId));
    }

    /**
     * Get all active missions from a city
     */
    public static List<SpyMission> getActiveMissions(UUID homeCityId) {
        // Stream.toList gives an unmodifiable snapshot, so later mission changes are not reflected
        // in the returned list.
        return activeMissions.values().stream()
                .filter(m -> m.homeCityId.equals(homeCityId))
                .toList();
    }

    /**
     * Cancel a mission and recall spy to home city
     */
    public static void cancelMission(ServerLevel level, UUID missionId) {
        // The mission is removed before the spy is looked up, so cancelling is final even if the
        // spy cannot be found or the recall throws.
        SpyMission mission = activeMissions.remove(missionId);
        if (mission != null) {
            LOGGER.info("Mission {} cancelled", missionId);
            
            try {
                // Get spy entity and recall it
                SpyEntity spyEntity = SpyRegistry.getInstance().getSpy(level, mission.spyEntityId);
                if (spyEntity == null) {
                    // Fallback: try to find entity by UUID
                    Entity entity = level.getEntity(mission.spyEntityId);
                    if (entity instanceof SpyEntity) {
                        spyEntity = (SpyEntity) entity;
                    }
                }
                
                if (spyEntity != null) {
                    // Recall spy back to home city
                    spyEntity.recallToHome();
                    LOGGER.info("Spy {} recalled from mission {}. Returning to home city {}", 
                        mission.spyEntityId, missionId, mission.homeCityId);
                    
                    // Notify city of spy recall
                    notifyCityOfSpyRecall(level, mission.homeCityId, mission.spyEntityId);
                } else {
                    LOGGER.warn("Spy entity {} not found for mission {}", 
                        mission.spyEntityId, missionId);
                }
            } catch (Exception e) {
                LOGGER.error("Error recalling spy (mission: {}): {}", 
                    missionId, e.getMessage(), e);
                // Any failure, including a DiplomacyException from the recall notification, is
                // wrapped again with the mission id as context.
                throw new DiplomacyException(DiplomacyException.DiplomacyOperation.SPY_OPERATION, 
                    missionId.toString(), "Spy recall failed", e);
            }
        }
    }

    /**
     * Clear all reconnaissance data older than 1 week
     */
    public static void cleanupOldData() {
        long currentTime = System.currentTimeMillis();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which fits in an int before being widened to
        // long.
        long expirationTime = 7 * 24 * 60 * 60 * 1000; // 1 week in milliseconds
        
        reconData.entrySet().removeIf(entry -> {
            // Only ages strictly greater than one week are removed, so a report exactly one week
            // old is kept. removeIf on the concurrent map's entry set removes entries in place.
            long age = currentTime - entry.getValue().timestamp;
            return age > expirationTime;
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // NOTIFICATION SYSTEM
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Notify home city when reconnaissance mission completes
     * Grants the gold reward and logs an intelligence summary
     */
    private static void notifyCityOfReconCompletion(ServerLevel level, UUID homeCityId, UUID targetCityId) {
        try {
            // The manager result is used without a null check; a NullPointerException is caught
            // below and rethrown as DiplomacyException.
            CityDataManager cityDataManager = CityDataManager.getInstance(level);
            City homeCity = cityDataManager.getCity(homeCityId);
            
            if (homeCity != null) {
                // Get reconnaissance data
                ReconnaissanceData recon = reconData.get(targetCityId);
                
                // Build intelligence report summary
                String intelligenceReport = String.format(
                    "[INTELLIGENCE REPORT]\n" +
                    "Target City: %s\n" +
                    "Completion: 100%%\n" +
                    "Estimated Population: %s\n" +
                    "Estimated Soldiers: %s\n" +
                    "Buildings Mapped: %d\n" +
                    "Defenses Identified: %d",
                    targetCityId,
                    recon != null ? String.valueOf(recon.estimatedPopulation) : "UNKNOWN",
                    recon != null ? String.valueOf(recon.estimatedSoldiers) : "UNKNOWN",
                    recon != null ? recon.exploredChunks.size() : 0,
                    recon != null ? recon.defenseStructures.size() : 0
                );
                
                // Award gold to home city (reconnaissance success reward)
                int rewardGold = 100;
                // The reward is a flat 100 gold per completed mission, whatever the report holds.
                // markDirty follows so the changed gold is saved.
                homeCity.addGold(rewardGold);
                LOGGER.info("[SpySystem] Spy reward granted: {} gold", rewardGold);
                homeCity.markDirty();
                
                // Log comprehensive notification
                LOGGER.warn("[SpySystem] 🕵️  RECONNAISSANCE COMPLETE:");
                LOGGER.warn("[SpySystem]   - Home City: {}", homeCityId);
                LOGGER.warn("[SpySystem]   - Target City: {}", targetCityId);
                LOGGER.warn("[SpySystem]   - Status: SUCCESS");
                LOGGER.warn("[SpySystem]   - Intelligence Gathered: COMPLETE");
                LOGGER.warn("[SpySystem]   - Reward: {} gold granted", rewardGold);
                if (recon != null) {
                    LOGGER.warn("[SpySystem]   - Population Est.: {}", recon.estimatedPopulation);
                    LOGGER.warn("[SpySystem]   - Military Est.: {}", recon.estimatedSoldiers);
                    LOGGER.warn("[SpySystem]   - Chunks Explored: {}", recon.exploredChunks.size());
                }
            } else {
                LOGGER.warn("[SpySystem] Home city {} not found for reconnaissance completion", homeCityId);
            }
        } catch (NullPointerException e) {
            // The NullPointerException branch comes first because it is the more specific type.
            // Both branches wrap the error in DiplomacyException with the home city id, so
            // completeMissionWithIntelligence aborts.
            LOGGER.error("🔴 Null pointer in reconnaissance completion notification (home: {}): {}", 
                homeCityId, e.getMessage());
            throw new DiplomacyException(DiplomacyException.DiplomacyOperation.SPY_OPERATION, 
                homeCityId.toString(), "Null reference in recon completion", e);
        } catch (Exception e) {
            LOGGER.error("🔴 Error notifying city of reconnaissance completion (home: {}): {}", 
                homeCityId, e.getMessage(), e);
            throw new DiplomacyException(DiplomacyException.DiplomacyOperation.SPY_OPERATION, 
                homeCityId.toString(), "Recon completion notification failed", e);
        }
    }

    /**
     * Notify home city when reconnaissance mission fails
     * Applies reputation consequences if the spy was caught
     */
    private static void notifyCityOfReconFailure(ServerLevel level, UUID homeCityId, UUID targetCityId, String reason) {
        try {
            CityDataManager cityDataManager = CityDataManager.getInstance(level);
            City homeCity = cityDataManager.getCity(homeCityId);
            City targetCity = cityDataManager.getCity(targetCityId);
            
            // Both cities must exist. Otherwise reputation is untouched and no market event is
            // published.
            if (homeCity != null && targetCity != null) {
                boolean spyCaught = "Caught".equals(reason);
                // Only a reason exactly equal to "Caught" counts as caught, giving a loss of 200
                // and a target gain of 100. A reason containing "Detected", such as "Spy
                // Detected", gives a loss of 50 and a gain of 0, and any other reason gives 0 and
                // 0.
                double reputationLoss = spyCaught ? 200.0 : (reason.contains("Detected") ? 50.0 : 0.0);
                double targetReputationGain = spyCaught ? 100.0 : 0.0;
                
                // Apply reputation penalties if spy was caught
                if (spyCaught) {
                    // City reputation changes only in the caught case, which also adds one to the
                    // home city's consecutive asylum denials. The 50 for a detection appears only
                    // in the log and the market event.
                    homeCity.addReputation(-reputationLoss);
                    targetCity.addReputation(targetReputationGain);
                    
                    // Count the caught spy as a consecutive asylum denial
                    homeCity.setConsecutiveAsylumDenials(homeCity.getConsecutiveAsylumDenials() + 1);
                }
                
                // Both cities are marked dirty on every failure, even when no value changed.
                homeCity.markDirty();
                targetCity.markDirty();
                
                // Log consequences
                LOGGER.warn("[SpySystem] 🕵️  RECONNAISSANCE FAILED:");
                LOGGER.warn("[SpySystem]   - Home City: {}", homeCityId);
                LOGGER.warn("[SpySystem]   - Target City: {}", targetCityId);
                LOGGER.warn("[SpySystem]   - Failure Reason: {}", reason);
                LOGGER.warn("[SpySystem]   - Status: MISSION COMPROMISED");
                
                // The log branches mirror the three reason cases above; any reason that is not
                // caught or detected is logged as a death on the mission.
                if (spyCaught) {
                    LOGGER.warn("[SpySystem]   - Spy caught! Diplomatic consequences triggered");
                    LOGGER.warn("[SpySystem]   - Home city reputation: -{}", reputationLoss);
                    LOGGER.warn("[SpySystem]   - Target city reputation: +{}", targetReputationGain);
                } else if (reason.contains("Detected")) {
                    LOGGER.warn("[SpySystem]   - Spy detected but escaped: -{} reputation", reputationLoss);
                } else {
                    LOGGER.warn("[SpySystem]   - Spy died on mission: No additional penalties");
                }
                
                // Publish a global-market city event for the failed mission
                JsonObject metadata = new JsonObject();
                metadata.addProperty("reason", reason);
                metadata.addProperty("spyCaught", spyCaught);
                metadata.addProperty("homeReputationLoss", reputationLoss);
                metadata.addProperty("targetReputationGain", targetReputationGain);
                // The event type is SPY_CAUGHT or RECON_FAILED. The reputation figure goes out
                // negated: -200 when caught, -50 when detected, and -0.0 otherwise. The second
                // figure is 7.0 when caught and 4.0 for any other reason.
                TownReputationMarketBridgeV62.submitCityEvent(
                        level,
                        (UUID) null,
                        spyCaught ? "SPY_CAUGHT" : "RECON_FAILED",
                        homeCityId,
                        targetCityId,
                        -reputationLoss,
                        spyCaught ? 7.0 : 4.0,
                        "Recon mission failed and changed diplomatic pressure",
                        metadata);
            } else {
                LOGGER.warn("[SpySystem] Cities not found for reconnaissance failure - Home: {}, Target: {}", 
                    homeCityId, targetCityId);
            }
        } catch (NullPointerException e) {
            LOGGER.error("🔴 Null pointer in reconnaissance failure notification (home: {}): {}", 
                homeCityId, e.getMessage());
            throw new DiplomacyException(DiplomacyException.DiplomacyOperation.SPY_OPERATION, 
                homeCityId.toString(), "Null reference in recon failure notification", e);
        } catch (Exception e) {
            LOGGER.error("🔴 Error notifying city of reconnaissance failure (home: {}): {}", 
                homeCityId, e.getMessage(), e);
            throw new DiplomacyException(DiplomacyException.DiplomacyOperation.SPY_OPERATION, 
                homeCityId.toString(), "Recon failure notification failed", e);
        }
    }

    /**
     * Notify home city when spy is recalled from mission
     * Logs the mission duration
     */
    private static void notifyCityOfSpyRecall(ServerLevel level, UUID homeCityId, UUID spyEntityId) {
        try {
            CityDataManager cityDataManager = CityDataManager.getInstance(level);
            City homeCity = cityDataManager.getCity(homeCityId);
            
            if (homeCity != null) {
                // Find active mission for this spy
                Optional<SpyMission> optionalMission = activeMissions.values().stream()
                    .filter(m -> m.spyEntityId.equals(spyEntityId))
                    .findFirst();
                
                // The first active mission using this spy is taken. Its duration is shown in whole
                // minutes by integer division, so 150,000 ms shows as "2 minutes".
                if (optionalMission.isPresent()) {
                    SpyMission activeMission = optionalMission.get();
                    long missionDuration = System.currentTimeMillis() - activeMission.startTime;
                    String durationFormatted = String.format("%d minutes", missionDuration / 60000);
                    
                    // Remove mission from active list
                    activeMissions.remove(activeMission.missionId);
                    
                    // Update home city state
                    homeCity.markDirty();
                    
                    // Log recall notification with mission statistics
                    LOGGER.warn("[SpySystem] 🕵️  SPY RECALLED:");
                    LOGGER.warn("[SpySystem]   - Spy Entity ID: {}", spyEntityId);
                    LOGGER.warn("[SpySystem]   - Home City: {}", homeCityId);
                    LOGGER.warn("[SpySystem]   - Target City: {}", activeMission.targetCityId);
                    LOGGER.warn("[SpySystem]   - Mission Status: RECALLED");
                    LOGGER.warn("[SpySystem]   - Mission Duration: {}", durationFormatted);
                    LOGGER.info("[SpySystem] Spy {} returning home with collected intelligence", spyEntityId);
                } else {
                    LOGGER.warn("[SpySystem] Spy {} recalled but no active mission found", spyEntityId);
                    LOGGER.info("[SpySystem] Spy returning to home city {}", homeCityId);
                }
            } else {
                LOGGER.warn("[SpySystem] Home city {} not found for spy recall notification", homeCityId);
            }
        } catch (NullPointerException e) {
            LOGGER.error("🔴 Null pointer in spy recall notification (home: {}): {}", 
                homeCityId, e.getMessage());
            throw new DiplomacyException(DiplomacyException.DiplomacyOperation.SPY_OPERATION, 
                homeCityId.toString(), "Null reference in spy recall notification", e);
        } catch (Exception e) {
            LOGGER.error("🔴 Error notifying city of spy recall (home: {}): {}", 
                homeCityId, e.getMessage(), e);
            throw new DiplomacyException(DiplomacyException.DiplomacyOperation.SPY_OPERATION, 
                homeCityId.toString(), "Spy recall notification failed", e);
        }
    }


    // ═══════════════════════════════════════════════════════════════════════════
    // LIVE SPY POSITION TRACKING FOR CITY MAP
    // ═══════════════════════════════════════════════════════════════════════════

    /** Active spy positions for map sync */
    private static final Map<UUID, SpyPositionData> activeSpyPositions = new ConcurrentHashMap<>();

    /** Data for a spy's map position */
    public record SpyPositionData(UUID spyUUID, UUID ownerCityId, double x, double z, int phase) {}

    /**
     * Update a spy's position for map display.
     */
    public static void updateSpyPosition(UUID spyUUID, UUID ownerCityId, double x, double z, int phase) {
        activeSpyPositions.put(spyUUID, new SpyPositionData(spyUUID, ownerCityId, x, z, phase));
    }

    /**
     * Remove a spy from the position map (despawned).
     */
    public static void removeSpyPosition(UUID spyUUID) {
        activeSpyPositions.remove(spyUUID);
    }

    /**
     * Sync spy positions to players who have the city map open.
     */
    public static void syncSpyPositionsToPlayers(ServerLevel level) {
        // With no tracked spies there is nothing to group or send, so the city manager is never
        // fetched.
        if (activeSpyPositions.isEmpty()) {
            return;
        }

        // Group spies by owner city
        Map<UUID, List<SpyPositionData>> byCity = new java.util.HashMap<>();
        // Spies are grouped by owning city so that each city owner gets a single packet with all
        // of that city's spies.
        for (SpyPositionData data : activeSpyPositions.values()) {
            byCity.computeIfAbsent(data.ownerCityId(), k -> new ArrayList<>()).add(data);
        }

        // Send to city owners who have the map open
        CityDataManager cityManager = CityDataManager.getInstance(level);
        for (Map.Entry<UUID, List<SpyPositionData>> entry : byCity.entrySet()) {
            UUID cityId = entry.getKey();
            List<SpyPositionData> spies = entry.getValue();

            try {
                City city = cityManager.getCity(cityId);
                // Spies whose city is unknown, unowned, or whose owner is offline or has the map
                // closed are skipped this round. They are sent on a later call that meets the
                // conditions.
                if (city == null) continue;

                UUID ownerUUID = city.getOwnerId();
                if (ownerUUID == null) continue;

                ServerPlayer player = level.getServer().getPlayerList().getPlayer(ownerUUID);
                if (player == null || !CityEntitySyncHandler.isMapOpen(ownerUUID)) continue;

                // The five arrays are parallel: index i in each describes the same spy, and count
                // tells the receiver how many entries to read.
                int count = spies.size();
                long[] msb = new long[count];
                long[] lsb = new long[count];
                double[] xArr = new double[count];
                double[] zArr = new double[count];
                int[] phases = new int[count];

                for (int i = 0; i < count; i++) {
                    SpyPositionData spy = spies.get(i);
                    // Each UUID is split into its two 64-bit halves; the receiver can rebuild it
                    // with new UUID(msb, lsb).
                    msb[i] = spy.spyUUID().getMostSignificantBits();
                    lsb[i] = spy.spyUUID().getLeastSignificantBits();
                    xArr[i] = spy.x();
                    zArr[i] = spy.z();
                    phases[i] = spy.phase();
                }

                PacketDistributor.sendToPlayer(player,
                        SpyPositionSyncS2C.create(count, msb, lsb, xArr, zArr, phases),
                        new CustomPacketPayload[0]);

            } catch (Exception e) {
                // Errors are caught per city and logged only at debug level, so one failing city
                // does not stop positions being sent to the others.
                LOGGER.debug("[SPY] Position sync error for city {}: {}", cityId, e.getMessage());
            }
        }
    }
    // ═══════════════════════════════════════════════════════════════════════════
    // DATA CLASSES
    // ═══════════════════════════════════════════════════════════════════════════

    public static class SpyMission {
        /**
         * The missionId always equals this mission's key in activeMissions, because both come from
         * the same generated UUID in startReconnaissanceMission.
         */
        public final UUID missionId;
        public final UUID homeCityId;
        public final UUID targetCityId;
        public final BlockPos homePos;
        public final BlockPos targetPos;
        public final AABB cityBounds;
        public final UUID spyEntityId;
        /**
         * This is epoch milliseconds from System.currentTimeMillis. getDuration and the recall
         * notification subtract it from the current time.
         */
        public final long startTime;
        /**
         * This is the player whose client receives the ReconDataS2C payload when the mission
         * completes.
         */
        public final UUID playerId;

        public SpyMission(UUID missionId, UUID homeCityId, UUID targetCityId, 
                         BlockPos homePos, BlockPos targetPos, AABB cityBounds, 
                         UUID spyEntityId, long startTime, UUID playerId) {
            this.missionId = missionId;
            this.homeCityId = homeCityId;
            this.targetCityId = targetCityId;
            this.homePos = homePos;
            this.targetPos = targetPos;
            this.cityBounds = cityBounds;
            this.spyEntityId = spyEntityId;
            this.startTime = startTime;
            this.playerId = playerId;
        }

        /**
         * Returns the elapsed milliseconds since the mission started, computed fresh on each call.
         */
        public long getDuration() {
            return System.currentTimeMillis() - startTime;
        }
    }

    /**
     * Holds one completed report on a target city. Its public mutable collections are filled
     * through the helper methods below and then read field by field for the payload and the logs.
     */
    public static class ReconnaissanceData {
        public final UUID targetCityId;
        public final UUID scoutingCityId;
        public final long timestamp;
        /**
         * This is the caller's set copied into a new HashSet by the constructor, so later changes
         * to the caller's set do not reach the report.
         */
        public final Set<BlockPos> exploredChunks;
        /**
         * completeMissionWithIntelligence passes 100 here.
         */
        public final int completionPercentage;
        
        // Detailed intelligence
        public int estimatedPopulation = 0;
        /**
         * addSoldierPosition keeps this equal to soldierPositions.size(); writing the field
         * directly would break that link.
         */
        public int estimatedSoldiers = 0;
        /**
         * addChestLocation and addDefenseStructure keep these lists free of duplicates with a
         * linear contains check.
         */
        public List<BlockPos> chestLocations = new ArrayList<>();
        public List<BlockPos> defenseStructures = new ArrayList<>();
        public BlockPos townHallLocation = null;
        
        // Contents discovered (for wealth assessment)
        public Map<BlockPos, List<String>> chestContents = new HashMap<>();
        /**
         * These maps are keyed by position, so a second entry at the same position replaces the
         * first.
         */
        public Map<BlockPos, String> soldierPositions = new HashMap<>();
        public Map<BlockPos, String> buildingPositions = new HashMap<>();

        public ReconnaissanceData(UUID targetCityId, UUID scoutingCityId, long timestamp, 
                                 Set<BlockPos> exploredChunks, int completionPercentage) {
            this.targetCityId = targetCityId;
            this.scoutingCityId = scoutingCityId;
            this.timestamp = timestamp;
            this.exploredChunks = new HashSet<>(exploredChunks);
            this.completionPercentage = completionPercentage;
        }

        /**
         * Check if this data is older than 1 week
         */
        public boolean isExpired() {
            // This uses the same strict one-week threshold (604,800,000 ms) as cleanupOldData.
            long age = System.currentTimeMillis() - timestamp;
            return age > (7 * 24 * 60 * 60 * 1000); // 1 week in milliseconds
        }

        // Helper methods for building intelligence
        public void addChestLocation(BlockPos pos) {
            // List.contains compares with BlockPos equality, so the same coordinates are stored
            // only once.
            if (!chestLocations.contains(pos)) {
                chestLocations.add(pos);
            }
        }
        
        public void addChestWithContents(BlockPos pos, List<String> contents) {
            addChestLocation(pos);
            // A repeated call for the same position replaces its contents with a fresh copy, while
            // the location list keeps a single entry.
            chestContents.put(pos, new ArrayList<>(contents));
        }
        
        public void addSoldierPosition(BlockPos pos, String soldierType) {
            soldierPositions.put(pos, soldierType);
            // Example: soldiers added at A, B and then A again give a count of 2, because the
            // second A replaces the first.
            estimatedSoldiers = soldierPositions.size();
        }
        
        public void addBuilding(BlockPos pos, String buildingType) {
            // A later building type at the same position replaces the earlier one.
            buildingPositions.put(pos, buildingType);
        }
        
        public void addDefenseStructure(BlockPos pos) {
            if (!defenseStructures.contains(pos)) {
                defenseStructures.add(pos);
            }
        }
        
        public List<String> getChestContents(BlockPos pos) {
            // On a miss this returns a new empty list that is not stored, so adding to it does not
            // change the report.
            return chestContents.getOrDefault(pos, new ArrayList<>());
        }
    }
}
