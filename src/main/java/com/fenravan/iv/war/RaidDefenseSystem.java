/*
 * Keeps a record for each raid, keyed by raid id, and reports results to the defending player. The
 * expected order of calls is: detectRaid creates the record, deployDefense activates it,
 * engageRaiders is called once per fight, and checkDefenseSuccess turns the fights won into a
 * verdict. After that, completeDefense stores the verdict the caller passes in, messages the
 * player and adjusts reputation, and awardDefenseRewards pays out only for a stored success. All
 * state sits in one static map shared by every level and player, and each record is reached only
 * through its raid id.
 */
package com.fenravan.iv.war;

import com.fenravan.iv.city.CityRelationshipSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enhanced Raid Defense System.
 * Provides intelligent defense mechanisms and rewards for successful raid defense.
 */
public class RaidDefenseSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(RaidDefenseSystem.class);

    private static final int DETECTION_RADIUS = 50;
    /**
     * Compared against the percentage of engagements the guards won, not against a number of
     * guards.
     */
    private static final int DEFENSE_SUCCESS_THRESHOLD = 75;  // 75% guards success rate
    /**
     * deployDefense rejects smaller forces and leaves the record inactive and unchanged.
     */
    private static final int MIN_GUARDS_NEEDED = 3;

    /**
     * Static, so records live across levels and calls until replaced; detectRaid with an id
     * already present overwrites the record and its counters.
     */
    private static final Map<UUID, DefenseData> activeDefenses = new HashMap<>();

    /**
     * Defense data class.
     */
    public static class DefenseData {
        public final UUID raidId;
        public final ServerPlayer defendingPlayer;
        public boolean defenseActive;
        public boolean defenseComplete;
        public boolean defenseSuccessful;
        public int guardsDeployed;
        public int guardsEngaged;
        public int guardsWon;
        public int raidersEngaged;
        /**
         * guardsWon and raidersWon count engagements won, one point per engagement, whatever the
         * sizes involved.
         */
        public int raidersWon;
        public int engagementCount;
        /**
         * Epoch milliseconds; each stays 0 until deployDefense or completeDefense sets it.
         */
        public long defenseStartTime;
        public long defenseEndTime;

        public DefenseData(UUID raidId, ServerPlayer defender) {
            this.raidId = raidId;
            this.defendingPlayer = defender;
            this.defenseActive = false;
            this.defenseComplete = false;
            this.defenseSuccessful = false;
            this.guardsDeployed = 0;
            this.guardsEngaged = 0;
            this.guardsWon = 0;
            this.raidersEngaged = 0;
            this.raidersWon = 0;
            this.engagementCount = 0;
            this.defenseStartTime = 0;
            this.defenseEndTime = 0;
        }

        public long getDefenseDuration() {
            // Integer division truncates to whole seconds, so 90500 ms gives 90.
            return (defenseEndTime - defenseStartTime) / 1000;
        }
    }

    /**
     * Detect an incoming raid.
     */
    public static void detectRaid(UUID raidId, ServerPlayer defendingPlayer, ServerLevel level) {
        DefenseData defense = new DefenseData(raidId, defendingPlayer);
        // A record is created even when the raid is later never deployed, so status and summary
        // calls can find it.
        activeDefenses.put(raidId, defense);

        defendingPlayer.sendSystemMessage(
            Component.translatable("message.intelligentvillagers.raid.detected")
                .withStyle(ChatFormatting.RED)
        );

        LOGGER.info("Raid {} detected by {}", raidId, defendingPlayer.getGameProfile().getName());
    }

    /**
     * Deploy defenses.
     */
    public static void deployDefense(UUID raidId, int guardsCount) {
        DefenseData defense = activeDefenses.get(raidId);
        if (defense == null) {
            return;
        }

        // With 2 guards the method logs a warning and returns, so defenseActive stays false and no
        // start time is recorded.
        if (guardsCount < MIN_GUARDS_NEEDED) {
            LOGGER.warn("Insufficient guards for defense: {} < {}", guardsCount, MIN_GUARDS_NEEDED);
            return;
        }

        defense.guardsDeployed = guardsCount;
        defense.defenseActive = true;
        defense.defenseStartTime = System.currentTimeMillis();

        LOGGER.info("Defense deployed for raid {} with {} guards", raidId, guardsCount);
    }

    /**
     * Engage in combat with raiders.
     */
    public static void engageRaiders(UUID raidId, int guardsEngaged, int raidersEngaged) {
        DefenseData defense = activeDefenses.get(raidId);
        if (defense == null) {
            return;
        }

        // The totals add up over all calls, but each engagement's outcome below uses only this
        // call's numbers.
        defense.guardsEngaged += guardsEngaged;
        defense.raidersEngaged += raidersEngaged;
        defense.engagementCount++;

        // Simulate combat outcomes
        float successChance = (guardsEngaged * 1.2f) / (raidersEngaged + 1);
        // Example: 4 guards against 5 raiders gives 4.8 / 6 = 0.8, an 80% chance. The guards
        // always win once guards × 1.2 reaches raiders + 1, and with 0 guards the chance is 0, so
        // the raiders always win.
        if (Math.random() < successChance) {
            defense.guardsWon++;
        } else {
            defense.raidersWon++;
        }

        LOGGER.debug("Raid {} engagement: Guards:{} Raiders:{}",
            raidId, guardsEngaged, raidersEngaged);
    }

    /**
     * Check if defense was successful.
     */
    public static boolean checkDefenseSuccess(UUID raidId) {
        DefenseData defense = activeDefenses.get(raidId);
        if (defense == null) {
            return false;
        }

        // Each engagement adds exactly one win to either side, so this equals the number of
        // decided engagements.
        int totalCombatants = defense.guardsWon + defense.raidersWon;
        if (totalCombatants == 0) {
            return false;  // Not engaged yet
        }

        // Example: 3 wins out of 4 gives 75.0, which meets the threshold. 2 out of 3 gives 66.7,
        // an overrun.
        float successRate = (defense.guardsWon * 100.0f) / totalCombatants;

        boolean success = successRate >= DEFENSE_SUCCESS_THRESHOLD;

        LOGGER.info("Raid {} defense result: {}% success rate - {}",
            raidId, (int) successRate, success ? "DEFENDED" : "OVERRUN");

        return success;
    }

    /**
     * End raid defense and apply results.
     */
    public static void completeDefense(UUID raidId, boolean successful) {
        // Keep the completed entry so rewards and summary can still read it
        DefenseData defense = activeDefenses.get(raidId);
        if (defense == null) {
            return;
        }

        // The outcome comes from the caller's flag, not from checkDefenseSuccess, so the two can
        // disagree if the caller passes something else.
        defense.defenseComplete = true;
        defense.defenseSuccessful = successful;
        defense.defenseEndTime = System.currentTimeMillis();

        // The § codes colour the text green for success and red for failure.
        String message = successful
            ? "§a✓ RAID ABGEWEHRT! Ihre Verteidigungen waren erfolgreich!"
            : "§c✗ RAID ERFOLGREICH! Der Raub konnte nicht verhindert werden.";

        defense.defendingPlayer.sendSystemMessage(
            Component.literal(message)
        );

        // Update city relationships: successful defense increases reputation
        updateRelationshipsAfterDefense(raidId, successful, defense.defendingPlayer.getUUID());

        LOGGER.info("Defense for raid {} completed: {}",
            raidId, successful ? "SUCCESS" : "FAILURE");
    }

    /**
     * Update city relationships after raid defense.
     * Successful defense against raiders increases defender's reputation.
     */
    private static void updateRelationshipsAfterDefense(UUID raidId, boolean successful, UUID defenderId) {
        try {
            CityRelationshipSystem relationshipSystem = CityRelationshipSystem.getInstance();

            // Both sides of the relationship are the defending player's UUID, and the change is
            // +20 on success or −10 on failure.
            if (successful) {
                // Defense success: reputation gain for defending city
                CityRelationshipSystem.CityRelationship rel =
                    relationshipSystem.getOrCreateRelationship(defenderId, defenderId);
                rel.addReputation(20);

                LOGGER.info("Relationships updated: City {} gained reputation for successful defense", defenderId);
            } else {
                // Defense failure: reputation loss
                CityRelationshipSystem.CityRelationship rel =
                    relationshipSystem.getOrCreateRelationship(defenderId, defenderId);
                rel.addReputation(-10);

                LOGGER.info("Relationships updated: City {} reputation affected by failed defense", defenderId);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a failure here does not stop completeDefense
            // from logging its result.
            LOGGER.error("Failed to update relationships after defense", e);
        }
    }

    /**
     * Award defense rewards.
     */
    public static void awardDefenseRewards(UUID raidId, ServerLevel level) {
        DefenseData defense = activeDefenses.get(raidId);
        // Rewards need completeDefense to have recorded a success, and a record still in progress
        // or failed pays nothing.
        if (defense == null || !defense.defenseSuccessful) {
            return;
        }

        // Five ingots per engagement the guards won, so 3 wins give 15.
        ServerPlayer player = defense.defendingPlayer;

        // Award resources for successful defense; drop them if the inventory is full
        ItemStack reward = new ItemStack(Items.IRON_INGOT, defense.guardsWon * 5);
        // Whatever part of the stack the inventory cannot take is dropped as an item one block
        // above the player.
        if (!player.addItem(reward) || !reward.isEmpty()) {
            // Whatever the inventory did not take stays in reward and is dropped one block above
            // the player.
            ItemEntity item = new ItemEntity(level,
                player.getX(), player.getY() + 1.0, player.getZ(), reward);
            level.addFreshEntity(item);
        }

        // The amount is recomputed here because addItem shrinks the reward stack as it inserts it,
        // so the stack's own count may no longer match.
        player.sendSystemMessage(
            Component.literal("§a✓ Verteidigungsprämie: " + (defense.guardsWon * 5) + " Eisenerz")
        );

    }

    /**
     * Get defense status.
     */
    public static @Nullable DefenseData getDefenseStatus(UUID raidId) {
        // Returns null for unknown ids. Otherwise it returns the live record, so changes to its
        // public fields alter the stored defense.
        return activeDefenses.get(raidId);
    }

    /**
     * Get defense summary.
     */
    public static String getDefenseSummary(UUID raidId) {
        DefenseData defense = activeDefenses.get(raidId);
        if (defense == null) {
            return "Keine Verteidigung aktiv";
        }

        // While the defense is incomplete, the summary shows deployment size and engagement count,
        // not the wins.
        if (!defense.defenseComplete) {
            return String.format("§cVerteidigung aktiv | Wachen: %d | Engagements: %d",
                defense.guardsDeployed, defense.engagementCount);
        }

        // The first argument fills the colour code, a for green or c for red. The numbers are
        // engagements won by each side, not surviving soldiers.
        return String.format("§%s%d Wachen vs %d Raider | %s",
            defense.defenseSuccessful ? "a" : "c",
            defense.guardsWon,
            defense.raidersWon,
            defense.defenseSuccessful ? "ABGEWEHRT" : "ÜBERRANNT"
        );
    }
}
