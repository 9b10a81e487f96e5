/*
 * Client-side screen that lists pending refugees in a window of up to seven rows, lets the player
 * pick one with a left click, and sends an accept or reject packet to the server for the picked
 * entry. The list is filled once in the constructor from built-in sample records. init lays out
 * the buttons around a centred window, render redraws the rows from scrollOffset every frame, and
 * the mouse handlers update scrollOffset and selectedIndex. selectedIndex is an index into the
 * whole list, so it stays valid while scrolling and is reset to -1 after an entry is removed.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.refugee.AcceptRefugeeC2S;
import com.fenravan.iv.net.c2s.refugee.RejectRefugeeC2S;
import com.fenravan.iv.translation.UITranslationHelper;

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
 * Refugee Acceptance List Screen
 * Displays a scrollable list of pending refugees that can be accepted or rejected
 */
public class RefugeeAcceptanceListScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeAcceptanceListScreen.class);

    /**
     * Window size in GUI pixels; every row, column and button position is an offset from the
     * corner held in leftPos and topPos.
     */
    private static final int WINDOW_WIDTH = 420;
    private static final int WINDOW_HEIGHT = 300;
    /**
     * Vertical stride of one row; rows are filled 2 pixels shorter so a gap shows between them,
     * while click testing uses the full stride.
     */
    private static final int LIST_ITEM_HEIGHT = 35;
    /**
     * Rows shown at once; with the 8 sample entries this allows a largest scroll offset of 1.
     */
    private static final int MAX_VISIBLE_ITEMS = 7;

    /**
     * Index of the first visible entry, kept within 0..max(0, size - 7) by mouseScrolled and
     * clamped again in render.
     */
    private int scrollOffset = 0;
    private List<RefugeeAcceptanceData> pendingRefugees = new ArrayList<>();
    /**
     * Index into pendingRefugees of the highlighted entry, or -1 for none; accept and reject act
     * only when it is in range.
     */
    private int selectedIndex = -1;

    /**
     * Window corner, recomputed in init; render and mouseClicked both read it.
     */
    private int leftPos;
    private int topPos;

    /** Data structure for refugee in acceptance list */
    static class RefugeeAcceptanceData {
        /**
         * Passed to UUID.fromString before either packet is built.
         */
        String id;
        String name;
        String origin;
        String skillAssessment;
        String housingStatus;  // "Assigned", "Pending", "None"
        /**
         * Controls both the icon after the name and the family-size line; familySize is shown only
         * when this is true.
         */
        boolean hasFamily;
        int familySize;

        RefugeeAcceptanceData(String id, String name, String origin, String skills, String housing, boolean family, int size) {
            this.id = id;
            this.name = name;
            this.origin = origin;
            this.skillAssessment = skills;
            this.housingStatus = housing;
            this.hasFamily = family;
            this.familySize = size;
        }
    }

    /**
     * Loading here rather than in init means a later init call, such as on resize, keeps the
     * current list, removals and selection.
     */
    public RefugeeAcceptanceListScreen() {
        super(Component.translatable("screen.intelligentvillagers.refugee_acceptance.title"));
        loadPendingRefugees();
        LOGGER.info("RefugeeAcceptanceListScreen opened");
    }

    /**
     * Load the built-in sample list of pending refugees
     */
    private void loadPendingRefugees() {
        // Cleared first so a repeated call replaces the list instead of appending to it.
        pendingRefugees.clear();
        pendingRefugees.add(new RefugeeAcceptanceData("ra1", "Ahmad Hassan", "Sandtop", "Farmer", "None", true, 3));
        pendingRefugees.add(new RefugeeAcceptanceData("ra2", "Fatima Al-Rashid", "Valleytown", "Cook", "Assigned", false, 0));
        pendingRefugees.add(new RefugeeAcceptanceData("ra3", "Hassan Al-Aziz", "Mountainhold", "Builder", "None", true, 2));
        pendingRefugees.add(new RefugeeAcceptanceData("ra4", "Leila Nazari", "Coasthaven", "Nurse", "Pending", false, 0));
        pendingRefugees.add(new RefugeeAcceptanceData("ra5", "Omar Khalil", "Riverrest", "Laborer", "None", true, 4));
        pendingRefugees.add(new RefugeeAcceptanceData("ra6", "Maryam Hosseini", "Limestone", "Merchant", "Assigned", false, 0));
        pendingRefugees.add(new RefugeeAcceptanceData("ra7", "Ibrahim Sadat", "Forestholm", "Soldier", "None", true, 2));
        pendingRefugees.add(new RefugeeAcceptanceData("ra8", "Yasmin Mirza", "Swampwell", "Scholar", "Assigned", true, 1));

        LOGGER.debug("Loaded {} pending refugee records", pendingRefugees.size());
    }

    @Override
    protected void init() {
        super.init();

        // Integer division centres the window; for example a 854x480 GUI gives leftPos 217 and
        // topPos 90.
        leftPos = (this.width - WINDOW_WIDTH) / 2;
        topPos = (this.height - WINDOW_HEIGHT) / 2;

        // Clearing first stops repeated init calls from stacking duplicate buttons.
        this.clearWidgets();

        // Header
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.refugee_acceptance.header"),
                button -> {}
        ).bounds(leftPos + 10, topPos + 10, 200, 20).build());

        // Action buttons
        this.addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.refugee_acceptance.btn_accept"), button -> acceptSelected())
                .bounds(leftPos + 10, topPos + WINDOW_HEIGHT - 30, 80, 20).build());

        // Reject starts 10 pixels right of Accept, which spans x+10 to x+90; both share the row 30
        // pixels above the bottom edge.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.refugee_acceptance.btn_reject"), button -> rejectSelected())
                .bounds(leftPos + 100, topPos + WINDOW_HEIGHT - 30, 80, 20).build());

        // Close is right-aligned with a 10-pixel margin: it starts at width - 60 and is 50 wide.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.refugee_acceptance.btn_close"), button -> this.onClose())
                .bounds(leftPos + WINDOW_WIDTH - 60, topPos + WINDOW_HEIGHT - 30, 50, 20).build());

        LOGGER.debug("RefugeeAcceptanceListScreen initialized");
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: fills, text and rows are drawn first and the widget loop runs last, so
        // the buttons appear on top.
        this.renderTransparentBackground(guiGraphics);

        // Draw background
        guiGraphics.fill(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0101010);
        guiGraphics.fill(leftPos - 1, topPos - 1, leftPos + WINDOW_WIDTH + 1, topPos + WINDOW_HEIGHT + 1, 0xFF333333);

        // Count
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_acceptance.accepting_count", pendingRefugees.size()),
                leftPos + 10, topPos + 12, 0xFFD700);

        // List header
        int headerY = topPos + 35;
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.refugee_acceptance.col_name"), leftPos + 10, headerY, 0xFFAAA500);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.refugee_acceptance.col_from"), leftPos + 140, headerY, 0xFFAAA500);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.refugee_acceptance.col_skill"), leftPos + 240, headerY, 0xFFAAA500);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.refugee_acceptance.col_housing"), leftPos + 310, headerY, 0xFFAAA500);
        guiGraphics.fill(leftPos + 10, topPos + 45, leftPos + WINDOW_WIDTH - 10, topPos + 47, 0xFF333333);

        // Draw refugee list
        int listStartY = topPos + 50;
        // Clamped here as well as in mouseScrolled because accepting or rejecting shrinks the
        // list; with 8 entries at offset 1, removing one makes maxScroll 0 and pulls the offset
        // back to 0.
        int maxScroll = Math.max(0, pendingRefugees.size() - MAX_VISIBLE_ITEMS);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Stops at seven rows or at the end of the list, whichever comes first, so a short list
        // draws no empty rows.
        for (int i = 0; i < MAX_VISIBLE_ITEMS && (scrollOffset + i) < pendingRefugees.size(); i++) {
            RefugeeAcceptanceData refugee = pendingRefugees.get(scrollOffset + i);
            // y comes from the on-screen position i, while itemIndex is the list position; at
            // offset 1, screen row 0 shows entry 1.
            int y = listStartY + (i * LIST_ITEM_HEIGHT);
            int itemIndex = scrollOffset + i;

            drawRefugeeItem(guiGraphics, mouseX, mouseY, refugee, y, itemIndex);
        }

        // Draw scrollbar
        drawScrollbar(guiGraphics, leftPos + WINDOW_WIDTH - 8, topPos + 50, 220, pendingRefugees.size(), MAX_VISIBLE_ITEMS);

        // Draw selection info
        if (selectedIndex >= 0 && selectedIndex < pendingRefugees.size()) {
            // The range check also covers -1, the value left after an entry is removed.
            drawSelectionInfo(guiGraphics, pendingRefugees.get(selectedIndex));
        }

        // Render buttons
        for (Renderable widget : this.renderables) {
            // Widgets are rendered here by hand, after the custom drawing, rather than through
            // super.render.
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draw single refugee list item
     */
    private void drawRefugeeItem(GuiGraphics guiGraphics, int mouseX, int mouseY, RefugeeAcceptanceData refugee, int y, int itemIndex) {
        // The row spans the window minus a 10-pixel margin on each side, the same band that
        // mouseClicked tests.
        int x = leftPos + 10;
        int itemWidth = WINDOW_WIDTH - 20;
        int itemHeight = LIST_ITEM_HEIGHT - 2;

        // Highlight selected row, shade alternate rows
        if (selectedIndex == itemIndex) {
            // Selection takes priority over striping; other rows are shaded only at even list
            // indices, so the stripes stay with entries rather than screen rows as the list
            // scrolls.
            guiGraphics.fill(x, y, x + itemWidth, y + itemHeight, 0xFF00AA00);  // Green highlight
        } else if (itemIndex % 2 == 0) {
            guiGraphics.fill(x, y, x + itemWidth, y + itemHeight, 0xC0202020);  // Dark alternate
        }

        // Name with family indicator
        String nameLabel = refugee.hasFamily ? refugee.name + " 👨‍👩‍👧" : refugee.name;
        guiGraphics.drawString(font, Component.literal(nameLabel), x + 5, y + 5, 0xFFFFFFFF);

        // Origin
        guiGraphics.drawString(font, Component.literal(refugee.origin), x + 140, y + 5, 0xFF00AAAA);

        // Skill
        String skillDisplay = refugee.skillAssessment.length() > 10 ? refugee.skillAssessment.substring(0, 7) + "..." : refugee.skillAssessment;
        // Skill text up to 10 characters is shown whole; longer text becomes its first 7
        // characters plus three dots, so a 13-character value shows as 10 characters.
        guiGraphics.drawString(font, Component.literal(skillDisplay), x + 240, y + 5, 0xFF00FF00);

        // Housing status
        int housingColor = getHousingStatusColor(refugee.housingStatus);
        guiGraphics.drawString(font, Component.literal(refugee.housingStatus), x + 310, y + 5, housingColor);

        // Family size if applicable
        if (refugee.hasFamily) {
            guiGraphics.drawString(font,
                    Component.literal(String.format("(Family: %d)", refugee.familySize)),
                    x + 5, y + 17, 0xFF00AAAA);
        }
    }

    /**
     * Draw selected refugee info
     */
    private void drawSelectionInfo(GuiGraphics guiGraphics, RefugeeAcceptanceData refugee) {
        int infoX = leftPos + 10;
        int infoY = topPos + WINDOW_HEIGHT - 60;

        // Localised yes plus the size in parentheses, or the localised no.
        String familyStr = refugee.hasFamily
                ? UITranslationHelper.getScreenText("screen.intelligentvillagers.refugee_acceptance.yes") + " (" + refugee.familySize + ")"
                : UITranslationHelper.getScreenText("screen.intelligentvillagers.refugee_acceptance.no");
        // Labels come from UITranslationHelper.getScreenText as plain strings and are joined with
        // " | " into one line.
        String info = UITranslationHelper.getScreenText("screen.intelligentvillagers.refugee_acceptance.selected") + ": " + refugee.name +
                " | " + UITranslationHelper.getScreenText("screen.intelligentvillagers.refugee_acceptance.origin") + ": " + refugee.origin +
                " | " + UITranslationHelper.getScreenText("screen.intelligentvillagers.refugee_acceptance.skill") + ": " + refugee.skillAssessment +
                " | " + UITranslationHelper.getScreenText("screen.intelligentvillagers.refugee_acceptance.family") + ": " + familyStr;

        // Drawn 60 pixels above the bottom edge, just above the button row at bottom - 30.
        guiGraphics.drawString(font, Component.literal(info), infoX, infoY, 0xFFFFFFFF);
    }

    /**
     * Draw scrollbar
     */
    private void drawScrollbar(GuiGraphics guiGraphics, int x, int y, int height, int totalItems, int visibleItems) {
        // Nothing is drawn when every entry fits, which also keeps the ratio below from dividing
        // by zero.
        if (totalItems <= visibleItems) return;

        guiGraphics.fill(x, y, x + 3, y + height, 0xFF555555);

        // The ratio runs from 0 to 1 over the scroll range; for example 8 entries, 7 visible and
        // offset 1 give 1.0.
        float scrollRatio = (float) scrollOffset / (totalItems - visibleItems);
        // Handle length is proportional to the visible share, with a minimum of 10 pixels: 220 * 7
        // / 8 = 192.
        int handleHeight = Math.max(10, (height * visibleItems) / totalItems);
        // The handle moves over height - handleHeight pixels; with the numbers above it sits at y
        // + 28 at full scroll.
        int handleY = y + (int) ((height - handleHeight) * scrollRatio);

        guiGraphics.fill(x, handleY, x + 3, handleY + handleHeight, 0xFFAAA500);
    }

    /**
     * Get housing status display color
     */
    private int getHousingStatusColor(String status) {
        // Matching is exact and case-sensitive; any other string, including "None", falls through
        // to red.
        return switch (status) {
            case "Assigned" -> 0xFF00FF00;    // Green
            case "Pending" -> 0xFFFFAA00;     // Orange
            default -> 0xFFAA0000;            // Red/None
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, pendingRefugees.size() - MAX_VISIBLE_ITEMS);
        // Subtracting scrollY makes a positive (upward) scroll move toward the top of the list.
        // The int cast drops fractions, so a delta of 0.5 does not move the list. For example,
        // offset 0 with scrollY -1 gives 1, clamped to maxScroll. The event is consumed in every
        // case.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int) scrollY, maxScroll));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Rows are tested before super, so a left click inside a row's band selects it; other
        // clicks go to super, which passes them to the buttons.
        if (button == 0) {  // Left click
            // Check if clicked on list item
            int listStartY = topPos + 50;
            for (int i = 0; i < MAX_VISIBLE_ITEMS && (scrollOffset + i) < pendingRefugees.size(); i++) {
                int y = listStartY + (i * LIST_ITEM_HEIGHT);
                // The hit area uses the full 35-pixel stride, including the 2-pixel gap drawn
                // between rows.
                if (mouseX >= leftPos + 10 && mouseX < leftPos + WINDOW_WIDTH - 10 &&
                    mouseY >= y && mouseY < y + LIST_ITEM_HEIGHT) {
                    // Stored as a list index, so the selection stays on the same entry while
                    // scrolling.
                    selectedIndex = scrollOffset + i;
                    LOGGER.debug("Selected refugee index: {}", selectedIndex);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Accept selected refugee
     */
    private void acceptSelected() {
        // Does nothing when no valid row is selected.
        if (selectedIndex >= 0 && selectedIndex < pendingRefugees.size()) {
            RefugeeAcceptanceData refugee = pendingRefugees.get(selectedIndex);
            LOGGER.info("Accepted refugee: {}", refugee.name);

            try {
                // Send accept refugee packet to server
                AcceptRefugeeC2S packet = new AcceptRefugeeC2S(UUID.fromString(refugee.id));
                // A malformed id makes UUID.fromString throw IllegalArgumentException before
                // anything is sent; the catch then logs it and skips the message, the removal and
                // the selection reset, so the entry stays listed.
                PacketDistributor.sendToServer(packet);
                LOGGER.info("Sent AcceptRefugee packet for: {}", refugee.id);

                // Show feedback
                this.minecraft.player.displayClientMessage(
                        Component.translatable("screen.intelligentvillagers.refugee_acceptance.msg_accepted", refugee.name),
                        false
                );

                // Remove from list
                pendingRefugees.remove(selectedIndex);
                // Cleared after removal because the old index would now point at the next entry or
                // past the end.
                selectedIndex = -1;
            } catch (IllegalArgumentException e) {
                LOGGER.error("Invalid refugee ID format: {}", refugee.id, e);
            }
        }
    }

    /**
     * Reject selected refugee
     */
    private void rejectSelected() {
        // Same flow as acceptSelected, with the reject packet and message.
        if (selectedIndex >= 0 && selectedIndex < pendingRefugees.size()) {
            RefugeeAcceptanceData refugee = pendingRefugees.get(selectedIndex);
            LOGGER.info("Rejected refugee: {}", refugee.name);

            try {
                // Send reject refugee packet to server
                RejectRefugeeC2S packet = new RejectRefugeeC2S(UUID.fromString(refugee.id));
                PacketDistributor.sendToServer(packet);
                LOGGER.info("Sent RejectRefugee packet for: {}", refugee.id);

                // Show feedback
                this.minecraft.player.displayClientMessage(
                        Component.translatable("screen.intelligentvillagers.refugee_acceptance.msg_rejected", refugee.name),
                        false
                );

                // Remove from list
                pendingRefugees.remove(selectedIndex);
                selectedIndex = -1;
            } catch (IllegalArgumentException e) {
                LOGGER.error("Invalid refugee ID format: {}", refugee.id, e);
            }
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        LOGGER.info("RefugeeAcceptanceListScreen closed");
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open in single-player.
        return false;
    }
}
