/*
 * Collects a quest's rewards in the order they are added and draws them either as animated cards
 * in a row or as flat rows in a column. Each render call first recomputes animationProgress from
 * wall-clock time since construction, and the card drawing reads that value for its slide-in and
 * fade-in. As a result, isAnimationComplete reports the state at the most recent render rather
 * than at the current time.
 */
package com.fenravan.iv.client.screen;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quest reward card renderer
 * Displays visual feedback for quest rewards earned
 */
public class QuestRewardVisualization {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuestRewardVisualization.class);

    private final String questId;
    private final String questName;
    private final Map<String, RewardItem> rewards;
    /**
     * Set once in the constructor, so the animation clock starts at construction, not at the first
     * render.
     */
    private long createdTime = 0;
    private static final long ANIMATION_DURATION = 1500; // 1.5 seconds
    /**
     * Runs from 0 to 1 over ANIMATION_DURATION.
     */
    private float animationProgress = 0;

    /**
     * Reward item to display
     */
    public static class RewardItem {
        public String type; // currency, item, reputation, experience
        public String label;
        public int amount;
        public String rarity; // common, uncommon, rare, epic, legendary
        public String icon;

        public RewardItem(String type, String label, int amount, String rarity) {
            this.type = type;
            this.label = label;
            this.amount = amount;
            this.rarity = rarity;
            // The icon is chosen once, here, from type, so changing type later does not update it.
            // Unknown types get "?", and a null type throws in the switch.
            this.icon = getIconForType(type);
        }

        private static String getIconForType(String type) {
            return switch (type) {
                case "currency" -> "\ud83d\udcb0";
                case "item" -> "\ud83c\udf81";
                case "reputation" -> "\ud83d\udcdc";
                case "experience" -> "\u2b50";
                default -> "?";
            };
        }
    }

    public QuestRewardVisualization(String questId, String questName) {
        this.questId = questId;
        this.questName = questName;
        this.rewards = new LinkedHashMap<>();
        this.createdTime = System.currentTimeMillis();

        LOGGER.debug("Quest reward visualization created: {}", questName);
    }

    /**
     * Add reward to display
     */
    public void addReward(String type, String label, int amount, String rarity) {
        RewardItem item = new RewardItem(type, label, amount, rarity);
        // The nanoTime suffix makes each key distinct, so adding the same type twice keeps both
        // entries; LinkedHashMap preserves the order of adds, which sets the draw order.
        rewards.put(type + "_" + System.nanoTime(), item);
        LOGGER.debug("Added reward: {} x{}", label, amount);
    }

    /**
     * Render rewards horizontally
     */
    public void renderHorizontal(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y, int maxWidth) {
        updateAnimation();

        int currentX = x;
        int index = 0;

        for (RewardItem reward : rewards.values()) {
            // Cards are 60 px wide on a 65 px stride, and drawing stops at the first card that
            // would overflow. With maxWidth 200, cards start at 0, 65 and 130, and the fourth (195
            // + 60 = 255) is dropped.
            if (currentX + 60 > x + maxWidth) break;

            renderRewardItem(guiGraphics, minecraft, currentX, y, reward, index);
            currentX += 65;
            index++;
        }
    }

    /**
     * Render rewards vertically
     */
    public void renderVertical(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y, int maxHeight) {
        updateAnimation();

        int currentY = y;
        int index = 0;

        for (RewardItem reward : rewards.values()) {
            // Rows are drawn 20 px tall on a 26 px stride but need 25 px of room. With maxHeight
            // 60, rows fit at 0 and 26, and the third (52 + 25 = 77) is dropped.
            if (currentY + 25 > y + maxHeight) break;

            renderRewardItemVertical(guiGraphics, minecraft, x, currentY, reward, index);
            currentY += 26;
            index++;
        }
    }

    private void renderRewardItem(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y, RewardItem reward, int index) {
        int itemWidth = 60;
        int itemHeight = 40;

        // Animation offset
        int offsetY = (int) ((1 - animationProgress) * 20);

        // Background with rarity color
        int bgColor = getRarityColor(reward.rarity);
        // Keeps the alpha and halves each RGB channel, with the 0x7F7F7F mask clearing the bit
        // shifted in from the neighbouring channel; for example, 0xFF0088FF becomes 0xFF00447F.
        int bgLiteColor = (bgColor & 0xFF000000) | ((bgColor >> 1) & 0x7F7F7F);
        guiGraphics.fill(x, y + offsetY, x + itemWidth, y + offsetY + itemHeight, bgLiteColor);
        // The inner fill uses the full rarity colour with its alpha ramped from 0 to 255 by
        // animationProgress, so it fades in over the darker border.
        guiGraphics.fill(x + 1, y + offsetY + 1, x + itemWidth - 1, y + offsetY + itemHeight - 1,
                         ((int)(animationProgress * 255) << 24) | (bgColor & 0xFFFFFF));

        // Top accent line
        guiGraphics.fill(x, y + offsetY, x + itemWidth, y + offsetY + 2, bgColor);

        // Icon, non-translatable
        guiGraphics.drawCenteredString(minecraft.font, Component.literal(reward.icon), x + itemWidth / 2, y + offsetY + 6, 0xFFFFFF);

        // Amount
        guiGraphics.drawCenteredString(minecraft.font, Component.literal(String.valueOf(reward.amount)), x + itemWidth / 2, y + offsetY + 16, 0xFFFFFF);

        // Label (truncated)
        String displayLabel = reward.label.length() > 8 ? reward.label.substring(0, 5) + "..." : reward.label;
        guiGraphics.drawCenteredString(minecraft.font, Component.literal(displayLabel), x + itemWidth / 2, y + offsetY + 27, 0xCCCCCC);
    }

    private void renderRewardItemVertical(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y, RewardItem reward, int index) {
        int itemHeight = 20;

        // Background
        int bgColor = getRarityColor(reward.rarity);
        int bgLiteColor = (bgColor & 0xFF000000) | ((bgColor >> 1) & 0x7F7F7F);
        // Fixed at 200 px wide and not animated, unlike the horizontal cards.
        guiGraphics.fill(x, y, x + 200, y + itemHeight, bgLiteColor);

        // Icon and text, non-translatable
        guiGraphics.drawString(minecraft.font, Component.literal(reward.icon), x + 4, y + 5, 0xFFFFFF);
        String displayText = String.format("%s x%d", reward.label, reward.amount);
        guiGraphics.drawString(minecraft.font, Component.literal(displayText), x + 20, y + 5, getRarityTextColor(reward.rarity));
    }

    private void updateAnimation() {
        long elapsed = System.currentTimeMillis() - createdTime;
        // For example, 750 ms elapsed gives 0.5, and the value is capped at 1 from 1500 ms on.
        animationProgress = Math.min(1.0f, (float) elapsed / ANIMATION_DURATION);
    }

    private int getRarityColor(String rarity) {
        // null is treated as common, and any unmatched string gets the same default.
        return switch (rarity != null ? rarity : "common") {
            case "legendary" -> 0xFFFF8800; // Orange
            case "epic" -> 0xFFAA00FF;      // Purple
            case "rare" -> 0xFF0088FF;      // Blue
            case "uncommon" -> 0xFF00AA00;  // Green
            default -> 0xFF888888;         // Gray
        };
    }

    private int getRarityTextColor(String rarity) {
        return switch (rarity != null ? rarity : "common") {
            case "legendary" -> 0xFFFFAA00;
            case "epic" -> 0xFFEE82EE;
            case "rare" -> 0xFF87CEEB;
            case "uncommon" -> 0xFF90EE90;
            default -> 0xFFCCCCCC;
        };
    }

    /**
     * Get number of rewards
     */
    public int getRewardCount() {
        return rewards.size();
    }

    /**
     * Check if animation is complete
     */
    public boolean isAnimationComplete() {
        // Only updated inside the render methods, so it stays false until a render runs after 1500
        // ms.
        return animationProgress >= 1.0f;
    }

    /**
     * Get quest ID
     */
    public String getQuestId() {
        return questId;
    }

    /**
     * Get quest name
     */
    public String getQuestName() {
        return questName;
    }

    /**
     * Get all rewards
     */
    public Map<String, RewardItem> getRewards() {
        // Returns a new HashMap, so callers cannot change this map, but the RewardItem objects are
        // shared and the order of adds is not kept.
        return new HashMap<>(rewards);
    }
}
