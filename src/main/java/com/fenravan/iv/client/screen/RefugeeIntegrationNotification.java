/*
 * Draws a timed overlay that announces a group of refugees and animates a count of how many have
 * been integrated. The start time is read from the wall clock at construction, and each render
 * call measures elapsed time from it: nothing is drawn once the display duration has passed, and
 * otherwise a progress fraction rises over the first five seconds and then holds at one. That
 * fraction drives both the integrated count in the text and the fill of the progress bar, while
 * isActive and getRemainingTime let the caller tell when to stop rendering it.
 */
package com.fenravan.iv.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification overlay for refugee integration
 * <p>
 * Displays:
 * - Title
 * - Count and origin information
 * - Progress bar for integration
 * - Status messages
 * <p>
 * Window size: 300×60 pixels
 * Position: Top center of screen
 * Duration: 8 seconds (5s integration animation, then held until expiry)
 */
public class RefugeeIntegrationNotification {
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeIntegrationNotification.class);

    private final String refugeeName;
    private final int refugeeCount;
    /**
     * Recomputed from elapsed time on every render call rather than accumulated.
     */
    private int currentIntegrated = 0;
    private long startTime;
    /**
     * Milliseconds after startTime during which render still draws.
     */
    private long displayDuration = 8000;  // 8 seconds
    private float targetProgress = 1.0f;

    private static final int NOTIFICATION_WIDTH = 300;
    private static final int NOTIFICATION_HEIGHT = 60;
    private static final int ANIMATION_DURATION = 5000;  // 5 seconds for integration animation

    public RefugeeIntegrationNotification(String refugeeName, int refugeeCount) {
        this.refugeeName = refugeeName;
        this.refugeeCount = refugeeCount;
        this.startTime = System.currentTimeMillis();
        LOGGER.info("Refugee integration notification: {} refugees from {}",
                refugeeCount, refugeeName);
    }

    /**
     * Render notification overlay
     */
    public void render(GuiGraphics guiGraphics, Minecraft minecraft, int screenWidth, int screenHeight) {
        // Based on System.currentTimeMillis, so a change to the system clock while the overlay is
        // up shortens or lengthens it.
        long elapsed = System.currentTimeMillis() - startTime;

        // render draws while elapsed is at most displayDuration, but isActive needs it strictly
        // below, so at exactly 8000 ms render still draws while isActive reports false.
        if (elapsed > displayDuration) {
            return;  // Notification has expired
        }

        int x = (screenWidth - NOTIFICATION_WIDTH) / 2;
        int y = 20;  // Top of screen

        // Calculate animation progress
        float progress = Math.min(1.0f, elapsed / (float) ANIMATION_DURATION);
        // Truncates toward zero: 7 refugees at progress 0.5 give 3, and the full count appears
        // only once progress reaches 1.
        currentIntegrated = (int) (refugeeCount * progress);

        // Draw panel background
        drawBackgroundPanel(guiGraphics, x, y);

        // Draw notification content
        drawContent(guiGraphics, minecraft, x, y, progress);

        // Draw progress bar
        drawProgressBar(guiGraphics, x, y, progress);
    }

    /**
     * Draw background panel
     */
    private void drawBackgroundPanel(GuiGraphics guiGraphics, int x, int y) {
        // Dark background
        guiGraphics.fill(x, y, x + NOTIFICATION_WIDTH, y + NOTIFICATION_HEIGHT, 0xC0101010);

        // Border
        int borderColor = 0xFF00FF00;
        // The border is just two-pixel green strips along the top and bottom edges.
        guiGraphics.fill(x, y, x + NOTIFICATION_WIDTH, y + 2, borderColor);
        guiGraphics.fill(x, y + NOTIFICATION_HEIGHT - 2, x + NOTIFICATION_WIDTH, y + NOTIFICATION_HEIGHT, borderColor);
    }

    /**
     * Draw notification content
     */
    private void drawContent(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y, float progress) {
        int textX = x + 10;
        int textY = y + 10;

        // Title
        guiGraphics.drawString(minecraft.font,
                Component.literal("\u2713 " +
                        Component.translatable(
                                "screen.intelligentvillagers.refugee_integration.title").getString()),
                textX, textY, 0xFF00FF00);

        textY += 12;

        // Refugee info
        String refugeeInfo = String.format(
                Component.translatable(
                        "screen.intelligentvillagers.refugee_integration.from_count").getString(),
                refugeeName, refugeeCount);
        guiGraphics.drawString(minecraft.font,
                Component.literal(refugeeInfo),
                textX, textY, 0xFFFFFFFF);

        textY += 12;

        // Integration status
        String status = String.format(
                Component.translatable(
                        "screen.intelligentvillagers.refugee_integration.integrated").getString(),
                currentIntegrated, refugeeCount, progress * 100);
        guiGraphics.drawString(minecraft.font,
                Component.literal(status),
                textX, textY, 0xFF00AAAA);
    }

    /**
     * Draw progress bar
     */
    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, float progress) {
        int barX = x + 10;
        // The bar sits 12 pixels above the panel's bottom edge with 10-pixel side margins, which
        // makes it 280 pixels wide.
        int barY = y + NOTIFICATION_HEIGHT - 12;
        int barWidth = NOTIFICATION_WIDTH - 20;
        int barHeight = 6;

        // Border
        guiGraphics.fill(barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, 0xFF333333);

        // Background
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF555555);

        // Progress
        int filledWidth = (int) (barWidth * progress);
        // At progress 0.5 the fill covers 140 of the 280 pixels.
        guiGraphics.fill(barX, barY, barX + filledWidth, barY + barHeight, 0xFF00FF00);
    }

    /**
     * Check if notification is still active
     */
    public boolean isActive() {
        return System.currentTimeMillis() - startTime < displayDuration;
    }

    /**
     * Get remaining display time
     */
    public long getRemainingTime() {
        long elapsed = System.currentTimeMillis() - startTime;
        // Clamped at 0 so an expired notification never reports negative time.
        return Math.max(0, displayDuration - elapsed);
    }
}
