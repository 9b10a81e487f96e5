/*
 * Renders a non-pausing overlay panel for one raid, built from fields that start with placeholder
 * values and are overwritten whenever updateRaidProgress receives a RaidProgressS2C packet. Each
 * render call rebuilds the whole panel from those fields: a phase line tinted by getPhaseColor, a
 * soldier count with a bar, a looted-percentage line with a bar, up to two wrapped status lines,
 * and a connection-lost warning once no packet has arrived for longer than UPDATE_TIMEOUT. init
 * recomputes the panel's anchor from the real screen size, so placement is only correct after it
 * has run.
 */
package com.fenravan.iv.client.ui.screens;

import com.fenravan.iv.net.s2c.war.RaidProgressS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visual HUD for monitoring an active multi-phase raid.
 * Displays raid progress, military status, and looted resources.
 */
public class RaidStatusScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaidStatusScreen.class);

    /**
     * Only used to tag log lines; the panel never shows it.
     */
    private UUID raidId;
    private String currentPhase = "PLANNING";
    private int completedSoldiers = 0;
    private int totalSoldiers = 0;
    private float lootedPercentage = 0.0f;
    private String statusMessage = "Raid Initializing...";
    private int progressBarWidth = 200;
    private int progressBarHeight = 20;
    /**
     * Anchor for the panel; init replaces the constructor's fixed values with ones derived from
     * the actual screen size.
     */
    private int centerX;
    private int centerY;
    /**
     * Starts at construction time, so the connection-lost warning appears 30 seconds after opening
     * if no packet ever arrives.
     */
    private long lastUpdateTime = System.currentTimeMillis();
    private static final long UPDATE_TIMEOUT = 30000; // 30 seconds

    public RaidStatusScreen(UUID raidId) {
        super(Component.translatable("screen.intelligentvillagers.raid_status.title"));
        this.raidId = raidId;
        this.centerX = 256 / 2;
        this.centerY = 144 / 2;
    }

    /**
     * Update raid progress from S2C packet.
     */
    public void updateRaidProgress(RaidProgressS2C packet) {
        this.currentPhase = packet.phase();
        this.completedSoldiers = packet.completedSoldiers();
        this.totalSoldiers = packet.totalSoldiers();
        this.lootedPercentage = packet.resourcesLooted();
        this.statusMessage = packet.statusMessage();
        // Refreshing this timestamp is what clears the connection-lost warning in render.
        this.lastUpdateTime = System.currentTimeMillis();

        // The looted fraction is logged as a truncated whole percent, so 0.456 logs as 45.
        LOGGER.info("Raid {} updated: phase={}, soldiers={}/{}, looted={}%",
            raidId, currentPhase, completedSoldiers, totalSoldiers,
            (int)(lootedPercentage * 100));
    }

    @Override
    protected void init() {
        super.init();
        this.centerX = width / 2;
        // The anchor sits 50 pixels above true center; the panel spans centerY-60 to centerY+80,
        // so a 480-high screen gives centerY 190 and a panel from y 130 to 270.
        this.centerY = height / 2 - 50;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(guiGraphics);

        // Every row below is placed by a fixed offset from panelX and panelY, so changing
        // panelHeight alone does not move the rows.
        int panelX = centerX - 130;
        int panelY = centerY - 60;
        int panelWidth = 260;
        int panelHeight = 140;

        // Draw main panel
        guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xCC1A1A1A);

        // Draw header
        guiGraphics.drawString(font,
            "§e" + Component.translatable("screen.intelligentvillagers.raid_status.header").getString(),
            panelX + 10, panelY + 10, 0xFFFFFF);

        // Draw phase indicator
        String phaseDisplay = getPhaseColor(currentPhase) + currentPhase + "§r";
        guiGraphics.drawString(font,
            String.format(Component.translatable("screen.intelligentvillagers.raid_status.phase").getString(), phaseDisplay),
            panelX + 15, panelY + 30, 0xFFFFFF);

        // Draw soldier progress
        guiGraphics.drawString(font,
            String.format(Component.translatable("screen.intelligentvillagers.raid_status.soldiers").getString(),
                "§6" + completedSoldiers + "§r", "§b" + totalSoldiers),
            panelX + 15, panelY + 45, 0xFFFFFF);

        // Draw soldier progress bar
        drawProgressBar(guiGraphics, panelX + 15, panelY + 57,
                       (float) completedSoldiers / Math.max(totalSoldiers, 1),
                       "0xFF6F6F");

        // Draw looting progress
        guiGraphics.drawString(font,
            String.format(Component.translatable("screen.intelligentvillagers.raid_status.resources_looted").getString(),
                "§6" + String.format("%.1f%%", lootedPercentage * 100) + "§r"),
            panelX + 15, panelY + 77, 0xFFFFFF);

        // Draw looting progress bar
        drawProgressBar(guiGraphics, panelX + 15, panelY + 89, lootedPercentage, "0xFFD700");

        // Draw status message
        String[] messageLines = wrapText(statusMessage, 35);
        // Status text is wrapped at 35 characters, and only the first two lines are drawn; any
        // further lines are dropped.
        for (int i = 0; i < messageLines.length && i < 2; i++) {
            guiGraphics.drawString(font, "§7" + messageLines[i] + "§r",
                panelX + 15, panelY + 109 + i * 10, 0xAAAAAA);
        }

        // Show connection status
        long timeSinceUpdate = System.currentTimeMillis() - lastUpdateTime;
        // The comparison is strict, so the warning shows only once more than 30000 ms have passed
        // since the last packet or since construction.
        if (timeSinceUpdate > UPDATE_TIMEOUT) {
            guiGraphics.drawString(font,
                "§c" + Component.translatable("screen.intelligentvillagers.raid_status.connection_lost").getString(),
                panelX + 15, panelY + 125, 0xFF5555);
        }

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a progress bar with color coding.
     */
    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, float progress, String colorHex) {
        // The fill width is the progress fraction of 200 pixels, capped at the full width: 3 of 4
        // soldiers gives 0.75, which is 150 pixels and the label 75%. The soldier bar divides by
        // Math.max(total, 1), so zero soldiers yields 0 rather than NaN. The label uses the
        // uncapped value, so a progress of 1.2 fills the bar and prints 120%.
        int barWidth = 200;
        int barHeight = 8;

        // Background
        guiGraphics.fill(x, y, x + barWidth, y + barHeight, 0xFF333333);

        // Filled portion
        int filledWidth = (int)(barWidth * Math.min(progress, 1.0f));
        // The color arrives as text; stripping the 0x prefix lets parseInt read the hex digits,
        // and the OR on the next line sets the alpha byte so the fill is opaque.
        int color = Integer.parseInt(colorHex.replace("0x", ""), 16);
        guiGraphics.fill(x, y, x + filledWidth, y + barHeight, color | 0xFF000000);

        // Percentage text
        guiGraphics.drawString(font,
            String.format("%.0f%%", progress * 100),
            x + barWidth + 5, y + 1, 0xFFFFFF);
    }

    /**
     * Get text color for phase display.
     */
    private String getPhaseColor(String phase) {
        // Phase names not listed here, including other letter cases, fall back to the default
        // code.
        return switch (phase) {
            case "PLANNING" -> "§9";
            case "INFILTRATING" -> "§6";
            case "LOOTING" -> "§2";
            case "ESCAPING" -> "§e";
            case "COMPLETED" -> "§a";
            case "FAILED" -> "§c";
            default -> "§7";
        };
    }

    /**
     * Wrap text to multiple lines.
     */
    private String[] wrapText(String text, int maxChars) {
        // Short text, including an empty string, is returned as a single line without splitting.
        if (text.length() <= maxChars) {
            return new String[] { text };
        }

        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        List<String> lines = new ArrayList<>();

        for (String word : words) {
            // A new line starts when the word plus its separating space would exceed maxChars, but
            // never while the line is empty, so a word longer than maxChars sits alone and
            // unbroken. For example, with maxChars 10, "aaaa bbbb cccc" becomes "aaaa bbbb" (9
            // characters) and then "cccc".
            if (line.length() + word.length() + 1 > maxChars && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder();
            }
            if (line.length() > 0) {
                line.append(" ");
            }
            line.append(word);
        }

        if (line.length() > 0) {
            lines.add(line.toString());
        }

        return lines.toArray(new String[0]);
    }

    @Override
    public boolean isPauseScreen() {
        return false; // Don't pause game during raid observation
    }

    @Override
    public void onClose() {
        LOGGER.info("Raid status screen closed");
        super.onClose();
    }
}
