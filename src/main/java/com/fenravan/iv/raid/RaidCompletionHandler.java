package com.fenravan.iv.raid;

import com.fenravan.iv.diplomacy.RaidPlanningSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles raid completion logic including looting, conquest recording, and broadcasting.
 * Coordinates the final outcomes and interactions of a raid mission.
 * 
 * Responsibilities:
 * - Execute looting of captured targets
 * - Record the conquest of the target settlement
 * - Broadcast results to players
 * - Calculate and award rewards
 */
public class RaidCompletionHandler {
    
    /**
     * Triggered when a raid mission completes (success condition met).
     * 
     * Orchestrates:
     * 1. Broadcasting completion to all players
     * 2. Executing loot extraction
     * 3. Recording conquest
     * 4. Awarding rewards
     * 
     * @param level The server level where the raid occurred.
     * @param raidId Unique identifier for the completed raid.
     * @param raid The raid plan details including all targets and assignments.
     * @param conqueror The player who conquered the settlement.
     */
    public static void onRaidComplete(ServerLevel level, UUID raidId, 
                                     RaidPlanningSystem.RaidPlan raid,
                                     ServerPlayer conqueror) {
        // Without a plan only the conqueror is told; no loot, conquest or rewards are processed.
        if (raid == null) {
            if (conqueror != null && !conqueror.isRemoved()) {
                conqueror.displayClientMessage(
                    Component.literal("§4[RAID] Failed - could not locate raid plan!"),
                    false
                );
            }
            return;
        }
        
        // Get list of participating players (in this case, just the conqueror)
        List<ServerPlayer> participants = List.of(conqueror);
        
        // 1. Broadcast completion to all players
        broadcastRaidComplete(level, raid, conqueror);
        
        // 2. Execute looting of captured chests
        LootingSystem.executeLoot(level, raid, participants);
        
        // 3. Record the conquest of the target settlement
        BlockPos targetSettlementCenter = raid.getTargetSettlementCenter();
        // Conquest is recorded only when the plan has a settlement center; rewards are given
        // either way.
        if (targetSettlementCenter != null) {
            RefugeeSpawningHandler.recordConquest(level, targetSettlementCenter, 
                conqueror, System.currentTimeMillis());
        }
        
        // 4. Calculate and award rewards
        Map<String, Integer> rewards = LootingSystem.calculateRewards(raid);
        awardRewards(conqueror, rewards);
    }
    
    /**
     * Sends the translated conquest message to all online players.
     * 
     * @param level The server level.
     * @param raid The completed raid.
     * @param conqueror The conquering player.
     */
    private static void broadcastRaidComplete(ServerLevel level, RaidPlanningSystem.RaidPlan raid, 
                                             ServerPlayer conqueror) {
        // Without a server or player list the broadcast is skipped silently.
        if (level.getServer() == null || level.getServer().getPlayerList() == null) {
            return;
        }
        
        // Send to all players on server
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // The conqueror name is passed as the argument of the translation key, so the key's
            // text must accept one argument.
            player.displayClientMessage(
                Component.translatable("raid.broadcast_conquest", 
                    conqueror.getName().getString()), 
                false
            );
        }
    }
    
    /**
     * Awards experience points to the conqueror and reports the experience
     * and reputation rewards.
     * 
     * @param player The player receiving rewards
     * @param rewards Map of reward types to amounts
     */
    private static void awardRewards(ServerPlayer player, Map<String, Integer> rewards) {
        // Missing keys count as 0, so an empty map grants no experience.
        int experience = rewards.getOrDefault("experience", 0);
        int reputation = rewards.getOrDefault("reputation", 0);
        
        // Award experience
        player.giveExperiencePoints(experience);
        
        // Notify player
        String rewardMsg = String.format("§6[REWARDS] +%d XP, +%d Reputation Points", 
            experience, reputation);
        player.displayClientMessage(Component.literal(rewardMsg), false);
    }
    
    /**
     * Called when a raid fails.
     * Notifies the initiator.
     * 
     * @param level The server level.
     * @param raidId The failed raid ID.
     * @param raid The failed raid plan.
     * @param initiator The player who initiated the raid.
     */
    public static void onRaidFailed(ServerLevel level, UUID raidId,
                                   RaidPlanningSystem.RaidPlan raid,
                                   ServerPlayer initiator) {
        // Only the initiator is notified; the raid ID and plan are not used.
        if (initiator != null && !initiator.isRemoved()) {
            initiator.displayClientMessage(
                Component.literal("§4[RAID] Failed - not all soldiers reached their targets in time!"),
                false
            );
        }
    }
}
