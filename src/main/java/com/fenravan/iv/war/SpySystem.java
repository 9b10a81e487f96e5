package com.fenravan.iv.war;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.SpyRegistry;
import com.fenravan.iv.world.entity.SpyEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spy Mission Orchestration System
 * 
 * Manages spy reconnaissance missions with proper entity spawning and mission lifecycle
 */
public class SpySystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpySystem.class);
    /**
     * One SpySystem per ServerLevel, created on first request; the map is a plain HashMap and
     * entries are never removed here.
     */
    private static final Map<ServerLevel, SpySystem> INSTANCES = new HashMap<>();

    private final ServerLevel level;
    /**
     * Missions are keyed by their random mission UUID and removed on completion, failure or a
     * failed spawn.
     */
    private final Map<UUID, SpyMission> activeMissions = new HashMap<>();

    private SpySystem(ServerLevel level) {
        this.level = level;
    }

    public static SpySystem getInstance(ServerLevel level) {
        return INSTANCES.computeIfAbsent(level, SpySystem::new);
    }

    /**
     * Start a chunk reconnaissance mission — spawn spy at spyCenterPos and send
     * to explore targetPos (the actual player-clicked location).
     */
    public void startChunkReconnaissance(BlockPos spyCenterPos, BlockPos targetPos, UUID targetCityId, UUID playerId) {
        LOGGER.warn("[SPY-DEBUG] === startChunkReconnaissance START ===");
        LOGGER.warn("[SPY-DEBUG] spyCenterPos={}, targetPos={}, targetCityId={}, playerId={}",
                spyCenterPos, targetPos, targetCityId, playerId);

        // Create home city tracking
        UUID homeCityId = resolvePlayerCityId(playerId);
        // With no owned city the player's own UUID stands in as the home ID, so homeCityId is
        // never null after this point.
        if (homeCityId == null) {
            LOGGER.warn("[SPY-DEBUG] Could not resolve home city for player {} — using player UUID as fallback",
                    playerId);
            homeCityId = playerId;
        } else {
            LOGGER.warn("[SPY-DEBUG] Resolved home city ID: {}", homeCityId);
        }

        // A city's reconnaissance is a mission of the diplomacy SpySystem, which the spy reports its
        // intelligence to (the spy and its bounds are kept on this system's record below); a chunk
        // without a city gets a fresh random ID of its own.
        UUID missionId = targetCityId == null ? UUID.randomUUID()
                : com.fenravan.iv.diplomacy.SpySystem.startReconnaissanceMission(level, homeCityId, targetCityId, spyCenterPos, targetPos, null, null, playerId);

        SpyMission mission = new SpyMission(missionId, spyCenterPos, targetPos, targetCityId, homeCityId, playerId);
        // The mission is registered before spawning so the spawn can record spyEntityId on it; a
        // failed spawn must undo this put.
        activeMissions.put(missionId, mission);

        // Spawn spy entity at spyCenterPos
        LOGGER.warn("[SPY-DEBUG] About to spawn spy entity...");
        SpyEntity spy = spawnSpyEntity(mission);
        if (spy == null) {
            LOGGER.error("[SPY-DEBUG] FAILED to spawn spy entity! Removing mission.");
            // Without this removal a mission with no spy would still count in
            // getActiveMissionCount.
            activeMissions.remove(missionId);
            return;
        }

        LOGGER.warn("[SPY-DEBUG] Spy spawned successfully: '{}' UUID={}", spy.getSpyName(), spy.getUUID());
        // Status and start time are set only after a successful spawn; missionStartTime stays 0
        // until then, while startTime was set when the mission was built.
        mission.missionStatus = "TRAVELING";
        mission.missionStartTime = System.currentTimeMillis();

        // Start pathfinding to target
        LOGGER.warn("[SPY-DEBUG] Starting pathfinding to target...");
        startPathfindingToTarget(mission, spy);
        LOGGER.warn("[SPY-DEBUG] === startChunkReconnaissance DONE ===");
    }

    /**
     * Resolve a player's home city from their UUID via CityDataManager.
     */
    private UUID resolvePlayerCityId(UUID playerId) {
        try {
            CityDataManager cityManager = CityDataManager.getInstance(level);
            List<City> cities = cityManager.getCitiesByOwner(playerId);
            // A player owning several cities gets the first one the manager returns.
            if (cities.isEmpty())
                return null;
            return cities.get(0).getCityId();
        } catch (Exception e) {
            LOGGER.warn("[SPY-DEBUG] Error resolving city for player {}: {}", playerId, e.getMessage());
            return null;
        }
    }

    /**
     * Recall all spies belonging to a player that are currently on a mission.
     */
    public void recallSpiesForPlayer(UUID playerId) {
        LOGGER.warn("[SPY-DEBUG] Recalling spies for player {}", playerId);
        var registry = SpyRegistry.getInstance();
        List<SpyEntity> playerSpies = registry.getSpiesByOwner(level, playerId);
        LOGGER.warn("[SPY-DEBUG] Found {} spies via registry", playerSpies.size());

        // Registry spies are recalled first; the mission loop below may reach the same spy again,
        // and the isOnMission check keeps that from recalling it twice.
        for (SpyEntity spy : playerSpies) {
            if (spy.isOnMission()) {
                spy.recallToHome();
                LOGGER.warn("[SPY-DEBUG] Recalled spy '{}'", spy.getSpyName());
            }
        }

        // Also recall the spies tracked by this player's active missions
        for (var entry : new ArrayList<>(activeMissions.entrySet())) {
            if (entry.getValue().playerId.equals(playerId)) {
                SpyMission mission = entry.getValue();
                if (mission.spyEntityId != null) {
                    SpyEntity spy = registry.getSpy(level, mission.spyEntityId);
                    if (spy != null && spy.isOnMission()) {
                        spy.recallToHome();
                    }
                }
            }
        }
    }

    /**
     * Spawn a spy entity at the spyCenterPos (where the player clicked to deploy).
     */
    private SpyEntity spawnSpyEntity(SpyMission mission) {
        LOGGER.warn("[SPY-DEBUG] spawnSpyEntity() called");
        try {
            LOGGER.warn("[SPY-DEBUG] Calling ModEntities.SPY.get().create(level)...");
            // The raw EntityType cast means a non-SpyEntity result would fail here with a
            // ClassCastException, caught below and reported as a failed spawn.
            SpyEntity spy = (SpyEntity) ((EntityType) ModEntities.SPY.get()).create(level);
            LOGGER.warn("[SPY-DEBUG] create() returned: {}", spy != null ? "SpyEntity" : "NULL");
            if (spy != null) {
                // Spawn above the player-clicked spy center position
                int spawnY = mission.spyCenterPos.getY() + 1;
                double spawnX = mission.spyCenterPos.getX() + 0.5;
                double spawnZ = mission.spyCenterPos.getZ() + 0.5;
                LOGGER.warn("[SPY-DEBUG] Spawn position: [{}, {}, {}] (spyCenterY={})",
                        (int) spawnX, spawnY, (int) spawnZ, mission.spyCenterPos.getY());
                spy.setPos(spawnX, spawnY, spawnZ);
                // The name takes the first 6 hex characters of the mission UUID, e.g.
                // "Agent-3f2a9c".
                spy.setSpyName("Agent-" + mission.missionId.toString().substring(0, 6));

                LOGGER.warn("[SPY-DEBUG] Calling level.addFreshEntity()...");
                boolean added = level.addFreshEntity(spy);
                LOGGER.warn("[SPY-DEBUG] addFreshEntity returned: {}", added);
                if (!added) {
                    LOGGER.error("[SPY-DEBUG] addFreshEntity() returned FALSE — entity was not added to the world!");
                    return null;
                }
                // Recorded only once the entity is in the world, so spyEntityId never points at an
                // entity that was not added.
                mission.spyEntityId = spy.getUUID();

                LOGGER.warn("[SPY-DEBUG] Spy '{}' (UUID: {}) spawned at [{}, {}, {}]",
                        spy.getSpyName(), spy.getUUID(), (int) spawnX, spawnY, (int) spawnZ);
                return spy;
            } else {
                LOGGER.error("[SPY-DEBUG] ModEntities.SPY.get().create(level) returned NULL!");
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("[SPY-DEBUG] EXCEPTION in spawnSpyEntity: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Send spy to explore the target: the target city's town hall (±80 blocks)
     * if one is known, otherwise the clicked position (±24 blocks).
     */
    private void startPathfindingToTarget(SpyMission mission, SpyEntity spy) {
        BlockPos targetCenter;
        UUID cityIdForMission = null;
        AABB explorationBounds;

        // A target city ID alone is not enough; the city must also exist and have a town hall,
        // otherwise the clicked position is used.
        if (mission.targetCityId != null) {
            // City target: explore around the city's town hall
            CityDataManager cityManager = CityDataManager.getInstance(level);
            City targetCity = cityManager.getCity(mission.targetCityId);
            if (targetCity != null && targetCity.getTownHallPos() != null) {
                targetCenter = targetCity.getTownHallPos();
                cityIdForMission = mission.targetCityId;
                // A 160 x 64 x 160 box: 80 blocks each way horizontally, 16 below and 48 above the
                // town hall.
                explorationBounds = new AABB(
                        targetCenter.getX() - 80, targetCenter.getY() - 16, targetCenter.getZ() - 80,
                        targetCenter.getX() + 80, targetCenter.getY() + 48, targetCenter.getZ() + 80);
            } else {
                // City not found or no town hall — fall back to the clicked position
                targetCenter = mission.targetPos;
                explorationBounds = createChunkBounds(targetCenter);
            }
        } else {
            // Chunk target (clicked on terrain): explore around the clicked position
            targetCenter = mission.targetPos;
            explorationBounds = createChunkBounds(targetCenter);
        }
        mission.targetLocation = targetCenter;
        mission.isPathfinding = true;

        LOGGER.warn("[SPY-DEBUG] Calling spy.startMission() — target={}, bounds={}", targetCenter, explorationBounds);
        // cityIdForMission stays null on either fallback path, even if a targetCityId was given.
        spy.startMission(
                mission.missionId,
                mission.homeCityId,
                cityIdForMission,
                mission.playerId,
                mission.spyCenterPos,
                targetCenter,
                explorationBounds);

        // If no specific city was targeted, enable dynamic city detection on the spy.
        if (mission.targetCityId == null) {
            spy.setDynamicCityDetection(true);
        }

        LOGGER.warn("[SPY-DEBUG] Mission configured — spy '{}' traveling to {}", spy.getSpyName(), targetCenter);
    }

    /**
     * Create exploration bounds for chunk reconnaissance.
     * One chunk is 16x16, but we allow ±24 blocks (1.5 chunks) for exploration.
     */
    private AABB createChunkBounds(BlockPos target) {
        // A 48 x 64 x 48 box, e.g. around (100, 70, 100) it spans x 76..124, y 54..118, z 76..124.
        return new AABB(
                target.getX() - 24, target.getY() - 16, target.getZ() - 24,
                target.getX() + 24, target.getY() + 48, target.getZ() + 24);
    }

    /**
     * Record mission completion.
     */
    public void completeMission(UUID missionId, UUID homeCityId, UUID targetCityId) {
        // Removing first makes a repeat call for the same ID a no-op; the mission object is marked
        // but no longer held here.
        SpyMission mission = activeMissions.remove(missionId);
        if (mission != null) {
            LOGGER.info("Mission {} completed successfully", missionId);
            mission.completed = true;
            mission.successful = true;
        }
    }

    /**
     * Record mission failure.
     */
    public void failMission(UUID missionId, String reason) {
        // Like completeMission, only the first call for a given ID logs and records the reason.
        SpyMission mission = activeMissions.remove(missionId);
        if (mission != null) {
            LOGGER.warn("Mission {} failed: {}", missionId, reason);
            mission.completed = true;
            mission.successful = false;
            mission.failureReason = reason;
        }
    }

    /**
     * Get active mission count for player.
     */
    public int getActiveMissionCount(UUID playerId) {
        // Counts only missions still in the map, including ones whose spy is traveling or
        // exploring.
        return (int) activeMissions.values().stream()
                .filter(m -> m.playerId.equals(playerId))
                .count();
    }

    /**
     * Spy mission tracking data
     */
    public static class SpyMission {
        public final UUID missionId;
        public final BlockPos spyCenterPos; // Where player clicked - spy spawns HERE
        public final BlockPos targetPos; // Where target is - spy walks TO HERE
        public final UUID targetCityId;
        public final UUID homeCityId;
        public final UUID playerId;
        public final long startTime;

        public String missionStatus = "PREPARING";
        public int intelligenceGathered = 0;
        public long missionStartTime = 0;
        public BlockPos targetLocation = null;
        public boolean isPathfinding = false;
        public UUID spyEntityId = null;

        public boolean completed = false;
        public boolean successful = false;
        public String failureReason = null;

        public SpyMission(UUID missionId, BlockPos spyCenterPos, BlockPos targetPos, UUID targetCityId,
                UUID homeCityId, UUID playerId) {
            this.missionId = missionId;
            this.spyCenterPos = spyCenterPos;
            this.targetPos = targetPos;
            this.targetCityId = targetCityId;
            this.homeCityId = homeCityId;
            this.playerId = playerId;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Measured from object creation, not from missionStartTime.
         */
        public long getDurationMillis() {
            return System.currentTimeMillis() - startTime;
        }
    }
}
