/*
 * Holds a client-side screen where refugee cards on the left are dragged onto house cards on the
 * right, or placed in one go by a first-fit button. Both card lists are built in the constructor
 * and repositioned in init once the screen size is known. Each card stores its own screen
 * coordinates, which render, hit testing and dragging all read and write. A press on a refugee
 * card starts a drag, mouse movement moves the card, and a release over a house updates occupancy
 * through House and sends an AssignHousingC2S packet to the server, while the auto-assign and
 * clear buttons change only the local lists.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.refugee.AssignHousingC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Housing assignment UI
 * Allows manual refugee-to-house assignment with drag-and-drop
 * <p>
 * Window size: 500×350 pixels
 * Background: Translucent
 */
public class RefugeeHousingAssignmentUI extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeHousingAssignmentUI.class);

    private static final int WINDOW_WIDTH = 500;
    private static final int WINDOW_HEIGHT = 350;

    /**
     * Both lists are filled once by loadData and never replaced; each card's x and y fields serve
     * as both its layout slot and its drag position.
     */
    private List<RefugeeForHousing> refugees = new ArrayList<>();
    private List<House> availableHouses = new ArrayList<>();

    /**
     * Set when a refugee card is pressed and cleared only when a release lands on a house;
     * drawHouse reads it to judge which houses that family fits.
     */
    private RefugeeForHousing selectedRefugee = null;
    private House selectedHouse = null;
    private boolean isDragging = false;
    /**
     * Distance from the card's top-left corner to the press point, so the card follows the cursor
     * without its corner jumping to it.
     */
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;

    /**
     * Top-left corner of the centered window; both stay 0 until init runs.
     */
    private int leftPos, topPos;

    /**
     * Refugee for housing assignment
     */
    static class RefugeeForHousing {
        String id;
        String name;
        int familySize;
        /**
         * Screen coordinates of the card's top-left corner, set by layout and overwritten while
         * dragging.
         */
        int x, y;
        int width = 60;
        int height = 40;
        /**
         * Kept in step with House.residents by addResident and removeResident; null means
         * unassigned.
         */
        House assignedHouse = null;

        RefugeeForHousing(String id, String name, int familySize) {
            this.id = id;
            this.name = name;
            this.familySize = familySize;
        }

        /**
         * Half-open test: the left and top edges count, the right and bottom do not, so a card at
         * x 20 with width 60 covers x 20 through 79.
         */
        boolean contains(int mouseX, int mouseY) {
            return mouseX >= x && mouseX < x + width &&
                    mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * House (building) for refugees
     */
    static class House {
        String id;
        String name;
        int capacity;
        /**
         * Sum of the residents' family sizes, not the number of residents; changed only by
         * addResident and removeResident.
         */
        int currentOccupants = 0;
        int x, y;
        int width = 80;
        int height = 50;
        List<RefugeeForHousing> residents = new ArrayList<>();
        BlockPos blockPos;

        House(String id, String name, int capacity) {
            this.id = id;
            this.name = name;
            this.capacity = capacity;
            this.blockPos = new BlockPos(0, 64, 0); // Placeholder
        }

        boolean contains(int mouseX, int mouseY) {
            return mouseX >= x && mouseX < x + width &&
                    mouseY >= y && mouseY < y + height;
        }

        /**
         * A family counts as a whole: with capacity 3 and 1 occupant, a family of 2 fits and a
         * family of 3 does not.
         */
        boolean canAccommodate(int familySize) {
            return currentOccupants + familySize <= capacity;
        }

        /**
         * Does nothing when the family does not fit, so callers that need to know the outcome
         * check canAccommodate first.
         */
        void addResident(RefugeeForHousing r) {
            if (canAccommodate(r.familySize)) {
                residents.add(r);
                currentOccupants += r.familySize;
                r.assignedHouse = this;
            }
        }

        /**
         * Adjusts the counts only when the refugee was present, so a repeated call leaves
         * occupancy unchanged.
         */
        void removeResident(RefugeeForHousing r) {
            if (residents.remove(r)) {
                currentOccupants -= r.familySize;
                r.assignedHouse = null;
            }
        }
    }

    public RefugeeHousingAssignmentUI() {
        super(Component.translatable("screen.intelligentvillagers.refugee_housing.title"));
        // Runs before init, while leftPos and topPos are still 0; init repositions every card
        // afterwards.
        loadData();
        LOGGER.info("RefugeeHousingAssignmentUI opened");
    }

    /**
     * Load refugee and house data
     */
    private void loadData() {
        // Load refugees
        refugees.add(new RefugeeForHousing("r1", "Ahmad", 3));
        refugees.add(new RefugeeForHousing("r2", "Fatima", 1));
        refugees.add(new RefugeeForHousing("r3", "Hassan", 4));
        refugees.add(new RefugeeForHousing("r4", "Leila", 2));
        refugees.add(new RefugeeForHousing("r5", "Omar", 5));

        // Position refugees on left side
        for (int i = 0; i < refugees.size(); i++) {
            refugees.get(i).x = leftPos + 20;
            refugees.get(i).y = topPos + 50 + (i * 50);
        }

        // Load available houses
        availableHouses.add(new House("h1", "Cottage", 4));
        availableHouses.add(new House("h2", "Manor", 6));
        availableHouses.add(new House("h3", "Mansion", 8));
        availableHouses.add(new House("h4", "Townhouse", 3));
        availableHouses.add(new House("h5", "Villa", 5));

        // Position houses on right side
        for (int i = 0; i < availableHouses.size(); i++) {
            availableHouses.get(i).x = leftPos + 300;
            availableHouses.get(i).y = topPos + 50 + (i * 60);
        }

        LOGGER.debug("Loaded {} refugees and {} houses",
                refugees.size(), availableHouses.size());
    }

    @Override
    protected void init() {
        super.init();
        // Centers the window: on a 900-wide screen leftPos is (900 - 500) / 2 = 200, and it turns
        // negative when the screen is narrower than the window.
        leftPos = (this.width - WINDOW_WIDTH) / 2;
        topPos = (this.height - WINDOW_HEIGHT) / 2;

        // Reposition elements
        for (int i = 0; i < refugees.size(); i++) {
            refugees.get(i).x = leftPos + 20;
            refugees.get(i).y = topPos + 50 + (i * 50);
        }
        for (int i = 0; i < availableHouses.size(); i++) {
            availableHouses.get(i).x = leftPos + 300;
            availableHouses.get(i).y = topPos + 50 + (i * 60);
        }

        // Add buttons
        this.clearWidgets();

        // The three buttons sit in a row 30 pixels above the window's bottom edge, with the
        // confirm button aligned to the right edge.
        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.refugee_housing.auto_assign"),
                        button -> autoAssignRefugees()
                ).bounds(leftPos + 20, topPos + WINDOW_HEIGHT - 30, 80, 20)
                .build());

        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.refugee_housing.clear_all"),
                        button -> clearAssignments()
                ).bounds(leftPos + 110, topPos + WINDOW_HEIGHT - 30, 80, 20)
                .build());

        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.refugee_housing.confirm"),
                        button -> confirmAssignments()
                ).bounds(leftPos + WINDOW_WIDTH - 90, topPos + WINDOW_HEIGHT - 30, 80, 20)
                .build());

        LOGGER.debug("RefugeeHousingAssignmentUI initialized");
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters because later fills paint over earlier ones: cards go on the panel,
        // lines over the cards, and super.render adds the buttons last.
        this.renderTransparentBackground(guiGraphics);

        // Draw window border, then background on top of it
        guiGraphics.fill(leftPos - 1, topPos - 1, leftPos + WINDOW_WIDTH + 1, topPos + WINDOW_HEIGHT + 1, 0xFF333333);
        guiGraphics.fill(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0101010);

        // Draw title
        guiGraphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.refugee_housing.header"),
                leftPos + 10, topPos + 12, 0xFFD700);

        // Draw sections labels
        guiGraphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.refugee_housing.refugees"),
                leftPos + 20, topPos + 30, 0xFFAAA500);
        guiGraphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.refugee_housing.available_houses"),
                leftPos + 310, topPos + 30, 0xFFAAA500);

        // Render refugees
        for (RefugeeForHousing refugee : refugees) {
            drawRefugee(guiGraphics, refugee, mouseX, mouseY);
        }

        // Render houses
        for (House house : availableHouses) {
            drawHouse(guiGraphics, house, mouseX, mouseY);
        }

        // Draw assignment lines (connecting refugees to houses)
        drawAssignmentLines(guiGraphics);

        // Show drag indicator
        if (isDragging && selectedRefugee != null) {
            guiGraphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.refugee_housing.dragging",
                            selectedRefugee.name, selectedRefugee.familySize),
                    mouseX + 5, mouseY - 10, 0xFF00AAAA);
        }

        // Draw summary
        drawSummary(guiGraphics);

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draw a refugee card
     */
    private void drawRefugee(GuiGraphics guiGraphics, RefugeeForHousing refugee, int mouseX, int mouseY) {
        // Hover takes precedence over assignment: an assigned card is bright green, a hovered card
        // darker green whether assigned or not, and any other card dark translucent.
        int color = refugee.assignedHouse != null ? 0xFF00FF00 : 0xC0202020;
        if (refugee.contains(mouseX, mouseY)) {
            color = 0xFF00AA00;
        }

        guiGraphics.fill(refugee.x - 1, refugee.y - 1, refugee.x + refugee.width + 1, refugee.y + refugee.height + 1, 0xFF333333);
        guiGraphics.fill(refugee.x, refugee.y, refugee.x + refugee.width, refugee.y + refugee.height, color);

        guiGraphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.refugee_housing.refugee_name",
                        refugee.name),
                refugee.x + refugee.width / 2, refugee.y + 5, 0xFFFFFFFF);
        guiGraphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.refugee_housing.family_size",
                        refugee.familySize),
                refugee.x + refugee.width / 2, refugee.y + 18, 0xFF00AAAA);
    }

    /**
     * Draw a house card
     */
    private void drawHouse(GuiGraphics guiGraphics, House house, int mouseX, int mouseY) {
        // The green highlight needs a selected refugee, a family that fits, and the cursor over
        // this house; otherwise a full house is red and the rest dark.
        boolean canFit = false;
        if (selectedRefugee != null) {
            canFit = house.canAccommodate(selectedRefugee.familySize);
        }

        int color = house.currentOccupants >= house.capacity ? 0xFFAA0000 : 0xC0202020;
        if (canFit && house.contains(mouseX, mouseY)) {
            color = 0xFF00AA00;  // Highlight if we can fit
        }

        guiGraphics.fill(house.x - 1, house.y - 1, house.x + house.width + 1, house.y + house.height + 1, 0xFF333333);
        guiGraphics.fill(house.x, house.y, house.x + house.width, house.y + house.height, color);

        guiGraphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.refugee_housing.house_name",
                        house.name),
                house.x + house.width / 2, house.y + 5, 0xFFFFFFFF);
        guiGraphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.refugee_housing.capacity",
                        house.currentOccupants, house.capacity),
                house.x + house.width / 2, house.y + 22, 0xFF00AAAA);
    }

    /**
     * Draw lines connecting refugees to assigned houses
     */
    private void drawAssignmentLines(GuiGraphics guiGraphics) {
        for (RefugeeForHousing refugee : refugees) {
            if (refugee.assignedHouse != null) {
                // The line runs from the middle of the refugee card's right edge to the middle of
                // the house card's left edge.
                int x1 = refugee.x + refugee.width;
                int y1 = refugee.y + refugee.height / 2;
                int x2 = refugee.assignedHouse.x;
                int y2 = refugee.assignedHouse.y + refugee.assignedHouse.height / 2;

                drawLine(guiGraphics, x1, y1, x2, y2, 0xFF00FF00);
            }
        }
    }

    /**
     * Helper to draw simple line
     */
    private void drawLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps along the longer axis, one pixel per step: from (80, 70) to (300, 75) gives 220
        // steps, each advancing x by one and y by 5/220 rounded toward zero. The end point itself
        // is not drawn, and when both points coincide steps is 0, so the loop is skipped and no
        // division takes place.
        int steps = Math.max(Math.abs(dx), Math.abs(dy));

        for (int i = 0; i < steps; i++) {
            int x = x1 + (dx * i) / steps;
            int y = y1 + (dy * i) / steps;
            guiGraphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Draw assignment summary
     */
    private void drawSummary(GuiGraphics guiGraphics) {
        // totalCapacity sums every house's capacity regardless of occupancy, 26 for the five
        // houses loaded here.
        int assigned = (int) refugees.stream().filter(r -> r.assignedHouse != null).count();
        int totalCapacity = availableHouses.stream().mapToInt(h -> h.capacity).sum();

        guiGraphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.refugee_housing.summary",
                        assigned, refugees.size(), totalCapacity),
                leftPos + 20, topPos + WINDOW_HEIGHT - 50, 0xFF00AAAA);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button starts a drag; cards are tested in list order and the first hit
        // wins.
        if (button == 0) {  // Left-click
            // Check if clicking on a refugee
            for (RefugeeForHousing refugee : refugees) {
                if (refugee.contains((int) mouseX, (int) mouseY)) {
                    selectedRefugee = refugee;
                    isDragging = true;
                    // Pressing at (45, 80) on a card at (20, 70) stores offsets 25 and 10.
                    dragOffsetX = (int) mouseX - refugee.x;
                    dragOffsetY = (int) mouseY - refugee.y;
                    LOGGER.debug("Started dragging refugee: {}", refugee.name);
                    return true;
                }
            }
        }

        // Any other press goes to Screen, which routes it to the buttons.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Consumes every scroll event without acting on it.
        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (isDragging && selectedRefugee != null) {
            // Update position while dragging
            selectedRefugee.x = (int) mouseX - dragOffsetX;
            selectedRefugee.y = (int) mouseY - dragOffsetY;
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release away from any house ends the drag but leaves the card where it was dropped and
        // keeps selectedRefugee set.
        if (button == 0 && isDragging && selectedRefugee != null) {
            isDragging = false;

            // Check if dropped on a house
            for (House house : availableHouses) {
                if (house.contains((int) mouseX, (int) mouseY)) {
                    // The refugee leaves the old house before the fit test, so that family's space
                    // is freed first; when the new house is too small the refugee ends up
                    // unassigned.
                    if (selectedRefugee.assignedHouse != null) {
                        selectedRefugee.assignedHouse.removeResident(selectedRefugee);
                    }
                    
                    // Dropping back onto the same house succeeds because the removal above has
                    // already freed the family's own space.
                    if (house.canAccommodate(selectedRefugee.familySize)) {
                        house.addResident(selectedRefugee);
                        LOGGER.info("Assigned {} to {}", selectedRefugee.name, house.name);

                        // Send network packet to assign refugee to house
                        try {
                            // The refugee's id is parsed as UUID text; when it is not valid,
                            // fromString throws IllegalArgumentException, the catch logs it, and
                            // the local assignment made above stays, with no packet or message
                            // sent.
                            AssignHousingC2S packet = new AssignHousingC2S(
                                    UUID.fromString(selectedRefugee.id),
                                    house.blockPos
                            );
                            PacketDistributor.sendToServer(packet);
                            LOGGER.info("Sent AssignHousing packet for {} to {}", selectedRefugee.id, house.blockPos);
                            // Passing true shows the text on the action bar instead of in chat.
                            minecraft.player.displayClientMessage(
                                    Component.translatable("screen.intelligentvillagers.refugee_housing.assigned",
                                            selectedRefugee.name, house.name), true);
                        } catch (IllegalArgumentException e) {
                            LOGGER.error("Invalid refugee ID format: {}", selectedRefugee.id, e);
                        }
                    } else {
                        LOGGER.warn("Cannot fit {} in {}", selectedRefugee.name, house.name);
                        minecraft.player.displayClientMessage(
                                Component.translatable("screen.intelligentvillagers.refugee_housing.house_too_small"), true);
                    }

                    // Clearing the selection turns off house highlighting until another card is
                    // pressed.
                    selectedRefugee = null;
                    return true;
                }
            }
        }

        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Auto-assign refugees to suitable houses
     */
    private void autoAssignRefugees() {
        LOGGER.info("Auto-assigning refugees to houses");

        // Starting from an empty state makes the result depend only on the list order.
        clearAssignments();

        // Simple first-fit assignment
        for (RefugeeForHousing refugee : refugees) {
            for (House house : availableHouses) {
                if (house.canAccommodate(refugee.familySize)) {
                    house.addResident(refugee);
                    break;
                }
            }
        }

        // Only the local lists change here; no packet is sent for these assignments.
        minecraft.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.refugee_housing.auto_assign_complete"),
                true);
    }

    /**
     * Clear all assignments
     */
    private void clearAssignments() {
        LOGGER.info("Clearing all housing assignments");

        for (RefugeeForHousing refugee : refugees) {
            if (refugee.assignedHouse != null) {
                // removeResident clears assignedHouse, so after this loop every refugee is
                // unassigned and every house's occupancy is back to 0.
                refugee.assignedHouse.removeResident(refugee);
            }
        }
    }

    /**
     * Confirm assignments and close
     */
    private void confirmAssignments() {
        int assigned = (int) refugees.stream().filter(r -> r.assignedHouse != null).count();
        LOGGER.info("Confirming {} refugee assignments", assigned);

        // Passing false sends the count to chat rather than the action bar; nothing is sent to the
        // server here.
        minecraft.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.refugee_housing.assignments_confirmed",
                        assigned), false);

        this.onClose();
    }

    @Override
    public void onClose() {
        super.onClose();
        LOGGER.info("RefugeeHousingAssignmentUI closed");
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
