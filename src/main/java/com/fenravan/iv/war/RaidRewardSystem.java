package com.fenravan.iv.war;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raid reward system for distributing loot to players.
 * Calculates and awards resources based on raid success and loot value.
 */
public class RaidRewardSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaidRewardSystem.class);

    // Base currency reward for successful raids
    private static final int BASE_CURRENCY_REWARD = 100;

    // Percentage chance for bonus item drop
    private static final int BONUS_GEM_CHANCE = 30;

    // Number of bonus gems awarded
    private static final int GEM_REWARD_COUNT = 3;

    /**
     * Distribute raid rewards to the player.
     */
    public static void distributeRaidRewards(ServerPlayer player, UUID raidId, ServerLevel level) {
        RaidResourceStealingSystem.RaidLootData lootData = RaidResourceStealingSystem.getLootData(raidId);
        // Rewards need loot data, so this must run before completeRaidLooting removes it.
        if (lootData == null) {
            LOGGER.warn("No loot data found for raid {}", raidId);
            return;
        }

        // Calculate reward multiplier based on loot value
        float multiplier = calculateRewardMultiplier(lootData.totalValue);

        // Distribute stolen items to player inventory
        distributeStolenItems(player, lootData.stolenItems, level);

        // Award currency as gold nuggets
        distributeCurrencyReward(player, lootData.totalValue, multiplier, level);

        // Random and milestone bonus rewards
        distributeBonusRewards(player, lootData, level);

        // Send success message to player
        notifyRewardDistribution(player, lootData, multiplier);

        LOGGER.info("Distributed raid rewards to {} for raid {}: {} value, {} multiplier",
            player.getGameProfile().getName(), raidId, lootData.totalValue, multiplier);
    }

    /**
     * Calculate reward multiplier based on total loot value.
     */
    private static float calculateRewardMultiplier(int raidValue) {
        // Thresholds are checked from highest down; exactly 500 gives 1.5, and 99 gives 0.8.
        if (raidValue >= 1000) return 2.0f;      // Massive haul: 2x reward
        if (raidValue >= 500) return 1.5f;       // Large haul: 1.5x reward
        if (raidValue >= 200) return 1.2f;       // Good haul: 1.2x reward
        if (raidValue >= 100) return 1.0f;       // Average haul: 1x reward
        return 0.8f;                             // Small haul: 0.8x reward
    }

    /**
     * Distribute stolen items to player's inventory.
     */
    private static void distributeStolenItems(ServerPlayer player, List<ItemStack> items, ServerLevel level) {
        for (ItemStack item : items) {
            // Copies each stack so the stored loot list is left unchanged by addItem shrinking the
            // stack.
            ItemStack stack = item.copy();
            // After addItem, the stack holds what is left over, so only the part that did not
            // fit is dropped.
            if (!player.addItem(stack) || !stack.isEmpty()) {
                // Drop what did not fit on the ground
                ItemEntity entityItem = new ItemEntity(
                    level,
                    player.getX(), player.getY() + 1, player.getZ(),
                    stack
                );
                level.addFreshEntity(entityItem);
            }
        }
        LOGGER.debug("Distributed {} stolen items to {}", items.size(), player.getGameProfile().getName());
    }

    /**
     * Award currency reward based on loot value.
     */
    private static void distributeCurrencyReward(ServerPlayer player, int raidValue, float multiplier, ServerLevel level) {
        // Value 250 gives multiplier 1.2 and 100 * 1.2 * 2.5 = 300; a value of 0 still yields at
        // least 1.
        int currencyAmount = Math.max(1, (int)(BASE_CURRENCY_REWARD * multiplier * (raidValue / 100.0f)));

        // Award as gold nuggets (raid currency representation)
        ItemStack currency = new ItemStack(Items.GOLD_NUGGET, Math.min(64, currencyAmount));
        if (!player.addItem(currency) || !currency.isEmpty()) {
            ItemEntity entityItem = new ItemEntity(
                level,
                player.getX(), player.getY() + 1, player.getZ(),
                currency
            );
            level.addFreshEntity(entityItem);
        }
        LOGGER.debug("Awarded {} currency to {}", currencyAmount, player.getGameProfile().getName());
    }

    /**
     * Award bonus rewards for exceptional raids.
     */
    private static void distributeBonusRewards(ServerPlayer player, RaidResourceStealingSystem.RaidLootData lootData, ServerLevel level) {
        // Random bonus gem award
        if (Math.random() * 100 < BONUS_GEM_CHANCE) {
            ItemStack bonusGems = new ItemStack(Items.LAPIS_LAZULI, GEM_REWARD_COUNT);
            if (!player.addItem(bonusGems) || !bonusGems.isEmpty()) {
                ItemEntity entityItem = new ItemEntity(
                    level,
                    player.getX(), player.getY() + 1, player.getZ(),
                    bonusGems
                );
                level.addFreshEntity(entityItem);
            }
            player.sendSystemMessage(Component.translatable("raid.bonus_reward", GEM_REWARD_COUNT));
        }

        // Milestone rewards
        if (lootData.getUniqueSoldiers() >= 5) {
            // Bonus emerald for 5+ soldiers
            ItemStack milestoneReward = new ItemStack(Items.EMERALD, 1);
            if (!player.addItem(milestoneReward)) {
                ItemEntity entityItem = new ItemEntity(
                    level,
                    player.getX(), player.getY() + 1, player.getZ(),
                    milestoneReward
                );
                level.addFreshEntity(entityItem);
            }
            player.sendSystemMessage(Component.translatable("raid.milestone_5_soldiers"));
        }
    }

    /**
     * Notify player of raid rewards.
     */
    private static void notifyRewardDistribution(ServerPlayer player, RaidResourceStealingSystem.RaidLootData lootData, float multiplier) {
        player.sendSystemMessage(Component.translatable("raid.separator"));
        player.sendSystemMessage(Component.translatable("raid.success_header"));
        player.sendSystemMessage(Component.translatable("raid.separator_thin"));
        player.sendSystemMessage(Component.translatable("raid.items_looted", lootData.getTotalItemCount()));
        player.sendSystemMessage(Component.translatable("raid.total_value", lootData.totalValue));
        player.sendSystemMessage(Component.translatable("raid.multiplier", String.format("%.1f", multiplier)));
        player.sendSystemMessage(Component.translatable("raid.soldiers_involved", lootData.getUniqueSoldiers()));
        player.sendSystemMessage(Component.translatable("raid.separator"));
    }

    /**
     * Get reward summary for a raid.
     */
    public static String getRewardSummary(UUID raidId) {
        RaidResourceStealingSystem.RaidLootData lootData = RaidResourceStealingSystem.getLootData(raidId);
        if (lootData == null) {
            return "Keine Belohnung verfügbar";
        }

        float multiplier = calculateRewardMultiplier(lootData.totalValue);
        // Unlike the reward paid out, this figure has no minimum of 1 or cap of 64, so it can
        // differ from what the player actually receives.
        int currencyReward = (int)(BASE_CURRENCY_REWARD * multiplier * (lootData.totalValue / 100.0f));

        return String.format(
            "§a✓ Beute: %d Items | Währung: %d | Multiplikator: %.1fx",
            lootData.getTotalItemCount(), currencyReward, multiplier
        );
    }
}
