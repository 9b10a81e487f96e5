package com.fenravan.iv.war;

import com.fenravan.iv.net.s2c.war.RaidProgressS2C;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles packet updates for raid status broadcasts
 */
public class RaidWebSocketHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RaidWebSocketHandler.class);

    // Update frequency: every N ticks during raid execution
    private static final int RAID_UPDATE_INTERVAL = 20; // 1 second

    // Active raid subscriptions: raidUUID -> subscription
    private static final Map<UUID, RaidUpdateSubscription> subscriptions = new ConcurrentHashMap<>();

    // Tick counter for update frequency
    private static int tickCounter = 0;

    /**
     * Subscribe a player to raid updates
     */
    public static void subscribeToRaid(ServerPlayer player, UUID raidId) {
        RaidUpdateSubscription sub = new RaidUpdateSubscription(player, raidId);
        // One subscriber per raid: subscribing another player to the same raid replaces the
        // previous one.
        subscriptions.put(raidId, sub);
        LOGGER.info("Player {} subscribed to raid updates for {}", player.getName().getString(), raidId);
    }

    /**
     * Remove the update subscription of a raid
     */
    public static void unsubscribeFromRaid(UUID raidId) {
        subscriptions.remove(raidId);
        LOGGER.info("Raid {} unsubscribed from updates", raidId);
    }

    /**
     * Send raid progress update to a subscribed player
     */
    public static void sendRaidUpdate(ServerPlayer player, RaidProgressS2C packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Update and broadcast raid progress
     */
    public static void updateRaidProgress(ServerLevel level, UUID raidId,
                                          String phaseName, int completedSoldiers, int totalSoldiers,
                                          float lootedPercentage, String statusMessage) {

        // Get current raid data
        var raidSystem = com.fenravan.iv.war.RaidPlanningSystem.getInstance(level);
        // The planning system is updated even when no player is subscribed.
        raidSystem.updateRaid(raidId, phaseName, completedSoldiers);

        // Find subscription and send update
        RaidUpdateSubscription sub = subscriptions.get(raidId);
        if (sub != null && sub.player != null) {
            sub.lastCompletedSoldiers = completedSoldiers;
            sub.lastTotalSoldiers = totalSoldiers;
            sub.lastLootedPercentage = lootedPercentage;
            RaidProgressS2C packet = new RaidProgressS2C(
                raidId,
                phaseName,
                completedSoldiers,
                totalSoldiers,
                lootedPercentage,
                statusMessage
            );
            sendRaidUpdate(sub.player, packet);
        }
    }

    /**
     * Handle raid phase transition
     */
    public static void transitionRaidPhase(ServerLevel level, UUID raidId, String newPhase) {
        RaidUpdateSubscription sub = subscriptions.get(raidId);
        if (sub != null) {
            String statusMessage = getPhaseTransitionMessage(newPhase);
            // Reuses the last known counters, so only the phase and message change.
            updateRaidProgress(level, raidId, newPhase,
                sub.lastCompletedSoldiers, sub.lastTotalSoldiers,
                sub.lastLootedPercentage, statusMessage);
        }
    }

    /**
     * Complete a running raid successfully
     */
    public static void completeRaidSuccessfully(ServerLevel level, UUID raidId, int resourcesStolen) {
        // Removing first means a second completion or failure call for this raid finds no
        // subscription and sends no packet.
        RaidUpdateSubscription sub = subscriptions.remove(raidId);
        // Update RaidPlanningSystem
        var raidSystem = com.fenravan.iv.war.RaidPlanningSystem.getInstance(level);
        raidSystem.completeRaid(raidId, resourcesStolen);
        if (sub != null) {
            String statusMessage = String.format(
                "Überfall erfolgreich! %d Ressourcen geplündert.",
                resourcesStolen);

            // Completed count is set to the total and loot to 100% regardless of the stored
            // progress.
            RaidProgressS2C packet = new RaidProgressS2C(
                raidId,
                "COMPLETED",
                sub.lastTotalSoldiers,
                sub.lastTotalSoldiers,
                1.0f,
                statusMessage
            );
            sendRaidUpdate(sub.player, packet);

            LOGGER.info("Raid {} completed successfully", raidId);
        }
    }

    /**
     * Fail a running raid
     */
    public static void failRaid(ServerLevel level, UUID raidId, String reason) {
        RaidUpdateSubscription sub = subscriptions.remove(raidId);
        // Update RaidPlanningSystem
        var raidSystem = com.fenravan.iv.war.RaidPlanningSystem.getInstance(level);
        raidSystem.failRaid(raidId, reason);
        if (sub != null) {
            String statusMessage = "Überfall fehlgeschlagen: " + reason;

            RaidProgressS2C packet = new RaidProgressS2C(
                raidId,
                "FAILED",
                sub.lastCompletedSoldiers,
                sub.lastTotalSoldiers,
                sub.lastLootedPercentage,
                statusMessage
            );
            sendRaidUpdate(sub.player, packet);

            LOGGER.info("Raid {} failed: {}", raidId, reason);
        }
    }

    /**
     * Process all active raids (called from server tick)
     */
    public static void processActiveRaids() {
        // Shared across all raids; updates happen once every 20 calls, not per raid.
        tickCounter++;
        if (tickCounter >= RAID_UPDATE_INTERVAL) {
            tickCounter = 0;

            // Update all active subscriptions with simulated progress increments
            for (RaidUpdateSubscription sub : new ArrayList<>(subscriptions.values())) {
                // A dead or missing player drops the whole subscription without calling failRaid
                // in the planning system.
                if (sub.player != null && sub.player.isAlive()) {
                    // Increment soldier count (simulated)
                    sub.lastCompletedSoldiers = Math.min(
                        sub.lastCompletedSoldiers + 1,
                        sub.lastTotalSoldiers);

                    // Increment looted (simulated)
                    if (sub.lastLootedPercentage < 0.95f) {
                        // Float steps of 0.05 stop once the value reaches 0.95 or more, so it ends
                        // near 1.0 but may not equal it exactly.
                        sub.lastLootedPercentage += 0.05f;
                    }
                } else {
                    // Player missing or dead, unsubscribe
                    subscriptions.remove(sub.raidId);
                }
            }
        }
    }

    /**
     * Get status message for phase transition
     */
    private static String getPhaseTransitionMessage(String phase) {
        return switch (phase) {
            case "PLANNING" -> "Überfall wird geplant...";
            case "INFILTRATING" -> "Soldaten infiltrieren die Zone...";
            case "LOOTING" -> "Ressourcen werden geplündert...";
            case "ESCAPING" -> "Soldaten flüchten mit der Beute...";
            case "COMPLETED" -> "Überfall erfolgreich abgeschlossen!";
            case "FAILED" -> "Überfall fehlgeschlagen!";
            // Any phase name not listed, including different case, gets the unknown status text.
            default -> "Überfall Status unbekannt";
        };
    }

    /**
     * Tracking for raid update subscriptions
     */
    private static class RaidUpdateSubscription {
        final ServerPlayer player;
        final UUID raidId;
        int lastCompletedSoldiers = 0;
        int lastTotalSoldiers = 0;
        float lastLootedPercentage = 0.0f;

        RaidUpdateSubscription(ServerPlayer player, UUID raidId) {
            this.player = player;
            this.raidId = raidId;
        }
    }

    /**
     * Get current active raids count
     */
    public static int getActiveRaidCount() {
        return subscriptions.size();
    }
}
