/*
 * Shows a client-side panel listing refugees seven rows at a time, with a name, health bar, morale
 * face and percent, job and day count. The player can pick one row, then ask the server to send
 * that refugee back or promote them. The constructor fills the list. init lays out four buttons
 * around a centered 400×280 window. render draws the summary, rows and scrollbar, then the
 * buttons. mouseScrolled and mouseClicked update the shared scrollOffset and selectedRefugeeId,
 * which the two action methods read, send to the server as a UUID and then clear.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.refugee.PromoteRefugeeC2S;
import com.fenravan.iv.net.c2s.refugee.SendRefugeeBackC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen for viewing refugee integration status and managing refugee operations.
 * - Display refugee health, morale, assigned jobs
 * - Show integration progress
 * - Send back / Promote options
 * - GUI for refugee management
 */
public class RefugeeStatusScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeStatusScreen.class);
    
    // GUI dimensions
    private static final int WINDOW_WIDTH = 400;
    private static final int WINDOW_HEIGHT = 280;
    private static final int LIST_ITEM_HEIGHT = 30;
    /**
     * Rows shown at once; with more entries than this the list scrolls and a scrollbar appears.
     * Seven 30-pixel rows starting 65 below the top reach 275, past the bottom button row at 250.
     */
    private static final int MAX_VISIBLE_ITEMS = 7;
    
    // Display state
    private int scrollOffset = 0;
    /**
     * Source of every drawn row and of the summary averages; its order sets both the display order
     * and the row shading.
     */
    private List<RefugeeDisplayData> refugees = new ArrayList<>();
    /**
     * Top-left corner of the centered window, recomputed in init from the screen size; every
     * drawing and hit-test offset is relative to these two fields.
     */
    private int leftPos;
    private int topPos;
    /**
     * Id of the row last clicked, or null when nothing is picked; it is cleared after a successful
     * action and left as is when the list scrolls.
     */
    private String selectedRefugeeId = null;

    /**
     * Inner class for displaying refugee data.
     */
    static class RefugeeDisplayData {
        String id;           // Refugee unit ID
        String name;         // Display name
        float health;        // 0-100
        float morale;        // 0-100
        String job;          // Assigned job
        int integrationDays; // Days in village

        RefugeeDisplayData(String id, String name, float health, float morale, String job, int days) {
            this.id = id;
            this.name = name;
            this.health = health;
            this.morale = morale;
            this.job = job;
            this.integrationDays = days;
        }
    }

    /**
     * Fills the list before init runs, so the first layout and frame already have rows.
     */
    public RefugeeStatusScreen() {
        super(Component.translatable("screen.intelligentvillagers.refugee_status.title"));
        loadTestData();
        LOGGER.info("RefugeeStatusScreen opened");
    }

    /**
     * Load sample refugee data for testing.
     */
    private void loadTestData() {
        // Clearing first keeps a repeated call from doubling the rows.
        refugees.clear();
        refugees.add(new RefugeeDisplayData("r1", "Ahmad", 90, 75, "Farmer", 5));
        refugees.add(new RefugeeDisplayData("r2", "Fatima", 85, 80, "Cook", 4));
        refugees.add(new RefugeeDisplayData("r3", "Hassan", 78, 70, "Builder", 3));
        refugees.add(new RefugeeDisplayData("r4", "Leila", 92, 85, "Nurse", 6));
        refugees.add(new RefugeeDisplayData("r5", "Omar", 72, 65, "Laborer", 2));
        refugees.add(new RefugeeDisplayData("r6", "Maryam", 88, 78, "Merchant", 4));
        refugees.add(new RefugeeDisplayData("r7", "Ibrahim", 80, 72, "Soldier", 3));
        refugees.add(new RefugeeDisplayData("r8", "Yasmin", 95, 90, "Teacher", 7));
        LOGGER.debug("Loaded {} refugee records", refugees.size());
    }

    @Override
    protected void init() {
        super.init();
        // Centers the window; on a screen narrower than 400 the result is negative and the window
        // starts past the left edge.
        leftPos = (this.width - WINDOW_WIDTH) / 2;
        topPos = (this.height - WINDOW_HEIGHT) / 2;

        // init can run again, for example after a resize, so the old buttons are removed first to
        // keep exactly one of each.
        this.clearWidgets();

        // Title
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.refugee_status.dashboard_title"),
                button -> {
                    // No action for title
                }
        ).bounds(leftPos + 10, topPos + 10, 180, 20).build());

        // Close button
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.refugee_status.close"),
                button -> onClose()
        ).bounds(leftPos + WINDOW_WIDTH - 60, topPos + WINDOW_HEIGHT - 30, 50, 20).build());

        // Send back button
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.refugee_status.send_back"),
                button -> sendBackRefugee()
        ).bounds(leftPos + 10, topPos + WINDOW_HEIGHT - 30, 80, 20).build());

        // Promote button
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.refugee_status.promote"),
                button -> promoteRefugee()
        ).bounds(leftPos + 100, topPos + WINDOW_HEIGHT - 30, 60, 20).build());

        LOGGER.debug("RefugeeStatusScreen initialized at ({}, {})", leftPos, topPos);
    }

    /**
     * Draws everything itself instead of calling the superclass render, so the widgets are drawn
     * in the loop at the end.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw background
        guiGraphics.fill(0, 0, width, height, 0x80000000);
        guiGraphics.fill(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0101010);
        guiGraphics.fill(leftPos - 1, topPos - 1, leftPos + WINDOW_WIDTH + 1, topPos + WINDOW_HEIGHT + 1, 0xFF333333);

        // Header: Refugee Status
        guiGraphics.drawString(this.font, 
                Component.translatable("screen.intelligentvillagers.refugee_status.integration_status"), 
                leftPos + 10, topPos + 12, 0xFFD700);

        // Summary
        int totalRefugees = refugees.size();
        // The cast truncates, so an average of 84.6 shows as 84; an empty list yields 0 through
        // orElse instead of failing.
        int avgHealth = (int) refugees.stream().mapToDouble(r -> r.health).average().orElse(0);
        int avgMorale = (int) refugees.stream().mapToDouble(r -> r.morale).average().orElse(0);
        
        guiGraphics.drawString(this.font, 
                Component.translatable("screen.intelligentvillagers.refugee_status.summary", 
                        totalRefugees, avgHealth, avgMorale), 
                leftPos + 10, topPos + 35, 0xFF00AAAA);

        // Column headers
        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.refugee_status.header_name"), leftPos + 10, topPos + 50, 0xFFAAA500);
        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.refugee_status.header_health"), leftPos + 110, topPos + 50, 0xFFAAA500);
        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.refugee_status.header_morale"), leftPos + 180, topPos + 50, 0xFFAAA500);
        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.refugee_status.header_job"), leftPos + 250, topPos + 50, 0xFFAAA500);
        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.refugee_status.header_day"), leftPos + 340, topPos + 50, 0xFFAAA500);

        // Render refugee list
        int listStartY = topPos + 65;
        // Clamps the offset every frame so a shrunken list never leaves it past the last full
        // page; with 8 entries maxScroll is 1.
        int maxScroll = Math.max(0, refugees.size() - MAX_VISIBLE_ITEMS);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Stops at seven rows or at the end of the list, whichever comes first, so a short list
        // draws fewer rows.
        for (int i = 0; i < MAX_VISIBLE_ITEMS && (scrollOffset + i) < refugees.size(); i++) {
            RefugeeDisplayData refugee = refugees.get(scrollOffset + i);
            int y = listStartY + (i * LIST_ITEM_HEIGHT);

            drawRefugeeRow(guiGraphics, mouseX, mouseY, refugee, y);
        }

        // Scrollbar
        drawScrollbar(guiGraphics, leftPos + WINDOW_WIDTH - 8, topPos + 65, 180, 
                refugees.size(), MAX_VISIBLE_ITEMS);

        // Separator line
        guiGraphics.fill(leftPos + 10, topPos + 60, leftPos + WINDOW_WIDTH - 10, topPos + 62, 0xFF333333);

        // Render buttons
        for (Renderable widget : this.renderables) {
            // Drawn last so the buttons sit on top of the last row they overlap.
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draw a single refugee row.
     */
    private void drawRefugeeRow(GuiGraphics guiGraphics, int mouseX, int mouseY, 
                               RefugeeDisplayData refugee, int y) {
        int x = leftPos + 10;

        // Row background for alternation
        if (refugees.indexOf(refugee) % 2 == 0) {
            // Shading follows the entry's index in the whole list, not its screen row, so it stays
            // with the entry while scrolling. indexOf compares by identity here, since the class
            // defines no equals, and walks the list for each row.
            guiGraphics.fill(x, y, leftPos + WINDOW_WIDTH - 10, y + LIST_ITEM_HEIGHT, 0xC0202020);
        }

        // Name
        guiGraphics.drawString(this.font, 
                Component.translatable("screen.intelligentvillagers.refugee_status.refugee_name", refugee.name), 
                x + 5, y + 8, 0xFFFFFFFF);

        // Health bar (small)
        drawMiniHealthBar(guiGraphics, x + 110, y + 8, refugee.health);

        // Morale with emoji-like indicator
        String moraleEmoji = refugee.morale > 75 ? "😊" : (refugee.morale > 50 ? "😐" : "😢");
        // The face is picked by strict thresholds: above 75 the first, above 50 the second,
        // otherwise the third, so exactly 75 gets the middle face.
        guiGraphics.drawString(this.font, 
                Component.translatable("screen.intelligentvillagers.refugee_status.morale_emoji", moraleEmoji), 
                x + 180, y + 8, 0xFFFFFFFF);
        // Formatted with no decimals, so morale 72.6 reads 73%.
        guiGraphics.drawString(this.font, 
                Component.translatable("screen.intelligentvillagers.refugee_status.morale_value", String.format("%.0f%%", refugee.morale)), 
                x + 195, y + 8, 0xFFFFFFFF);

        // Job
        String displayJob = refugee.job.length() > 10 ? 
                refugee.job.substring(0, 7) + "..." : refugee.job;
        // Jobs longer than ten characters keep their first seven plus "...", so a 13-letter job
        // becomes 7 letters and an ellipsis; ten or fewer characters show in full.
        guiGraphics.drawString(this.font, 
                Component.translatable("screen.intelligentvillagers.refugee_status.job_display", displayJob), 
                x + 250, y + 8, 0xFF00FF00);

        // Integration days
        guiGraphics.drawString(this.font, 
                Component.translatable("screen.intelligentvillagers.refugee_status.integration_days", refugee.integrationDays), 
                x + 340, y + 8, 0xFF00AAAA);
    }

    /**
     * Draw a mini health bar for refugee row.
     */
    private void drawMiniHealthBar(GuiGraphics guiGraphics, int x, int y, float health) {
        // The track is 50 pixels wide and represents health 0 to 100.
        int barWidth = 50;
        int barHeight = 4;

        // Background
        guiGraphics.fill(x, y, x + barWidth, y + barHeight, 0xFF555555);

        // Fill
        int filledWidth = (int) (barWidth * health / 100.0f);
        // Four colour bands by strict thresholds: above 75, above 50, above 25, and 25 or less.
        int color = health > 75 ? 0xFF00FF00 : (health > 50 ? 0xFF00AAAA : (health > 25 ? 0xFFFFAA00 : 0xFFAA0000));
        // The filled part grows from the left: health 72 gives (int)(50*72/100) = 36 pixels, and
        // values above 100 run past the 50-pixel track.
        guiGraphics.fill(x, y, x + filledWidth, y + barHeight, color);
    }

    /**
     * Draw scrollbar for list.
     */
    private void drawScrollbar(GuiGraphics guiGraphics, int x, int y, int height, 
                              int totalItems, int visibleItems) {
        if (totalItems <= visibleItems) return; // No scrollbar needed

        // Track
        guiGraphics.fill(x, y, x + 3, y + height, 0xFF555555);

        // Thumb
        float scrollRatio = (float) scrollOffset / (totalItems - visibleItems);
        // Thumb size is the visible share of the track, at least 10 pixels. With 8 items, 7
        // visible and a 180 track, 180*7 = 1260, and 1260/8 = 157.5, cast to 157.
        int thumbHeight = Math.max(10, (int) (height * visibleItems / (float) totalItems));
        // The thumb slides over the track's leftover length by the scroll ratio. With one possible
        // offset it sits at the top at 0 and 23 pixels lower at 1; the early return keeps the
        // ratio's divisor above zero.
        int thumbY = (int) (y + (height - thumbHeight) * scrollRatio);

        guiGraphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, 0xFFAAA500);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, refugees.size() - MAX_VISIBLE_ITEMS);
        // A positive scrollY, a wheel turned up, lowers the offset. The cast truncates, so deltas
        // below 1, as some touchpads send, do not move the list; the result stays within
        // 0..maxScroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int) scrollY, maxScroll));
        // Claims the event every time, even when the offset did not change.
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons overlap the last visible row, so they get the click first
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Only the primary button selects a row.
        if (button == 0) {
            int listStartY = topPos + 65;
            for (int i = 0; i < MAX_VISIBLE_ITEMS && (scrollOffset + i) < refugees.size(); i++) {
                int y = listStartY + (i * LIST_ITEM_HEIGHT);
                // Uses the same row geometry as render, so the row clicked on screen maps to list
                // index scrollOffset + i.
                if (mouseX >= leftPos + 10 && mouseX < leftPos + WINDOW_WIDTH - 10 &&
                    mouseY >= y && mouseY < y + LIST_ITEM_HEIGHT) {
                    selectedRefugeeId = refugees.get(scrollOffset + i).id;
                    LOGGER.info("Selected refugee: {}", selectedRefugeeId);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Send the selected refugee back.
     */
    private void sendBackRefugee() {
        // Both actions need a prior row click; without one the player gets a hint above the hotbar
        // (the true argument) and no packet is sent.
        if (selectedRefugeeId == null) {
            LOGGER.warn("No refugee selected for send back action");
            minecraft.player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.refugee_status.select_refugee_first"), 
                    true);
            return;
        }

        // The stored id must parse as a UUID; if it does not, UUID.fromString throws, the catch
        // logs it, nothing is sent and the selection stays.
        try {
            SendRefugeeBackC2S packet = new SendRefugeeBackC2S(UUID.fromString(selectedRefugeeId));
            PacketDistributor.sendToServer(packet);
            LOGGER.info("Sent SendRefugeeBack packet for refugee: {}", selectedRefugeeId);
            minecraft.player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.refugee_status.sent_back_success"), 
                    false);
            // Clearing only after sending means a second press needs a new click and cannot resend
            // the same refugee.
            selectedRefugeeId = null;
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invalid refugee ID format: {}", selectedRefugeeId, e);
        }
    }

    /**
     * Promote the selected refugee.
     */
    private void promoteRefugee() {
        // Same guard and flow as sendBackRefugee, differing only in the packet and the success
        // message.
        if (selectedRefugeeId == null) {
            LOGGER.warn("No refugee selected for promote action");
            minecraft.player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.refugee_status.select_refugee_first"), 
                    true);
            return;
        }

        try {
            PromoteRefugeeC2S packet = new PromoteRefugeeC2S(UUID.fromString(selectedRefugeeId));
            PacketDistributor.sendToServer(packet);
            LOGGER.info("Sent PromoteRefugee packet for refugee: {}", selectedRefugeeId);
            minecraft.player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.refugee_status.promoted_success"), 
                    false);
            selectedRefugeeId = null;
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invalid refugee ID format: {}", selectedRefugeeId, e);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the panel is open.
        return false;
    }

    @Override
    public void onClose() {
        super.onClose();
        LOGGER.info("RefugeeStatusScreen closed");
    }
}
