/*
 * A client-side Minecraft screen that lists production facilities in a centred, scrollable window,
 * showing each one's output, efficiency bar, workers and status, with a summary line above. The
 * constructor fills the list once, init lays out the window and five buttons, and render draws the
 * summary, headers, up to seven rows starting at scrollOffset, and a scrollbar. mouseScrolled and
 * mouseClicked change scrollOffset and selectedFacilityIndex, the shared state that render and the
 * three action methods read. Each action sends a packet carrying the selected facility's block
 * position to the server and shows a chat message; repair also edits the local row.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.production.RepairFacilityC2S;
import com.fenravan.iv.net.c2s.production.UpgradeFacilityC2S;
import com.fenravan.iv.net.c2s.production.ViewFacilityDetailsC2S;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen for monitoring city-wide resource production
 * Displays facility output, efficiency, workers and status
 */
public class CityProductionMonitor extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(CityProductionMonitor.class);
    
    /**
     * Window size in GUI pixels. It is used for centring in init and as the base of every fixed
     * layout offset below.
     */
    private static final int WINDOW_WIDTH = 480;
    private static final int WINDOW_HEIGHT = 340;
    /**
     * Each row's slot is 38 px tall, and drawFacilityItem shades only 36 px of it, which leaves a
     * 2 px gap between rows.
     */
    private static final int LIST_ITEM_HEIGHT = 38;
    private static final int MAX_VISIBLE_ITEMS = 7;
    
    /**
     * Recomputed in init, so the window stays centred when the screen is resized.
     */
    private int leftPos, topPos;
    /**
     * Index into facilities of the first visible row. render and mouseScrolled keep it within 0 to
     * size minus MAX_VISIBLE_ITEMS.
     */
    private int scrollOffset = 0;
    
    // Data structures
    static class ProductionFacility {
        String id;
        String name;
        String resourceType;
        float outputRate;
        float efficiency; // 0-100%
        int workers;
        int maxWorkers;
        String status; // "Running", "Idle", "Damaged"
        long totalProduced;
        BlockPos blockPos;
        
        ProductionFacility(String id, String name, String resource, float output, 
                          float eff, int workers, int maxW, String status, long total) {
            this.id = id;
            this.name = name;
            this.resourceType = resource;
            this.outputRate = output;
            this.efficiency = eff;
            this.workers = workers;
            this.maxWorkers = maxW;
            this.status = status;
            this.totalProduced = total;
            // Every facility is given the same position, (0, 64, 0), and this is the value the
            // action packets carry.
            this.blockPos = new BlockPos(0, 64, 0); // Placeholder
        }
    }
    
    private List<ProductionFacility> facilities = new ArrayList<>();
    /**
     * Absolute index into facilities rather than a visible row number, so the selection follows a
     * facility when the list scrolls; -1 means nothing is selected.
     */
    private int selectedFacilityIndex = -1;
    
    /**
     * The list is filled here once, not in init, so a resize re-runs init without resetting the
     * data or the selection.
     */
    public CityProductionMonitor() {
        super(Component.translatable("screen.intelligentvillagers.city_production.title"));
        loadProductionFacilities();
        LOGGER.info("CityProductionMonitor opened");
    }
    
    /**
     * Clearing first keeps a repeated load from duplicating rows. The eight entries exceed the
     * seven visible rows, so there is exactly one step of scrolling and the scrollbar is shown.
     */
    private void loadProductionFacilities() {
        facilities.clear();
        facilities.add(new ProductionFacility("farm1", "Main Farm", "Wheat", 45.5f, 85, 8, 10, "Running", 2340));
        facilities.add(new ProductionFacility("forest1", "Lumber Mill", "Wood", 32.2f, 75, 6, 8, "Running", 1890));
        facilities.add(new ProductionFacility("mine1", "Stone Mine", "Stone", 28.8f, 72, 5, 7, "Idle", 1650));
        facilities.add(new ProductionFacility("saw1", "Sawmill", "Planks", 25.5f, 68, 4, 6, "Running", 1200));
        facilities.add(new ProductionFacility("mill1", "Windmill", "Flour", 40.0f, 95, 3, 4, "Running", 3100));
        facilities.add(new ProductionFacility("pasture1", "Cattle Pasture", "Beef", 15.5f, 82, 2, 3, "Damaged", 890));
        facilities.add(new ProductionFacility("fisher1", "Fishing Dock", "Fish", 22.3f, 78, 5, 6, "Running", 1456));
        facilities.add(new ProductionFacility("baker1", "Bakery", "Bread", 18.0f, 90, 4, 5, "Running", 2100));
        LOGGER.debug("Loaded {} production facilities", facilities.size());
    }
    
    /**
     * Centres the window, e.g. a 854-wide screen gives leftPos (854 - 480) / 2 = 187. A screen
     * narrower than 480 makes leftPos negative.
     */
    @Override
    protected void init() {
        super.init();
        leftPos = (width - WINDOW_WIDTH) / 2;
        topPos = (height - WINDOW_HEIGHT) / 2;
        
        // Drops widgets from an earlier init before the buttons are re-added at the new positions.
        // The title button that follows has an empty handler, so clicking it does nothing.
        clearWidgets();
        
        // Title button
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.city_production.dashboard_title"),
            button -> {}
        ).bounds(leftPos + 10, topPos + 10, 240, 20).build());
        
        // Action buttons
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.city_production.repair"),
            button -> repairSelected()
        ).bounds(leftPos + 10, topPos + WINDOW_HEIGHT - 30, 70, 20).build());
        
        // Action buttons share one strip at topPos + 310, each 70 px wide and spaced 80 px apart.
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.city_production.upgrade"),
            button -> upgradeSelected()
        ).bounds(leftPos + 90, topPos + WINDOW_HEIGHT - 30, 70, 20).build());
        
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.city_production.details"),
            button -> showDetails()
        ).bounds(leftPos + 170, topPos + WINDOW_HEIGHT - 30, 70, 20).build());
        
        // Right-aligned, spanning leftPos + 420 to leftPos + 470.
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.city_production.close"),
            button -> onClose()
        ).bounds(leftPos + WINDOW_WIDTH - 60, topPos + WINDOW_HEIGHT - 30, 50, 20).build());
        
        LOGGER.debug("CityProductionMonitor initialized");
    }
    
    /**
     * Draw order matters: the dimmed backdrop and panel go first, then the text and rows, and
     * super.render comes last so the buttons are painted over everything else.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(guiGraphics);
        
        // Background
        guiGraphics.fill(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0101010);
        guiGraphics.fill(leftPos - 1, topPos - 1, leftPos + WINDOW_WIDTH + 1, topPos + WINDOW_HEIGHT + 1, 0xFF333333);
        
        // Title
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.facilities_count", facilities.size()),
            leftPos + 10, topPos + 12, 0xFFD700);
        
        // Summary stats
        drawProductionSummary(guiGraphics);
        
        // Column headers
        drawColumnHeaders(guiGraphics);
        
        // Production facilities list
        int listStartY = topPos + 60;
        // Re-clamps each frame in case the list has shrunk since the last scroll; with 8
        // facilities maxScroll is 1.
        int maxScroll = Math.max(0, facilities.size() - MAX_VISIBLE_ITEMS);
        scrollOffset = Math.min(scrollOffset, maxScroll);
        
        // Stops at seven rows or at the end of the list, whichever comes first.
        for (int i = 0; i < MAX_VISIBLE_ITEMS && (scrollOffset + i) < facilities.size(); i++) {
            ProductionFacility facility = facilities.get(scrollOffset + i);
            int y = listStartY + i * LIST_ITEM_HEIGHT;
            // The absolute index is passed on so the selection highlight and the striping belong
            // to the facility, not to the screen row.
            int listIndex = scrollOffset + i;
            
            drawFacilityItem(guiGraphics, mouseX, mouseY, facility, y, listIndex);
        }
        
        // Scroll indicator
        drawScrollbar(guiGraphics, leftPos + WINDOW_WIDTH - 8, topPos + 60, 
                     240, facilities.size(), MAX_VISIBLE_ITEMS);
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Counts statuses by exact, case-sensitive match, so a status other than the three known ones
     * falls into no bucket. For the loaded data this gives 6 running, 1 idle and 1 damaged, with
     * an average efficiency of 645 / 8 = 80.625; an empty list averages to 0.
     */
    private void drawProductionSummary(GuiGraphics guiGraphics) {
        int runningCount = (int) facilities.stream().filter(f -> f.status.equals("Running")).count();
        int idleCount = (int) facilities.stream().filter(f -> f.status.equals("Idle")).count();
        int damagedCount = (int) facilities.stream().filter(f -> f.status.equals("Damaged")).count();
        double avgEfficiency = facilities.stream().mapToDouble(f -> f.efficiency).average().orElse(0);
        
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.summary", 
                runningCount, idleCount, damagedCount, avgEfficiency),
            leftPos + 10, topPos + 35, 0xFF00AAAA);
    }
    
    /**
     * Header x positions are relative to leftPos, while row columns are offset from leftPos + 10,
     * so each column's values sit 10 px right of its header.
     */
    private void drawColumnHeaders(GuiGraphics guiGraphics) {
        int headerY = topPos + 50;
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.header_facility"),
            leftPos + 10, headerY, 0xFFAAA500);
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.header_output"),
            leftPos + 150, headerY, 0xFFAAA500);
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.header_efficiency"),
            leftPos + 220, headerY, 0xFFAAA500);
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.header_workers"),
            leftPos + 280, headerY, 0xFFAAA500);
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.header_status"),
            leftPos + 370, headerY, 0xFFAAA500);
        
        // Separator line
        guiGraphics.fill(leftPos + 10, topPos + 58, leftPos + WINDOW_WIDTH - 10, topPos + 60, 0xFF333333);
    }
    
    /**
     * Rows are 452 px wide, ending at leftPos + 462, which leaves room for the scrollbar at
     * leftPos + 472.
     */
    private void drawFacilityItem(GuiGraphics guiGraphics, int mouseX, int mouseY, 
                                 ProductionFacility facility, int y, int itemIndex) {
        int x = leftPos + 10;
        int itemWidth = WINDOW_WIDTH - 28;
        int itemHeight = LIST_ITEM_HEIGHT - 2;
        
        // Background highlighting
        if (selectedFacilityIndex == itemIndex) {
            // The selected row's green fill takes precedence. Otherwise only even absolute indexes
            // get a dark band, giving alternating stripes.
            guiGraphics.fill(x, y, x + itemWidth, y + itemHeight, 0xFF00AA00);
        } else if ((itemIndex % 2) == 0) {
            guiGraphics.fill(x, y, x + itemWidth, y + itemHeight, 0xC0202020);
        }
        
        // Facility info
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.facility_label",
                facility.name, facility.resourceType), 
            x + 5, y + 5, 0xFFFFFFFF);
        
        // Output rate
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.output_rate",
                String.format("%.1f", facility.outputRate)),
            x + 150, y + 5, 0xFF00FF00);
        
        // Efficiency with bar
        int effBarWidth = 50;
        int effBarHeight = 4;
        int effBarX = x + 220;
        int effBarY = y + 10;
        
        // Background
        guiGraphics.fill(effBarX, effBarY, effBarX + effBarWidth, effBarY + effBarHeight, 0xFF555555);
        
        // Filled portion
        int fillWidth = (int)(effBarWidth * facility.efficiency / 100.0f);
        // The thresholds are strict, so exactly 80 gets the second tier, 95 gets green, and 25 or
        // below gets red.
        int effColor = facility.efficiency > 80 ? 0xFF00FF00 : 
                      facility.efficiency > 50 ? 0xFF00AAAA : 
                      facility.efficiency > 25 ? 0xFFFFAA00 : 0xFFAA0000;
        guiGraphics.fill(effBarX, effBarY, effBarX + fillWidth, effBarY + effBarHeight, effColor);
        
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.efficiency_value",
                String.format("%.0f", facility.efficiency)),
            x + 220, y + 5, 0xFFFFFFFF);
        
        // Workers
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.workers_count",
                facility.workers, facility.maxWorkers),
            x + 280, y + 5, 0xFF00AAAA);
        
        // Status
        int statusColor = getStatusColor(facility.status);
        // The key suffix is the lowercased status, e.g. "Damaged" becomes status_damaged.
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.status_" + facility.status.toLowerCase()),
            x + 370, y + 5, statusColor);
        
        // Total produced
        guiGraphics.drawString(font, 
            Component.translatable("screen.intelligentvillagers.city_production.total_units",
                facility.totalProduced),
            x + 5, y + 22, 0xCCCCCC);
    }
    
    /**
     * Any status other than the three known ones is drawn in white.
     */
    private int getStatusColor(String status) {
        return switch(status) {
            case "Running" -> 0xFF00FF00;
            case "Idle" -> 0xFF00AAAA;
            case "Damaged" -> 0xFFAA0000;
            default -> 0xFFFFFFFF;
        };
    }
    
    /**
     * Returns early when every row fits, which also keeps the divisor below from being zero.
     */
    private void drawScrollbar(GuiGraphics guiGraphics, int x, int y, int height, 
                              int totalItems, int visibleItems) {
        if (totalItems <= visibleItems) return;
        
        guiGraphics.fill(x, y, x + 3, y + height, 0xFF555555);
        
        float scrollRatio = (float)scrollOffset / (totalItems - visibleItems);
        // Example with 8 items, 7 visible and height 240: handleHeight is max(10, 1680 / 8) = 210,
        // and at scrollOffset 1 the ratio is 1, so the handle starts at y + 30, flush with the
        // track's bottom.
        int handleHeight = Math.max(10, height * visibleItems / totalItems);
        int handleY = (int) (y + (height - handleHeight) * scrollRatio);
        
        guiGraphics.fill(x, handleY, x + 3, handleY + handleHeight, 0xFFAAA500);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, facilities.size() - MAX_VISIBLE_ITEMS);
        // Subtracting scrollY means a positive delta moves toward the top of the list. The int
        // cast truncates, so a delta of 0.5 moves nothing. Returning true consumes every scroll
        // event.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int)scrollY, maxScroll));
        return true;
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks can select a row; other buttons go straight to the default handling.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return super.mouseClicked(mouseX, mouseY, button);
        
        int listStartY = topPos + 60;
        
        for (int i = 0; i < MAX_VISIBLE_ITEMS && (scrollOffset + i) < facilities.size(); i++) {
            int y = listStartY + i * LIST_ITEM_HEIGHT;
            int listIndex = scrollOffset + i;
            
            // The hit area stops 18 px short of the right edge. That clears the scrollbar at
            // WINDOW_WIDTH - 8, though it is 10 px wider than the drawn row width of WINDOW_WIDTH
            // - 28. The hit height is the full LIST_ITEM_HEIGHT, so clicks in the 2 px gap below a
            // row's shading still select it, but it stops above the action button strip.
            if (mouseX >= leftPos + 10 && mouseX < leftPos + WINDOW_WIDTH - 18 &&
                mouseY >= y && mouseY < Math.min(y + LIST_ITEM_HEIGHT, topPos + WINDOW_HEIGHT - 30)) {
                selectedFacilityIndex = listIndex;
                LOGGER.debug("Selected facility index: {}", selectedFacilityIndex);
                return true;
            }
        }
        
        // A click that misses every row reaches the buttons but leaves the current selection
        // unchanged.
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    /**
     * Repair the selected production facility
     */
    private void repairSelected() {
        // Each action repeats this bounds check, so with no selection (-1) the button does
        // nothing.
        if (selectedFacilityIndex >= 0 && selectedFacilityIndex < facilities.size()) {
            ProductionFacility facility = facilities.get(selectedFacilityIndex);
            LOGGER.info("Repairing facility: {}", facility.name);
            // The send is wrapped so that a failure is only logged; the local status and
            // efficiency changes below still happen either way.
            try {
                RepairFacilityC2S packet = new RepairFacilityC2S(facility.blockPos);
                PacketDistributor.sendToServer(packet);
                LOGGER.info("Sent RepairFacility packet for position: {}", facility.blockPos);
            } catch (Exception e) {
                LOGGER.error("Error sending RepairFacility packet", e);
            }
            facility.status = "Running";
            // Capped at 100 so the efficiency bar cannot overrun, e.g. 82 + 20 = 102 becomes 100.
            facility.efficiency = Math.min(100, facility.efficiency + 20);
            minecraft.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.city_production.repaired_message", facility.name), 
                false
            );
        }
    }
    
    /**
     * Upgrade the selected production facility
     */
    private void upgradeSelected() {
        if (selectedFacilityIndex >= 0 && selectedFacilityIndex < facilities.size()) {
            ProductionFacility facility = facilities.get(selectedFacilityIndex);
            LOGGER.info("Upgrading facility: {}", facility.name);
            try {
                UpgradeFacilityC2S packet = new UpgradeFacilityC2S(facility.blockPos);
                PacketDistributor.sendToServer(packet);
                LOGGER.info("Sent UpgradeFacility packet for position: {}", facility.blockPos);
            } catch (Exception e) {
                LOGGER.error("Error sending UpgradeFacility packet", e);
            }
            minecraft.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.city_production.upgrade_queued_message", facility.name), 
                false
            );
        }
    }
    
    /**
     * Show detailed facility information
     */
    private void showDetails() {
        if (selectedFacilityIndex >= 0 && selectedFacilityIndex < facilities.size()) {
            ProductionFacility facility = facilities.get(selectedFacilityIndex);
            LOGGER.info("Showing details for: {}", facility.name);
            try {
                ViewFacilityDetailsC2S packet = new ViewFacilityDetailsC2S(facility.blockPos);
                PacketDistributor.sendToServer(packet);
                LOGGER.info("Sent ViewFacilityDetails packet for position: {}", facility.blockPos);
            } catch (Exception e) {
                LOGGER.error("Error sending ViewFacilityDetails packet", e);
            }
            minecraft.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.city_production.details_message", 
                    facility.name, facility.totalProduced),
                false
            );
        }
    }
    
    /**
     * Reached from the close button as well as from the standard ways of closing a screen.
     */
    @Override
    public void onClose() {
        super.onClose();
        LOGGER.info("CityProductionMonitor closed");
    }
    
    /**
     * Returning false keeps the game running in single player while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
