package com.fenravan.iv.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refugee Health Status Widget
 * Compact widget displaying refugee health/status
 * Shows: Name, health bar, morale, food bar, integration days
 */
public class RefugeeHealthStatusWidget {
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeHealthStatusWidget.class);

    private final String refugeeId;
    private final String refugeeName;
    /**
     * These defaults are shown until updateStats is first called.
     */
    private float health = 100.0f;
    private float morale = 75.0f;
    private float hunger = 50.0f;
    private int integrationDays = 0;

    private static final int WIDGET_WIDTH = 150;
    private static final int WIDGET_HEIGHT = 70;

    /**
     * Create refugee health widget
     *
     * @param refugeeId Refugee ID
     * @param refugeeName Refugee name
     */
    public RefugeeHealthStatusWidget(String refugeeId, String refugeeName) {
        this.refugeeId = refugeeId;
        this.refugeeName = refugeeName;
        LOGGER.debug("Created health widget for refugee: {}", refugeeName);
    }

    /**
     * Update refugee stats
     *
     * @param health Current health 0-100
     * @param morale Current morale 0-100
     * @param hunger Current hunger 0-100
     * @param integrationDays Days since integration started
     */
    public void updateStats(float health, float morale, float hunger, int integrationDays) {
        // Health, morale and hunger are clamped to the range 0 to 100. This keeps the bar widths
        // within barWidth and non-negative.
        this.health = Math.max(0, Math.min(100, health));
        this.morale = Math.max(0, Math.min(100, morale));
        this.hunger = Math.max(0, Math.min(100, hunger));
        // integrationDays is stored unclamped, so negative values are displayed as given.
        this.integrationDays = integrationDays;
    }

    /**
     * Render widget on screen
     *
     * @param guiGraphics Graphics context
     * @param minecraft Minecraft instance
     * @param x Left position
     * @param y Top position
     */
    public void render(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        // Background
        guiGraphics.fill(x, y, x + WIDGET_WIDTH, y + WIDGET_HEIGHT, 0xC0202020);
        // Border drawn as a 1 px larger rectangle around the background.
        guiGraphics.fill(x - 1, y - 1, x + WIDGET_WIDTH + 1, y + WIDGET_HEIGHT + 1, 0xFF333333);

        // Name
        drawName(guiGraphics, minecraft, x, y);

        // Health bar
        drawHealthBar(guiGraphics, minecraft, x, y + 12);

        // Morale status
        drawMoraleStatus(guiGraphics, minecraft, x, y + 25);

        // Hunger bar
        drawHungerBar(guiGraphics, minecraft, x, y + 38);

        // Integration info
        drawIntegrationInfo(guiGraphics, minecraft, x, y + 51);
    }

    /**
     * Draw refugee name
     */
    private void drawName(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        // Names longer than 16 characters become 13 characters plus "...", totalling 16. This
        // keeps them inside the 150 px width.
        String displayName = refugeeName.length() > 16 ? refugeeName.substring(0, 13) + "..." : refugeeName;
        guiGraphics.drawString(minecraft.font,
                Component.literal(displayName),
                x + 4, y + 2, 0xFFFFFFFF);
    }

    /**
     * Draw health bar (0-100)
     */
    private void drawHealthBar(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        int barWidth = WIDGET_WIDTH - 8;
        int barHeight = 6;

        // Background
        guiGraphics.fill(x + 4, y, x + 4 + barWidth, y + barHeight, 0xFF555555);

        // Health fill
        int fillColor = getHealthColor(health);
        // Truncated pixel width. With barWidth 142 and health 50, 71 px are filled. At health 0
        // the width is 0 and the fill is empty.
        int filledWidth = (int) (barWidth * health / 100.0f);
        guiGraphics.fill(x + 4, y, x + 4 + filledWidth, y + barHeight, fillColor);

        // Label
        String label = String.format(Component.translatable("screen.intelligentvillagers.refugee_health.hp").getString(), health);
        // The label is drawn right-aligned on the name's line, above the bar.
        guiGraphics.drawString(minecraft.font,
                Component.literal(label),
                x + 4 + barWidth - minecraft.font.width(label), y - 10, 0xFFFFFFFF);
    }

    /**
     * Draw morale with emoji
     */
    private void drawMoraleStatus(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        String moraleEmoji;
        int moraleColor;

        // Thresholds are inclusive: morale of exactly 75 counts as happy, and exactly 50 as
        // neutral.
        if (morale >= 75) {
            moraleEmoji = "😊 " + Component.translatable("screen.intelligentvillagers.refugee_health.happy").getString();
            moraleColor = 0xFF00FF00;
        } else if (morale >= 50) {
            moraleEmoji = "😐 " + Component.translatable("screen.intelligentvillagers.refugee_health.neutral").getString();
            moraleColor = 0xFF00AAAA;
        } else {
            moraleEmoji = "😢 " + Component.translatable("screen.intelligentvillagers.refugee_health.sad").getString();
            moraleColor = 0xFFAA0000;
        }

        guiGraphics.drawString(minecraft.font,
                Component.literal(moraleEmoji),
                x + 4, y, moraleColor);

        // Percentage
        String percentage = String.format("(%.0f%%)", morale);
        guiGraphics.drawString(minecraft.font,
                Component.literal(percentage),
                x + 90, y, 0xFFFFFFFF);
    }

    /**
     * Draw food bar (0-100 hunger, higher is hungrier)
     */
    private void drawHungerBar(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        int barWidth = WIDGET_WIDTH - 8;
        int barHeight = 4;

        // Background
        guiGraphics.fill(x + 4, y, x + 4 + barWidth, y + barHeight, 0xFF555555);

        // Food fill (inverted - shrinks as hunger rises)
        int filledWidth = (int) (barWidth * (100 - hunger) / 100.0f);
        guiGraphics.fill(x + 4, y, x + 4 + filledWidth, y + barHeight, 0xFFFF8800);

        // Label
        guiGraphics.drawString(minecraft.font,
                Component.translatable("screen.intelligentvillagers.refugee_health.food"),
                x + 4, y - 6, 0xFFFFFFFF);
    }

    /**
     * Draw integration status
     */
    private void drawIntegrationInfo(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        // The translated pattern receives an int, so it needs an integer specifier such as %d.
        String integrationLabel = String.format(
            Component.translatable("screen.intelligentvillagers.refugee_health.day").getString(),
            integrationDays
        );
        guiGraphics.drawString(minecraft.font,
                Component.literal(integrationLabel),
                x + 4, y, 0xFF00AAAA);
    }

    /**
     * Get color for health level
     */
    private int getHealthColor(float health) {
        // Thresholds are exclusive, unlike morale: health of exactly 75 is cyan, 50 is orange and
        // 25 is red.
        if (health > 75) return 0xFF00FF00;      // Green
        if (health > 50) return 0xFF00AAAA;      // Cyan
        if (health > 25) return 0xFFFFAA00;      // Orange
        return 0xFFAA0000;                       // Red
    }

    /**
     * Check if mouse is over this widget
     */
    public boolean isMouseOver(int mouseX, int mouseY, int widgetX, int widgetY) {
        // Half-open bounds: the right and bottom edges are outside the widget. Callers must pass
        // the same x and y they passed to render.
        return mouseX >= widgetX && mouseX < widgetX + WIDGET_WIDTH &&
               mouseY >= widgetY && mouseY < widgetY + WIDGET_HEIGHT;
    }

    // ===== Getters =====

    public String getRefugeeId() {
        return refugeeId;
    }

    public String getRefugeeName() {
        return refugeeName;
    }

    public float getHealth() {
        return health;
    }

    public float getMorale() {
        return morale;
    }
}
