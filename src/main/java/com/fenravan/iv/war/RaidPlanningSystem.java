package com.fenravan.iv.war;

import com.google.gson.JsonObject;
import com.fenravan.iv.globalmarket.v55.DailyQuestRuntimeProgressV55;
import com.fenravan.iv.globalmarket.v62.TownReputationMarketBridgeV62;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raid planning system for soldier raids on enemy chests.
 * Allows players/AI to plan and execute raids against enemy storage.
 */
public class RaidPlanningSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaidPlanningSystem.class);
    /**
     * One instance per level, created lazily; the map is a plain HashMap, so access is assumed to
     * stay on the server thread.
     */
    private static final Map<ServerLevel, RaidPlanningSystem> INSTANCES = new HashMap<>();

    private final ServerLevel level;
    private final Map<UUID, Raid> activeRaids;

    private RaidPlanningSystem(ServerLevel level) {
        this.level = level;
        this.activeRaids = new HashMap<>();
    }

    public static RaidPlanningSystem getInstance(ServerLevel level) {
        // The constructor reference matches the Function signature, so the level key itself
        // becomes the instance's level.
        return INSTANCES.computeIfAbsent(level, RaidPlanningSystem::new);
    }

    /**
     * Record for an active raid mission.
     */
    public static class Raid {
        public final UUID raidId;
        public final Map<UUID, BlockPos> soldierToChestMap;  // Soldier ID -> Target chest position
        public final UUID playerId;
        public final UUID targetCityId;
        public final long startTime;
        public String phase = "PLANNING";  // Phase: PLANNING, INFILTRATING, LOOTING, ESCAPING, COMPLETED, FAILED
        public int completedSoldiers = 0;
        public int resourcesStolen = 0;
        public String failureReason = null;
        public long completionTime = 0;

        public Raid(UUID raidId, Map<UUID, BlockPos> soldierToChestMap, UUID playerId, UUID targetCityId) {
            this.raidId = raidId;
            // Copies the caller's map so later changes by the caller do not alter which soldiers
            // or chests belong to this raid.
            this.soldierToChestMap = new HashMap<>(soldierToChestMap);
            this.playerId = playerId;
            this.targetCityId = targetCityId;
            // Wall-clock start; duration and the market signal's durationMs are measured from
            // here, not from game ticks.
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Get raid duration in milliseconds.
         */
        public long getDurationMillis() {
            return System.currentTimeMillis() - startTime;
        }

        /**
         * Get raid duration as formatted string (MM:SS).
         */
        public String getFormattedDuration() {
            // Integer division truncates, so 125999 ms shows as 02:05; minutes are not capped at
            // 59, so long raids show e.g. 75:00.
            long seconds = getDurationMillis() / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format("%02d:%02d", minutes, seconds);
        }

        /**
         * Get current raid status for display.
         */
        public String getRaidStatus() {
            return String.format(
                "Raid %s | Phase: %s | Soldiers: %d | Resources: %d | Duration: %s",
                raidId.toString().substring(0, 8),
                phase,
                soldierToChestMap.size(),
                resourcesStolen,
                getFormattedDuration()
            );
        }
    }

    /**
     * Start a raid on enemy chests.
     * @param soldierToChestMap Map of soldier IDs to target chest positions
     * @param playerId Player initiating the raid
     */
    public UUID startRaid(Map<UUID, BlockPos> soldierToChestMap, UUID playerId) {
        return startRaid(soldierToChestMap, playerId, null);
    }

    /**
     * Start a raid on enemy chests.
     * @param soldierToChestMap Map of soldier IDs to target chest positions
     * @param playerId Player initiating the raid
     * @param targetCityId Enemy city being raided
     */
    public UUID startRaid(Map<UUID, BlockPos> soldierToChestMap, UUID playerId, UUID targetCityId) {
        // The three phase steps below run synchronously, so the returned raid is already COMPLETED,
        // has already sent its quest and market signals and is no longer in activeRaids.
        UUID raidId = UUID.randomUUID();
        Raid raid = new Raid(raidId, soldierToChestMap, playerId, targetCityId);
        activeRaids.put(raidId, raid);
        RaidResourceStealingSystem.initializeRaidLoot(raidId);

        LOGGER.info("Started raid {} with {} soldiers assigned to chests", raidId, soldierToChestMap.size());
        // Order matters: each step overwrites phase, and the last step reports resourcesStolen,
        // which the looting step must set first.
        sendSoldiersToChests(raid);
        stealResourcesFromChests(raid);
        returnSoldiersToHomeBase(raid);

        return raidId;
    }

    /**
     * Send soldiers to their assigned chests and infiltrate.
     */
    private void sendSoldiersToChests(Raid raid) {
        raid.phase = "INFILTRATING";
        RaidSoldierAI.startInfiltration(raid.raidId, raid.soldierToChestMap, level);

        // Soldiers navigate to their target chests via AI pathfinding
        for (Map.Entry<UUID, BlockPos> entry : raid.soldierToChestMap.entrySet()) {
            UUID soldierUUID = entry.getKey();
            BlockPos chestPos = entry.getValue();

            LOGGER.info("Raid {}: Soldier {} ordered to chest at {}", raid.raidId, soldierUUID, chestPos);
        }
    }

    /**
     * Steal resources from assigned chests.
     */
    private void stealResourcesFromChests(Raid raid) {
        raid.phase = "LOOTING";
        int totalStolen = 0;

        for (BlockPos chestPos : raid.soldierToChestMap.values()) {
            // Simulate resource stealing from chest
            // Each chest contains 10-20 items
            int stolen = 10 + new java.util.Random().nextInt(11);
            totalStolen += stolen;

            LOGGER.debug("Raid {}: {} items stolen from chest at {}", raid.raidId, stolen, chestPos);
        }

        // Overwrites rather than adds, so any earlier resourcesStolen value is replaced.
        raid.resourcesStolen = totalStolen;
        LOGGER.info("Raid {}: Total resources stolen: {}", raid.raidId, totalStolen);
    }

    /**
     * Return all soldiers to their home base.
     */
    private void returnSoldiersToHomeBase(Raid raid) {
        raid.phase = "ESCAPING";

        for (UUID soldierUUID : raid.soldierToChestMap.keySet()) {
            LOGGER.debug("Raid {}: Soldier {} returning home", raid.raidId, soldierUUID);
        }

        // ESCAPING is set only briefly; nothing outside this method can observe it between these
        // two assignments.
        raid.phase = "COMPLETED";
        raid.completionTime = System.currentTimeMillis();
        // The raid ends here, so a later completeRaid or failRaid for it finds nothing and sends
        // no signals twice.
        activeRaids.remove(raid.raidId);
        LOGGER.info("Raid {}: All soldiers returned home with {} resources", raid.raidId, raid.resourcesStolen);
        // Quest progress is sent only on success; failRaid sends the market signal alone.
        submitRaidQuestProgress(raid);
        submitRaidMarketSignal(raid, true);
    }

    /**
     * Update a raid with current status.
     */
    public void updateRaid(UUID raidId, String phase, int completedSoldiers) {
        Raid raid = activeRaids.get(raidId);
        if (raid != null) {
            raid.phase = phase;
            raid.completedSoldiers = completedSoldiers;
            LOGGER.debug("Raid {} updated: phase={}, completed={}/{}",
                raidId, phase, completedSoldiers, raid.soldierToChestMap.size());
        }
    }

    /**
     * Complete a raid and report results.
     */
    public void completeRaid(UUID raidId, int resourcesStolen) {
        // Removing first means a second completeRaid or a failRaid on the same id finds nothing
        // and sends no signals twice.
        Raid raid = activeRaids.remove(raidId);
        if (raid != null) {
            raid.phase = "COMPLETED";
            raid.resourcesStolen = resourcesStolen;
            LOGGER.info("Raid {} completed successfully: {} resources stolen", raidId, resourcesStolen);
            submitRaidQuestProgress(raid);
            submitRaidMarketSignal(raid, true);
        }
    }

    /**
     * Mark a raid as failed with reason.
     */
    public void failRaid(UUID raidId, String reason) {
        Raid raid = activeRaids.remove(raidId);
        if (raid != null) {
            raid.phase = "FAILED";
            raid.failureReason = reason;
            LOGGER.warn("Raid {} failed: {}", raidId, reason);
            submitRaidMarketSignal(raid, false);
        }
    }

    /**
     * Get a raid by ID.
     */
    public Raid getRaid(UUID raidId) {
        return activeRaids.get(raidId);
    }

    /**
     * Get all active raids.
     */
    public Collection<Raid> getActiveRaids() {
        return new ArrayList<>(activeRaids.values());
    }

    /**
     * Check if a raid is active.
     */
    public boolean isRaidActive(UUID raidId) {
        return activeRaids.containsKey(raidId);
    }

    /**
     * Get count of active raids for a player.
     */
    public int getActiveRaidCount(UUID playerId) {
        // Player IDs are compared with equals on each raid; a raid whose playerId is null would
        // throw here.
        return (int) activeRaids.values().stream()
            .filter(r -> r.playerId.equals(playerId))
            .count();
    }

    private void submitRaidQuestProgress(Raid raid) {
        // Raids with no target city, and levels with no server, send no quest progress.
        if (raid == null || raid.targetCityId == null || this.level.getServer() == null) {
            return;
        }
        ServerPlayer player = this.level.getServer().getPlayerList().getPlayer(raid.playerId);
        // Offline players get no quest credit; the progress is not queued for later.
        if (player == null) {
            return;
        }
        String target = raid.targetCityId.toString();
        DailyQuestRuntimeProgressV55.submitObjective(player, "RAID_BASE", target, 1);
        DailyQuestRuntimeProgressV55.submitObjective(player, "RAID_WON", target, 1);
    }

    private void submitRaidMarketSignal(Raid raid, boolean success) {
        if (raid == null || raid.targetCityId == null || this.level.getServer() == null) {
            return;
        }
        // The player may be null when offline; it is passed on to the bridge unchanged.
        ServerPlayer player = this.level.getServer().getPlayerList().getPlayer(raid.playerId);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("raidId", raid.raidId.toString());
        metadata.addProperty("soldiers", raid.soldierToChestMap.size());
        metadata.addProperty("resourcesStolen", raid.resourcesStolen);
        // For raids completed through startRaid this is the time since start, measured when the
        // signal is sent.
        metadata.addProperty("durationMs", raid.getDurationMillis());
        if (raid.failureReason != null) {
            metadata.addProperty("failureReason", raid.failureReason);
        }
        TownReputationMarketBridgeV62.submitCityEvent(
            this.level,
            player,
            success ? "RAID_SUCCESS" : "RAID_FAILED",
            raid.targetCityId,
            null,
            success ? -18.0 : 6.0,
            success ? 6.0 : 3.0,
            success ? "Raid stole resources from target city" : "Raid failed before extracting value",
            metadata
        );
    }
}
