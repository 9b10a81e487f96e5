/*
 * Keeps a client-side list of active wars keyed by UUID and draws a fixed-size panel in the
 * top-right corner of the GUI. The panel shows the first war's phase, a progress bar and a
 * percentage, plus a "+N more" line when there are other wars. The update, add, remove and clear
 * methods change the static list that renderWarStatusHUD reads on each frame. Translated strings
 * and formatted numbers are kept in static caches so that they are rebuilt only when their inputs
 * change.
 */
package com.fenravan.iv.client.hud;

import com.fenravan.iv.client.screen.ConquestScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class WarStatusOverlay {

    private static final int OVERLAY_WIDTH = 160;
    private static final int OVERLAY_HEIGHT = 60;
    private static final int MARGIN = 8;

    private static final int COLOR_BG = 0xCC1A1A1A;
    private static final int COLOR_PANEL = 0xCC2D2D2D;
    private static final int COLOR_TITLE = 0xFFFFD700;
    private static final int COLOR_ACTIVE = 0xFFFF7700;
    private static final int COLOR_TEXT = 0xFFFFFFFF;

    private static final int COLOR_PROGRESS_BG = 0xFF404040;
    private static final int COLOR_PROGRESS_BAR = 0xFFFF6B00;

    /**
     * Shared by the mutators and the renderer, in insertion order; only the entry at index 0 is
     * ever drawn in detail.
     */
    private static final List<WarStatus> activeWars = new ArrayList<>();
    private static long lastUpdateTick = 0;

    // Cached strings for performance
    private static String cachedTitle = null;
    private static int cachedTitleWidth = -1;
    private static String cachedPhasePrefix = null;
    private static String cachedMoreSuffix = null;
    /**
     * The -1 start value can never equal a clamped progress, so the first frame always formats the
     * percentage text.
     */
    private static float lastProgress = -1;
    private static String cachedProgressText = "";
    /**
     * The -1 start value cannot equal any list size above 1, so the count text is built on the
     * first frame that shows it.
     */
    private static int lastWarCount = -1;
    private static String cachedCountText = "";

    public static void renderWarStatusHUD(GuiGraphics graphics, Minecraft minecraft, float pt) {
        // With no wars, nothing is drawn, not even the background panel.
        if (activeWars.isEmpty()) return;
        if (minecraft.player == null) return;

        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();

        // Anchored to the right edge: on a 427-wide GUI, overlayX = 427 - 160 - 8 = 259, so the
        // panel spans 259 to 419.
        int overlayX = screenWidth - OVERLAY_WIDTH - MARGIN;
        int overlayY = MARGIN;

        graphics.fill(overlayX, overlayY, overlayX + OVERLAY_WIDTH, overlayY + OVERLAY_HEIGHT, COLOR_BG);
        // The inner fill is inset by one pixel on every side, which leaves a 1-pixel COLOR_BG
        // frame around COLOR_PANEL.
        graphics.fill(overlayX + 1, overlayY + 1, overlayX + OVERLAY_WIDTH - 1, overlayY + OVERLAY_HEIGHT - 1, COLOR_PANEL);

        if (cachedTitle == null) {
            // The title is translated and measured on the first frame that draws the panel, and
            // both values are reused on every later frame.
            cachedTitle = Component.translatable("screen.intelligentvillagers.war_overlay.active_wars").getString();
            cachedTitleWidth = minecraft.font.width(cachedTitle);
        }
        // This centres the title within the panel width; a 100-pixel title sits (160 - 100) / 2 =
        // 30 pixels in from overlayX.
        int titleX = overlayX + (OVERLAY_WIDTH - cachedTitleWidth) / 2;
        graphics.drawString(minecraft.font, cachedTitle, titleX, overlayY + 4, COLOR_TITLE, true);

        if (!activeWars.isEmpty()) {
            WarStatus war = activeWars.get(0);
            int textX = overlayX + 6;
            int textY = overlayY + 16;

            // Cache phase prefix
            if (cachedPhasePrefix == null) {
                cachedPhasePrefix = Component.translatable("screen.intelligentvillagers.war_overlay.phase").getString();
            }
            graphics.drawString(minecraft.font, cachedPhasePrefix + war.phase, textX, textY, COLOR_ACTIVE, false);

            int barX = textX;
            int barY = textY + 12;
            int barWidth = OVERLAY_WIDTH - 12;
            int barHeight = 4;

            graphics.fill(barX, barY, barX + barWidth, barY + barHeight, COLOR_PROGRESS_BG);

            float progress = Math.min(1.0f, war.progress);
            // The bar is 148 pixels wide, so a progress of 0.5 fills 74 pixels; values above 1 are
            // capped so the fill never runs past the track.
            int progressWidth = (int) (barWidth * progress);
            graphics.fill(barX, barY, barX + progressWidth, barY + barHeight, COLOR_PROGRESS_BAR);

            // Cache progress text
            if (progress != lastProgress) {
                lastProgress = progress;
                cachedProgressText = String.format("%.0f%%", progress * 100);
            }
            graphics.drawString(minecraft.font, cachedProgressText, barX + barWidth + 2, barY - 2, 0xAAAAA, false);

            // Pulsing accent stripe on the left edge
            long currentTime = System.currentTimeMillis();
            // The sine term swings the alpha between 64 and 192, with a period of about 2π / 0.003
            // ≈ 2094 ms of wall-clock time.
            int pulseAlpha = (int) (128 + 64 * Math.sin(currentTime * 0.003f));
            // The pulsing alpha goes into the top byte and is ORed with the fixed orange RGB,
            // which gives an ARGB colour for the 2-pixel stripe.
            graphics.fill(overlayX, overlayY, overlayX + 2, overlayY + OVERLAY_HEIGHT, (pulseAlpha << 24) | 0xFF6600);
        }

        if (activeWars.size() > 1) {
            // Update cached count text only when count changes
            if (activeWars.size() != lastWarCount) {
                lastWarCount = activeWars.size();
                if (cachedMoreSuffix == null) {
                    cachedMoreSuffix = Component.translatable("screen.intelligentvillagers.war_overlay.more").getString();
                }
                cachedCountText = "+" + (lastWarCount - 1) + " " + cachedMoreSuffix;
            }
            graphics.drawString(minecraft.font, cachedCountText, overlayX + 6, overlayY + 44, 0xAAAAAA, false);
        }
    }

    /**
     * Updates the first entry whose UUID matches, in place, and refreshes its timestamp; otherwise
     * it appends a new entry. An existing entry takes progress as given, while a new one is
     * clamped by the WarStatus constructor.
     */
    public static void updateWarStatus(UUID warUUID, String phase, float progress, String message) {
        Optional<WarStatus> optionalWar = activeWars.stream()
            .filter(w -> w.uuid.equals(warUUID))
            .findFirst();

        if (optionalWar.isPresent()) {
            WarStatus existing = optionalWar.get();
            existing.phase = phase;
            existing.progress = progress;
            existing.message = message;
            existing.lastUpdate = System.currentTimeMillis();
        } else {
            activeWars.add(new WarStatus(warUUID, phase, progress, message));
        }
    }

    public static void addWar(UUID warUUID, String phase, String message) {
        // This does nothing if the UUID is already listed, so repeated calls never create
        // duplicates; new wars start at progress 0.
        if (activeWars.stream().noneMatch(w -> w.uuid.equals(warUUID))) {
            activeWars.add(new WarStatus(warUUID, phase, 0.0f, message));
        }
    }

    public static void removeWar(UUID warUUID) {
        // Removes every entry with this UUID; an unknown UUID leaves the list unchanged.
        activeWars.removeIf(w -> w.uuid.equals(warUUID));
    }

    public static void clearWars() {
        activeWars.clear();
    }

    public static int getActiveWarCount() {
        return activeWars.size();
    }

    public static void openConquestScreen(Minecraft minecraft) {
        minecraft.setScreen(new ConquestScreen());
    }

    private static class WarStatus {
        UUID uuid;
        String phase;
        float progress;
        String message;
        long lastUpdate;

        WarStatus(UUID uuid, String phase, float progress, String message) {
            this.uuid = uuid;
            this.phase = phase;
            // Clamps the starting progress into [0, 1]; for example, 1.4 becomes 1 and -0.2
            // becomes 0.
            this.progress = Math.max(0, Math.min(1, progress));
            this.message = message;
            this.lastUpdate = System.currentTimeMillis();
        }
    }
}
