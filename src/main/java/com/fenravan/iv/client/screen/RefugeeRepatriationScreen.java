/*
 * Client-side window that lists a fixed set of six repatriation candidates and lets the player
 * pick one and mark it, or every ready one, as in transit. The constructor fills the list once;
 * init lays out the buttons around a centred 450x320 panel, and render draws the header, up to six
 * rows starting at scrollOffset, a scrollbar and a feedback line for the selected row. Mouse
 * handlers change the two pieces of shared state, scrollOffset and selectedIndex, which the row,
 * detail and button handlers all read. The action buttons only change each candidate's
 * destinationStatus in memory and show a message to the local player.
 */
package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refugee Repatriation System
 * GUI for selecting refugees to send back to origin cities
 * Features list selection, detail view, and feedback system
 */
public class RefugeeRepatriationScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeRepatriationScreen.class);

    /**
     * Panel size in GUI pixels; init centres it, and the list, buttons and hit tests are all
     * placed as offsets from its top-left corner.
     */
    private static final int WINDOW_WIDTH = 450;
    private static final int WINDOW_HEIGHT = 320;
    private static final int LIST_ITEM_HEIGHT = 40;
    /**
     * Six rows of 40 pixels fill the 240 pixels between topPos + 50 and the button row at topPos +
     * 290.
     */
    private static final int MAX_VISIBLE_ITEMS = 6;

    // UI state
    private int scrollOffset = 0;
    private List<RepatriateCandidate> candidates = new ArrayList<>();
    /**
     * Index into candidates, not into the visible rows; -1 means nothing is selected, and every
     * reader checks the range before using it.
     */
    private int selectedIndex = -1;
    private int leftPos, topPos;

    // Data class for candidates
    static class RepatriateCandidate {
        /**
         * Each candidate carries its own mutable status string; getStatusColor, the row's status
         * key and the send actions all match on the exact text "Ready", "In Transit" or "Arrived".
         */
        String id;
        String name;
        String originCity;
        int integrationDays;
        float satisfactionScore;
        String destinationStatus; // "Ready", "In Transit", "Arrived"
        boolean hasFamily;
        int familySize;
        String feedback;

        RepatriateCandidate(String id, String name, String origin, int days, float satisfaction,
                           boolean family, int size, String feedback) {
            this.id = id;
            this.name = name;
            this.originCity = origin;
            this.integrationDays = days;
            this.satisfactionScore = satisfaction;
            // Every candidate starts as "Ready", so sendAllReady picks up all of them until they
            // are sent.
            this.destinationStatus = "Ready";
            this.hasFamily = family;
            this.familySize = size;
            this.feedback = feedback;
        }
    }

    public RefugeeRepatriationScreen() {
        super(Component.translatable("screen.intelligentvillagers.refugee_repatriation.title"));
        // The list is filled here rather than in init, so a resize, which reruns init, keeps any
        // status changes made while the screen is open.
        loadCandidates();
        LOGGER.info("RefugeeRepatriationScreen opened");
    }

    /**
     * Replaces the list with six fixed entries; clearing first keeps a repeated call from doubling
     * them.
     */
    private void loadCandidates() {
        candidates.clear();
        candidates.add(new RepatriateCandidate("rp1", "Ahmad Hassan", "Sandtop", 30, 85f, true, 3,
                "Satisfied, wants to help his family"));
        candidates.add(new RepatriateCandidate("rp2", "Fatima Al-Rashid", "Valleytown", 45, 90f, false, 0,
                "Very satisfied, considered citizen"));
        candidates.add(new RepatriateCandidate("rp3", "Hassan Al-Aziz", "Mountainhold", 25, 70f, true, 2,
                "Wants to return to family"));
        candidates.add(new RepatriateCandidate("rp4", "Leila Nazari", "Coasthaven", 50, 92f, false, 0,
                "Excellent integration, ambassador role possible"));
        candidates.add(new RepatriateCandidate("rp5", "Omar Khalil", "Riverrest", 20, 65f, true, 4,
                "Family reunion priority"));
        candidates.add(new RepatriateCandidate("rp6", "Maryam Hosseini", "Limestone", 35, 80f, false, 0,
                "Good integration, considering settlement"));
        LOGGER.debug("Loaded {} repatriation candidates", candidates.size());
    }

    @Override
    protected void init() {
        super.init();
        // Integer centring; on a window smaller than the panel these go negative and the panel
        // spills off the left or top edge.
        leftPos = (width - WINDOW_WIDTH) / 2;
        topPos = (height - WINDOW_HEIGHT) / 2;

        // init runs again on every resize, so old buttons must be removed before the same ones are
        // added again.
        clearWidgets();

        // Title and info area
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.refugee_repatriation.coordination"),
                button -> {})
                .bounds(leftPos + 10, topPos + 10, 200, 20)
                .build());

        // Action buttons
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.refugee_repatriation.send"),
                button -> sendSelected())
                .bounds(leftPos + 10, topPos + WINDOW_HEIGHT - 30, 80, 20)
                .build());

        // The feedback and send buttons do nothing until a row is selected, because their handlers
        // check selectedIndex first.
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.refugee_repatriation.view_feedback"),
                button -> viewFeedback())
                .bounds(leftPos + 100, topPos + WINDOW_HEIGHT - 30, 100, 20)
                .build());

        // Bulk send ignores the selection and acts on every candidate whose status is "Ready".
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.refugee_repatriation.send_all_ready"),
                button -> sendAllReady())
                .bounds(leftPos + 210, topPos + WINDOW_HEIGHT - 30, 120, 20)
                .build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.refugee_repatriation.close"),
                button -> onClose())
                .bounds(leftPos + WINDOW_WIDTH - 60, topPos + WINDOW_HEIGHT - 30, 50, 20)
                .build());

        LOGGER.debug("RefugeeRepatriationScreen initialized");
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The widgets are drawn by the loop at the end rather than by super.render, so they are
        // painted over the panel and list.
        renderTransparentBackground(guiGraphics);
        guiGraphics.fill(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0101010);
        guiGraphics.fill(leftPos - 1, topPos - 1, leftPos + WINDOW_WIDTH + 1, topPos + WINDOW_HEIGHT + 1, 0xFF333333);

        // Render title
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.candidates_count", candidates.size()),
                leftPos + 10, topPos + 12, 0xFFD700);

        // Column headers
        drawHeaders(guiGraphics);

        // Render candidate list
        int listStartY = topPos + 50;
        // Clamping here as well as on scroll keeps the offset valid if the list gets shorter; with
        // six candidates maxScroll is 0.
        int maxScroll = Math.max(0, candidates.size() - MAX_VISIBLE_ITEMS);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Stops at whichever comes first, six rows or the end of the list, so a short list draws
        // no empty rows.
        for (int i = 0; i < MAX_VISIBLE_ITEMS && scrollOffset + i < candidates.size(); i++) {
            RepatriateCandidate candidate = candidates.get(scrollOffset + i);
            int y = listStartY + i * LIST_ITEM_HEIGHT;
            // The absolute index is passed on so the row can compare it with selectedIndex and
            // choose its alternating shade.
            int itemIndex = scrollOffset + i;

            drawCandidateRow(guiGraphics, mouseX, mouseY, candidate, y, itemIndex);
        }

        // Scrollbar
        drawScrollbar(guiGraphics, leftPos + WINDOW_WIDTH - 8, topPos + 50, 230,
                candidates.size(), MAX_VISIBLE_ITEMS);

        // Selected candidate detail view
        if (selectedIndex >= 0 && selectedIndex < candidates.size()) {
            RepatriateCandidate candidate = candidates.get(selectedIndex);
            drawSelectionDetails(guiGraphics, candidate);
        }

        // Render widgets
        for (Renderable widget : renderables) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Header columns at x offsets 10, 140, 250 and 310 line up with the text columns
     * drawCandidateRow draws from leftPos + 10.
     */
    private void drawHeaders(GuiGraphics guiGraphics) {
        int headerY = topPos + 35;
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.header_name"),
                leftPos + 10, headerY, 0xFFAAA500);
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.header_origin"),
                leftPos + 140, headerY, 0xFFAAA500);
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.header_days"),
                leftPos + 250, headerY, 0xFFAAA500);
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.header_status"),
                leftPos + 310, headerY, 0xFFAAA500);

        guiGraphics.fill(leftPos + 10, topPos + 44, leftPos + WINDOW_WIDTH - 10, topPos + 46,
                0xFF333333);
    }

    private void drawCandidateRow(GuiGraphics guiGraphics, int mouseX, int mouseY,
                                 RepatriateCandidate candidate, int y, int itemIndex) {
        int x = leftPos + 10;
        // 28 pixels narrower than the panel, leaving room on the right for the scrollbar at
        // leftPos + WINDOW_WIDTH - 8; mouseClicked uses the same right edge.
        int itemWidth = WINDOW_WIDTH - 28;
        // Rows are drawn two pixels shorter than their 40-pixel slot, which leaves a gap between
        // them, but clicks are matched over the full slot.
        int itemHeight = LIST_ITEM_HEIGHT - 2;

        // Selection highlight and alternating row background
        if (selectedIndex == itemIndex) {
            guiGraphics.fill(x, y, x + itemWidth, y + itemHeight, 0xFF00AA00);
        } else if (itemIndex % 2 == 0) {
            guiGraphics.fill(x, y, x + itemWidth, y + itemHeight, 0xC0202020);
        }

        // Name and family indicator
        String nameLabel = candidate.hasFamily ? candidate.name + " \ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67" : candidate.name;
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.name_label", nameLabel),
                x + 5, y + 5, 0xFFFFFFFF);

        // Origin city
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.origin_city", candidate.originCity),
                x + 140, y + 5, 0xFF00AAAA);

        // Integration days
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.integration_days", candidate.integrationDays),
                x + 250, y + 5, 0xFF00FF00);

        // Status
        int statusColor = getStatusColor(candidate.destinationStatus);
        // The key is built from the status text; for example "In Transit" becomes
        // status_in_transit and "Ready" becomes status_ready.
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.status_" + candidate.destinationStatus.toLowerCase().replace(" ", "_")),
                x + 310, y + 5, statusColor);

        // Satisfaction bar
        int barWidth = 100;
        int barHeight = 3;
        int barX = x + 5;
        int barY = y + 18;
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF555555);
        // A score read as percent of a 100-pixel bar: 85 fills 85 pixels; a score above 100 would
        // draw past the grey track.
        int filledWidth = (int)(barWidth * candidate.satisfactionScore / 100f);
        // Thresholds are strict: 85 is above 80 and gets the top colour, while exactly 80 drops to
        // the second band.
        int satisfactionColor = candidate.satisfactionScore > 80 ? 0xFF00FF00 :
                               candidate.satisfactionScore > 50 ? 0xFF00AAAA :
                               candidate.satisfactionScore > 25 ? 0xFFFFAA00 : 0xFFAA0000;
        guiGraphics.fill(barX, barY, barX + filledWidth, barY + barHeight, satisfactionColor);

        // Satisfaction score text
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.satisfaction", String.format("%.0f", candidate.satisfactionScore)),
                barX + barWidth + 5, barY - 2, 0xFFFFFFFF);
    }

    /**
     * Draws one line at topPos + WINDOW_HEIGHT - 70, which falls inside the sixth row's slot.
     */
    private void drawSelectionDetails(GuiGraphics guiGraphics, RepatriateCandidate candidate) {
        int detailsX = leftPos + 10;
        int detailsY = topPos + WINDOW_HEIGHT - 70;

        // Feedback text, truncated to fit
        String feedback = candidate.feedback.length() > 50 ?
                candidate.feedback.substring(0, 47) + "..." :
                candidate.feedback;
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.feedback_display", feedback),
                detailsX, detailsY, 0xFF00AAAA);
    }

    /**
     * Any status text outside the three known values is drawn in white.
     */
    private int getStatusColor(String status) {
        return switch (status) {
            case "Ready" -> 0xFF00FF00;
            case "In Transit" -> 0xFF00AAAA;
            case "Arrived" -> 0xFF00AA00;
            default -> 0xFFFFFFFF;
        };
    }

    /**
     * Nothing is drawn while everything fits, which is the case for the six built-in candidates,
     * so the division below never has a zero divisor.
     */
    private void drawScrollbar(GuiGraphics guiGraphics, int x, int y, int height,
                              int totalItems, int visibleItems) {
        if (totalItems <= visibleItems) return;

        guiGraphics.fill(x, y, x + 3, y + height, 0xFF555555);
        float scrollRatio = (float) scrollOffset / (totalItems - visibleItems);
        // The handle shrinks in proportion to the share of rows shown but never below 10 pixels;
        // with 10 items, 6 visible and a 230-pixel track it is 138 pixels high.
        int handleHeight = Math.max(10, (int)((float)(height * visibleItems) / totalItems));
        // The handle moves over the track length minus its own height; at offset 2 of a maximum of
        // 4 the ratio is 0.5, so with the numbers above it sits 46 pixels down.
        int handleY = (int)(y + (height - handleHeight) * scrollRatio);
        guiGraphics.fill(x, handleY, x + 3, handleY + handleHeight, 0xFFAAA500);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, candidates.size() - MAX_VISIBLE_ITEMS);
        // A wheel step up gives a positive scrollY and moves toward the top of the list; casting
        // to int drops fractional trackpad steps, and the result is clamped to 0..maxScroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int)scrollY, maxScroll));
        // Returning true consumes every scroll event, including ones outside the list.
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects; other buttons and clicks outside the rows fall through to
        // the normal widget handling.
        if (button == 0) {
            int listStartY = topPos + 50;
            for (int i = 0; i < MAX_VISIBLE_ITEMS && scrollOffset + i < candidates.size(); i++) {
                int y = listStartY + i * LIST_ITEM_HEIGHT;
                // The row bounds match the drawn rows: from leftPos + 10 up to 18 pixels short of
                // the panel's right edge, over the full 40-pixel slot.
                if (mouseX >= leftPos + 10 && mouseX < leftPos + WINDOW_WIDTH - 18 &&
                    mouseY >= y && mouseY < y + LIST_ITEM_HEIGHT) {
                    selectedIndex = scrollOffset + i;
                    LOGGER.debug("Selected candidate index: {}", selectedIndex);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void sendSelected() {
        if (selectedIndex >= 0 && selectedIndex < candidates.size()) {
            RepatriateCandidate candidate = candidates.get(selectedIndex);
            LOGGER.info("Sending refugee to repatriation: {}", candidate.name);
            // Only the local copy changes; the row then shows the in-transit colour, and bulk send
            // skips this candidate.
            candidate.destinationStatus = "In Transit";
            // With true the message appears above the hotbar instead of in chat.
            minecraft.player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.refugee_repatriation.sent_message", candidate.name, candidate.originCity),
                    true
            );
        }
    }

    /**
     * Sends the full feedback text to chat, whereas the detail line cuts text longer than 50
     * characters to 47 plus "...".
     */
    private void viewFeedback() {
        if (selectedIndex >= 0 && selectedIndex < candidates.size()) {
            RepatriateCandidate candidate = candidates.get(selectedIndex);
            LOGGER.info("Viewing feedback for: {}", candidate.name);
            minecraft.player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.refugee_repatriation.feedback_message", candidate.feedback),
                    false
            );
        }
    }

    private void sendAllReady() {
        // Counting happens before the statuses change, so the message reports how many were moved;
        // when none are ready it still reports 0.
        int readyCount = (int) candidates.stream().filter(c -> c.destinationStatus.equals("Ready")).count();
        LOGGER.info("Sending {} refugees to repatriation", readyCount);
        for (RepatriateCandidate candidate : candidates) {
            if (candidate.destinationStatus.equals("Ready")) {
                candidate.destinationStatus = "In Transit";
            }
        }
        minecraft.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.refugee_repatriation.bulk_sent_message", readyCount),
                false
        );
    }

    @Override
    public void onClose() {
        super.onClose();
        LOGGER.info("RefugeeRepatriationScreen closed");
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
