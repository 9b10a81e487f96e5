/*
 * Client-side screen for a warehouse block. It draws a chest-and-route panel and a worker panel,
 * or, in their place, an overlay for picking a citizen to train, and turns clicks into packets
 * sent to the server for the block at menu.pos. The public lists and counters are only read here,
 * apart from scrolling and clamping, and they decide which buttons are enabled. Each frame, render
 * first clamps the selection and scroll state and then draws. mouseClicked tests the same
 * rectangles that the draw methods use, so any change to the layout must be made in both places.
 * The citizen list is requested by openCitizenSelection and replaced by receiveCitizens.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.net.c2s.warehouse.WarehouseAddChestC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseDeleteRouteC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseRequestCitizensC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseRequestSyncC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseScanC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseSelectC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseSetCornerC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseTrainAutoSorterC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseTrainTransporterC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseUpgradeC2S;
import com.fenravan.iv.net.s2c.warehouse.WarehouseCitizensS2C;
import com.fenravan.iv.world.inventory.WarehouseMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Warehouse menu screen. Button rectangles are given relative to leftPos/topPos, and every list
 * row is 11 pixels tall.
 */
public class WarehouseScreen extends AbstractContainerScreen<WarehouseMenu> {

    /**
     * Chest entries, route labels and worker names. Only their sizes and text are used here: sizes
     * gate buttons and status, and text is drawn after truncation by fit.
     */
    public List<Long> chestList = new ArrayList<>();
    public List<String> routeList = new ArrayList<>();
    public List<String> workers = new ArrayList<>();

    /**
     * Chest indexes, clamped each frame into [0, chestList.size() - 1], or reset to 0 when there
     * are no chests; only selSrc is drawn, as the source chest.
     */
    public int selSrc = 0;
    public int selDst = 0;
    public int cost = 0;
    /**
     * Index of the first visible worker row. It is clamped so that the last page still shows
     * VISIBLE_WORKERS rows when enough workers exist.
     */
    public int workerScroll = 0;
    /**
     * The upgrade button is disabled from level 5 upward, and its label shows the level out of 5.
     */
    public int upgradeLevel = 1;
    /**
     * A worker count at or above this value disables both training buttons.
     */
    public int maxWorkers = 2;

    /**
     * -1 means no route is selected. It is reset after a delete request, and when the route list
     * shrinks below it.
     */
    private int selectedRoute = -1;
    private int routeScroll = 0;

    /**
     * While true, render and mouseClicked handle only the citizen overlay, and the main panels are
     * neither drawn nor clickable.
     */
    private boolean showCitizenSelection = false;
    /**
     * Set by openCitizenSelection. "transporter" picks the transporter label, cost and packet; any
     * other value is treated as the auto-sorter.
     */
    private String trainingType = "";
    private List<WarehouseCitizensS2C.CitizenInfo> citizens = new ArrayList<>();
    private int selectedCitizen = -1;
    private int citizenScroll = 0;

    /**
     * Layout offsets inside the screen area, and the number of rows shown for each scrolling list.
     */
    private static final int CONTENT_X = 8;
    private static final int CONTENT_Y = 8;
    private static final int LEFT_X = 18;
    private static final int PANEL_Y = 60;
    private static final int BUTTON_HEIGHT = 14;
    private static final int VISIBLE_ROUTES = 5;
    private static final int VISIBLE_WORKERS = 7;
    private static final int VISIBLE_CITIZENS = 8;

    /**
     * Uses a 360x224 area. Setting the label Y positions to 10000 places the inherited title and
     * inventory labels far below the visible area, so they are not seen.
     */
    public WarehouseScreen(WarehouseMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 360;
        this.imageHeight = 224;
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    /**
     * Exposes the warehouse block position carried by the menu; it can be null, which every packet
     * send below checks.
     */
    public BlockPos getMenuPos() {
        return this.menu.pos;
    }

    @Override
    protected void init() {
        super.init();
        // Shift right to leave room for the player inventory panel drawn to the left
        leftPos = Math.max(CONTENT_X, Math.min(width - imageWidth - CONTENT_X, (width - imageWidth) / 2 + 90));
        // Asks the server for the current warehouse state once the layout is set; nothing is sent
        // when the menu has no position.
        if (menu.pos != null) PacketDistributor.sendToServer(new WarehouseRequestSyncC2S(menu.pos));
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // The player inventory backdrop sits 185 pixels left of the main panel and 78 below its
        // top, which is the room the shift in init leaves.
        int invBgX = leftPos - 185;
        int invBgY = topPos + 78;
        g.fill(invBgX - 5, invBgY - 5, invBgX + 170, invBgY + 82, 0xC0101010);
        g.fill(invBgX - 3, invBgY - 3, invBgX + 168, invBgY + 80, 0xC0303030);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.common.inventory").getString(), invBgX, invBgY - 15, 0xCCCCFF, false);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        g.fill(leftPos + CONTENT_X, topPos + CONTENT_Y, leftPos + imageWidth - CONTENT_X, topPos + imageHeight - CONTENT_Y, 0xC0202020);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        super.render(g, mouseX, mouseY, pt);
        // Clamping before any drawing means lists that shrank since the last frame cannot leave a
        // scroll or selection index out of range for this frame's reads.
        sanitizeSelectionState();
        // The overlay replaces the whole main view, and returns before the panels are drawn.
        if (showCitizenSelection) {
            renderCitizenSelection(g, mouseX, mouseY);
            renderTooltip(g, mouseX, mouseY);
            return;
        }

        int x = leftPos + CONTENT_X;
        int y = topPos + CONTENT_Y;
        String titleText = Component.translatable("screen.intelligentvillagers.warehouse.title").getString();
        int cx = leftPos + (imageWidth - font.width(titleText)) / 2;
        g.drawString(font, titleText, cx, y, 0xFFD700, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.chests").getString() + ": " + chestList.size() + " " + Component.translatable("screen.intelligentvillagers.warehouse.routes").getString() + ": " + routeList.size(), x, y + 14, 0xCCCCFF, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.level").getString() + ": " + upgradeLevel + " " + Component.translatable("screen.intelligentvillagers.warehouse.workers").getString() + ": " + workers.size() + "/" + maxWorkers, x, y + 24, 0xCCCCFF, false);
        // The status line is truncated to 26 pixels less than the panel width, so it does not run
        // over the right edge.
        g.drawString(font, fit(statusLine(), imageWidth - 26), x, y + 36, 0xA0FFCC, false);

        renderStorageAndRoutes(g, mouseX, mouseY);
        renderWorkers(g, mouseX, mouseY);
        renderTooltip(g, mouseX, mouseY);
    }

    private void renderStorageAndRoutes(GuiGraphics g, int mouseX, int mouseY) {
        int leftX = leftPos + LEFT_X;
        int leftY = topPos + PANEL_Y;
        drawPanel(g, leftX - 6, leftY - 5, 176, 144);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.chests_label").getString(), leftX, leftY, 0xFFFFFF, false);
        drawBtn(g, leftX, leftY + 12, 68, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.add_chest").getString(), mouseX, mouseY);
        // The source-step buttons are disabled without chests; mouseClicked applies the same
        // isEmpty check.
        drawBtn(g, leftX + 72, leftY + 12, 18, BUTTON_HEIGHT, "-", mouseX, mouseY, chestList.isEmpty());
        drawBtn(g, leftX + 92, leftY + 12, 18, BUTTON_HEIGHT, "+", mouseX, mouseY, chestList.isEmpty());
        g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.source_chest").getString() + ": " + chestLabel(selSrc), leftX, leftY + 30, 0xDDDD00, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.routes_label").getString() + " (" + routeList.size() + ")", leftX, leftY + 44, 0xFFFFFF, false);
        // A new route needs at least two chests, and the same condition guards the click.
        drawBtn(g, leftX, leftY + 56, 68, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.new_route").getString(), mouseX, mouseY, chestList.size() < 2);
        drawBtn(g, leftX + 72, leftY + 56, 38, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.delete").getString(), mouseX, mouseY, selectedRoute < 0);
        drawBtn(g, leftX + 114, leftY + 56, 50, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.scan_area").getString(), mouseX, mouseY);
        int routeListY = topPos + routeListY();
        // First visible route, clamped to [0, size - VISIBLE_ROUTES]. With 8 routes and
        // routeScroll 10, max(0, 8-5) = 3, so rows 3 to 7 are shown.
        int startRoute = Math.max(0, Math.min(routeScroll, Math.max(0, routeList.size() - VISIBLE_ROUTES)));
        if (routeList.isEmpty()) g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.no_routes").getString(), leftX, routeListY + 10, 0x888888, false);
        for (int i = 0; i < VISIBLE_ROUTES; i++) {
            int routeIdx = startRoute + i;
            if (routeIdx >= routeList.size()) break;
            int color = routeIdx == selectedRoute ? 0xFFFF00 : 0xA0FFA0;
            g.drawString(font, "[" + routeIdx + "] " + fit(routeList.get(routeIdx), 148), leftX, routeListY + i * 11, color, false);
        }
        drawBtn(g, leftX + 154, routeListY - 2, 12, 12, "^", mouseX, mouseY, routeScroll <= 0);
        // The down arrow is disabled once the last page is reached, using the same bound as the
        // clamp above.
        drawBtn(g, leftX + 154, routeListY + 50, 12, 12, "v", mouseX, mouseY, routeScroll >= Math.max(0, routeList.size() - VISIBLE_ROUTES));
        g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.scan_label").getString(), leftX, routeListY + 66, 0xFFFFFF, false);
        drawBtn(g, leftX, routeListY + 78, 50, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.set_a").getString(), mouseX, mouseY);
        drawBtn(g, leftX + 52, routeListY + 78, 50, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.set_b").getString(), mouseX, mouseY);
    }

    private void renderWorkers(GuiGraphics g, int mouseX, int mouseY) {
        int rightX = leftPos + rightPanelX();
        int rightY = topPos + PANEL_Y;
        drawPanel(g, rightX - 6, rightY - 5, 162, 144);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.workers_label").getString(), rightX, rightY, 0xFFFFFF, false);
        // Full capacity disables both training buttons; the click handler recomputes the same
        // flag.
        boolean workerFull = workers.size() >= maxWorkers;
        drawBtn(g, rightX, rightY + 12, 70, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.train_transporter").getString(), mouseX, mouseY, workerFull);
        drawBtn(g, rightX + 72, rightY + 12, 52, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.train_sorter").getString(), mouseX, mouseY, workerFull);
        drawBtn(g, rightX + 128, rightY + 12, 12, BUTTON_HEIGHT, "^", mouseX, mouseY, workerScroll <= 0);
        drawBtn(g, rightX + 142, rightY + 12, 12, BUTTON_HEIGHT, "v", mouseX, mouseY, workerScroll >= Math.max(0, workers.size() - VISIBLE_WORKERS));
        int listY = topPos + workerListY();
        int startWorker = Math.max(0, Math.min(workerScroll, Math.max(0, workers.size() - VISIBLE_WORKERS)));
        if (workers.isEmpty()) g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.no_workers").getString(), rightX, listY + 18, 0x888888, false);
        for (int i = 0; i < VISIBLE_WORKERS; i++) {
            if (startWorker + i >= workers.size()) break;
            g.drawString(font, "- " + fit(workers.get(startWorker + i), 142), rightX, listY + i * 11, 0xDDDDDD, false);
        }
        // The upgrade button spans the panel's width and is placed at a fixed offset from topPos,
        // not relative to the worker list.
        drawBtn(g, rightX, topPos + upgradeButtonY(), 154, BUTTON_HEIGHT, upgradeText(), mouseX, mouseY, upgradeLevel >= 5);
    }

    /**
     * Draws a translucent box with a one-pixel lighter top edge and a darker bottom edge.
     */
    private void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0x80101010);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x602A2A2A);
        g.fill(x, y, x + w, y + 1, 0xFF555555);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF111111);
    }

    private void drawBtn(GuiGraphics g, int x, int y, int w, int h, String text, int mx, int my) {
        drawBtn(g, x, y, w, h, text, mx, my, false);
    }

    /**
     * Hover tests include the right and bottom edges, as in() does, and a disabled button never
     * shows hover. The label is truncated to the button width minus 6 for the 3-pixel padding on
     * each side.
     */
    private void drawBtn(GuiGraphics g, int x, int y, int w, int h, String text, int mx, int my, boolean disabled) {
        boolean hover = !disabled && mx >= x && mx <= x + w && my >= y && my <= y + h;
        int border = disabled ? 0xFF333333 : hover ? 0xFF88AAFF : 0xFF666666;
        int fill = disabled ? 0x55333333 : hover ? 0x66336688 : 0x55222222;
        g.fill(x, y, x + w, y + h, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        g.drawString(font, fit(text, w - 6), x + 3, y + 3, disabled ? 0xFF777777 : 0xFFFFFFFF, false);
    }

    private void renderCitizenSelection(GuiGraphics g, int mouseX, int mouseY) {
        int x = leftPos + CONTENT_X + 12;
        int y = topPos + CONTENT_Y + 20;
        drawPanel(g, x - 8, y - 8, imageWidth - 24, imageHeight - 24);
        // Any training type other than "transporter" shows the auto-sorter label and cost.
        String typeLabel = trainingType.equals("transporter") ? Component.translatable("screen.intelligentvillagers.warehouse.transporter").getString() : Component.translatable("screen.intelligentvillagers.warehouse.autosorter").getString();
        String title = Component.translatable("screen.intelligentvillagers.warehouse.train_type", typeLabel).getString();
        int cx = leftPos + (imageWidth - font.width(title)) / 2;
        g.drawString(font, title, cx, y, 0xFFFF00, false);
        // The cost comes from the building cost config and is formatted by BuildingPayment, not
        // taken from the cost field.
        long trainCost = trainingType.equals("transporter") ? BuildingCostConfig.getTransporterTrainingCost() : BuildingCostConfig.getAutoSorterTrainingCost();
        String displayCost = BuildingPayment.format(trainCost);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.cost_label", displayCost).getString(), x, y + 14, 0xDDDD00, false);
        int listY = y + 36;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.warehouse.available_citizens").getString() + " (" + citizens.size() + "):", x, listY - 12, 0xCCCCFF, false);
        // Uses the same clamp as the route list, with VISIBLE_CITIZENS (8) rows.
        int startCitizen = Math.max(0, Math.min(citizenScroll, Math.max(0, citizens.size() - VISIBLE_CITIZENS)));
        if (citizens.isEmpty()) g.drawString(font, Component.translatable("iv.draw.warehouse.no_citizens_available"), x, listY + 18, 0x888888, false);
        for (int i = 0; i < VISIBLE_CITIZENS; i++) {
            int citizenIdx = startCitizen + i;
            if (citizenIdx >= citizens.size()) break;
            WarehouseCitizensS2C.CitizenInfo citizen = citizens.get(citizenIdx);
            int color = citizenIdx == selectedCitizen ? 0xFFFF00 : 0xA0FFA0;
            g.drawString(font, "- " + fit(citizen.name(), 250), x, listY + i * 11, color, false);
        }
        // The scroll arrows sit 280 pixels right of the list start; handleCitizenSelectionClick
        // uses the same offsets.
        drawBtn(g, x + 280, listY - 2, 14, BUTTON_HEIGHT, "^", mouseX, mouseY, citizenScroll <= 0);
        drawBtn(g, x + 280, listY + 86, 14, BUTTON_HEIGHT, "v", mouseX, mouseY, citizenScroll >= Math.max(0, citizens.size() - VISIBLE_CITIZENS));
        int btnY = listY + 112;
        // Training stays disabled until a citizen row is clicked.
        drawBtn(g, x, btnY, 116, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.train_selected").getString(), mouseX, mouseY, selectedCitizen < 0);
        drawBtn(g, x + 122, btnY, 80, BUTTON_HEIGHT, Component.translatable("screen.intelligentvillagers.warehouse.cancel").getString(), mouseX, mouseY);
    }

    private int rightPanelX() { return imageWidth - 158; }
    private int routeListY() { return 132; }
    private int workerListY() { return 90; }
    private int upgradeButtonY() { return 182; }
    /**
     * Returns the clamped chest index as text, or "-" when there are no chests, so an out-of-range
     * index still prints a valid position.
     */
    private String chestLabel(int index) { if (chestList.isEmpty()) return "-"; int clamped = Math.max(0, Math.min(index, chestList.size() - 1)); return String.valueOf(clamped); }
    private String upgradeText() { return Component.translatable("screen.intelligentvillagers.warehouse.upgrade").getString() + " (" + upgradeLevel + "/5)"; }
    /**
     * Reports the first missing requirement in a fixed order (two chests, then a route, then a
     * worker) and reports ready only when all three are met.
     */
    private String statusLine() { if (chestList.size() < 2) return Component.translatable("screen.intelligentvillagers.warehouse.status_need_chests").getString(); if (routeList.isEmpty()) return Component.translatable("screen.intelligentvillagers.warehouse.status_need_routes").getString(); if (workers.isEmpty()) return Component.translatable("screen.intelligentvillagers.warehouse.status_need_workers").getString(); return Component.translatable("screen.intelligentvillagers.warehouse.status_ready").getString(); }
    /**
     * Cuts one trailing character at a time until the text fits within maxWidth minus the width of
     * "...", then adds "...". A non-positive maxWidth, or text that already fits, comes back
     * unchanged, and null becomes an empty string.
     */
    private String fit(String text, int maxWidth) { if (text == null) return ""; if (maxWidth <= 0 || font.width(text) <= maxWidth) return text; String ellipsis = "..."; int max = Math.max(0, maxWidth - font.width(ellipsis)); String value = text; while (!value.isEmpty() && font.width(value) > max) value = value.substring(0, value.length() - 1); return value + ellipsis; }
    /**
     * Both bounds are inclusive, so a rectangle of width w accepts w + 1 pixel columns, matching
     * the hover test in drawBtn.
     */
    private boolean in(int x, int y, int bx, int by, int w, int h) { return x >= bx && x <= bx + w && y >= by && y <= by + h; }

    /**
     * Returns the block the player is looking at behind the screen, or null when the crosshair
     * target is missing or not a block.
     */
    private BlockPos getBlockUnderCrosshair() { Minecraft mc = Minecraft.getInstance(); if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) return ((BlockHitResult) mc.hitResult).getBlockPos(); return null; }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Converts to coordinates relative to the panel, so the rectangles below use the render
        // offsets without leftPos/topPos.
        int x = (int) mx - leftPos;
        int y = (int) my - topPos;
        // While the overlay is open, a click that hits no overlay control goes to the inherited
        // handler, never to the main panel buttons.
        if (showCitizenSelection) return handleCitizenSelectionClick(x, y) || super.mouseClicked(mx, my, button);
        int leftX = LEFT_X;
        int leftY = PANEL_Y;
        int rightX = rightPanelX();
        int routeY = routeListY();

        // Adding a chest uses the crosshair block. Without one, an action-bar message asks the
        // player to look at a chest, and the click is consumed either way.
        if (in(x, y, leftX, leftY + 12, 68, BUTTON_HEIGHT)) { BlockPos blockPos = getBlockUnderCrosshair(); if (blockPos != null && menu.pos != null) PacketDistributor.sendToServer(new WarehouseAddChestC2S(menu.pos, blockPos)); else if (Minecraft.getInstance().player != null) Minecraft.getInstance().player.displayClientMessage(Component.translatable("screen.intelligentvillagers.warehouse.look_at_chest"), true); return true; }
        // Sends a step of -1 or +1 to the server; selSrc is not changed locally by this click.
        if (!chestList.isEmpty() && in(x, y, leftX + 72, leftY + 12, 18, BUTTON_HEIGHT)) { if (menu.pos != null) PacketDistributor.sendToServer(new WarehouseSelectC2S(menu.pos, true, -1)); return true; }
        if (!chestList.isEmpty() && in(x, y, leftX + 92, leftY + 12, 18, BUTTON_HEIGHT)) { if (menu.pos != null) PacketDistributor.sendToServer(new WarehouseSelectC2S(menu.pos, true, 1)); return true; }
        // Replaces this screen with the route creation screen for the same warehouse position.
        if (chestList.size() >= 2 && menu.pos != null && in(x, y, leftX, leftY + 56, 68, BUTTON_HEIGHT)) { Minecraft.getInstance().setScreen(new RouteCreationScreen(menu.pos)); return true; }
        // Deletes by list index. The selection is cleared only when a packet is sent, but the
        // click is consumed even if the index has gone stale.
        if (selectedRoute >= 0 && in(x, y, leftX + 72, leftY + 56, 38, BUTTON_HEIGHT)) { if (selectedRoute < routeList.size() && menu.pos != null) { PacketDistributor.sendToServer(new WarehouseDeleteRouteC2S(menu.pos, selectedRoute)); selectedRoute = -1; } return true; }
        if (in(x, y, leftX + 114, leftY + 56, 50, BUTTON_HEIGHT)) { if (menu.pos != null) PacketDistributor.sendToServer(new WarehouseScanC2S(menu.pos)); return true; }
        // The row is (y - routeY) / 11 plus the first visible index. A click 25 pixels down with
        // start 3 gives row 2, so route 5. The 55-pixel height covers VISIBLE_ROUTES rows, and
        // clicks below the last route leave the selection unchanged.
        if (in(x, y, leftX, routeY, 150, 55)) { int startRoute = Math.max(0, Math.min(routeScroll, Math.max(0, routeList.size() - VISIBLE_ROUTES))); int routeIdx = startRoute + (y - routeY) / 11; if (routeIdx >= 0 && routeIdx < routeList.size()) selectedRoute = routeIdx; return true; }
        if (in(x, y, leftX + 154, routeY - 2, 12, 12)) { routeScroll = Math.max(0, routeScroll - 1); return true; }
        // The scroll steps by one and stops at the last full page, the same bound as the render
        // clamp.
        if (in(x, y, leftX + 154, routeY + 50, 12, 12)) { routeScroll = Math.min(Math.max(0, routeList.size() - VISIBLE_ROUTES), routeScroll + 1); return true; }
        if (in(x, y, leftX, routeY + 78, 50, BUTTON_HEIGHT)) { sendCornerPacket(true); return true; }
        if (in(x, y, leftX + 52, routeY + 78, 50, BUTTON_HEIGHT)) { sendCornerPacket(false); return true; }

        boolean workerFull = workers.size() >= maxWorkers;
        // The worker buttons use leftY because both panels start at PANEL_Y.
        if (!workerFull && in(x, y, rightX, leftY + 12, 70, BUTTON_HEIGHT)) { openCitizenSelection("transporter"); return true; }
        if (!workerFull && in(x, y, rightX + 72, leftY + 12, 52, BUTTON_HEIGHT)) { openCitizenSelection("autosorter"); return true; }
        if (in(x, y, rightX + 128, leftY + 12, 12, BUTTON_HEIGHT)) { workerScroll = Math.max(0, workerScroll - 1); return true; }
        if (in(x, y, rightX + 142, leftY + 12, 12, BUTTON_HEIGHT)) { workerScroll = Math.min(Math.max(0, workers.size() - VISIBLE_WORKERS), workerScroll + 1); return true; }
        // The level check matches the disabled state, so a maxed upgrade button does nothing and
        // the click passes on to super.
        if (upgradeLevel < 5 && in(x, y, rightX, upgradeButtonY(), 154, BUTTON_HEIGHT)) { if (menu.pos != null) PacketDistributor.sendToServer(new WarehouseUpgradeC2S(menu.pos)); return true; }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Sets scan corner A or B from the crosshair block; without a block, it shows a message asking
     * the player to look at one.
     */
    private void sendCornerPacket(boolean isA) { BlockPos blockPos = getBlockUnderCrosshair(); if (blockPos != null && menu.pos != null) PacketDistributor.sendToServer(new WarehouseSetCornerC2S(menu.pos, isA, blockPos)); else if (Minecraft.getInstance().player != null) Minecraft.getInstance().player.displayClientMessage(Component.translatable("screen.intelligentvillagers.warehouse.look_at_block"), true); }
    /**
     * Opens the overlay and resets the selection and scroll before requesting citizens. The
     * previous citizens list stays in place until receiveCitizens replaces it.
     */
    private void openCitizenSelection(String type) { showCitizenSelection = true; trainingType = type; selectedCitizen = -1; citizenScroll = 0; if (menu.pos != null) PacketDistributor.sendToServer(new WarehouseRequestCitizensC2S(menu.pos)); }

    /**
     * The offsets mirror renderCitizenSelection: 20 equals CONTENT_X + 12, and yOffset equals
     * CONTENT_Y + 20. Returns true when an overlay control used the click.
     */
    private boolean handleCitizenSelectionClick(int x, int y) {
        int xOffset = 20;
        int yOffset = CONTENT_Y + 20;
        int listY = yOffset + 36;

        // The list area is 260 pixels wide and eight rows tall (88 pixels). A row index past the
        // end of the list is ignored, but the click still counts as handled.
        if (in(x, y, xOffset, listY, 260, VISIBLE_CITIZENS * 11)) {
            int startCitizen = Math.max(0, Math.min(citizenScroll, Math.max(0, citizens.size() - VISIBLE_CITIZENS)));
            int citizenIdx = startCitizen + (y - listY) / 11;
            if (citizenIdx >= 0 && citizenIdx < citizens.size()) selectedCitizen = citizenIdx;
            return true;
        }
        if (in(x, y, xOffset + 280, listY - 2, 14, BUTTON_HEIGHT)) { citizenScroll = Math.max(0, citizenScroll - 1); return true; }
        if (in(x, y, xOffset + 280, listY + 86, 14, BUTTON_HEIGHT)) { citizenScroll = Math.min(Math.max(0, citizens.size() - VISIBLE_CITIZENS), citizenScroll + 1); return true; }
        int btnY = listY + 112;
        // Sends the chosen citizen's id, not its index, using the packet type that matches
        // trainingType. The overlay closes even when nothing was sent.
        if (selectedCitizen >= 0 && in(x, y, xOffset, btnY, 116, BUTTON_HEIGHT)) {
            if (selectedCitizen < citizens.size() && menu.pos != null) {
                WarehouseCitizensS2C.CitizenInfo citizen = citizens.get(selectedCitizen);
                if (trainingType.equals("transporter")) PacketDistributor.sendToServer(new WarehouseTrainTransporterC2S(menu.pos, citizen.id()));
                else PacketDistributor.sendToServer(new WarehouseTrainAutoSorterC2S(menu.pos, citizen.id()));
            }
            showCitizenSelection = false;
            return true;
        }
        if (in(x, y, xOffset + 122, btnY, 80, BUTTON_HEIGHT)) { showCitizenSelection = false; return true; }
        // false lets mouseClicked pass the click to the inherited handler.
        return false;
    }

    /**
     * Keeps every index usable by the draw code: chest indexes within the chest list, scroll
     * offsets within [0, size - visible rows], and selections reset to -1 once they reach past
     * their list.
     */
    private void sanitizeSelectionState() {
        if (chestList.isEmpty()) { selSrc = 0; selDst = 0; }
        else { selSrc = Math.max(0, Math.min(selSrc, chestList.size() - 1)); selDst = Math.max(0, Math.min(selDst, chestList.size() - 1)); }
        routeScroll = Math.max(0, Math.min(routeScroll, Math.max(0, routeList.size() - VISIBLE_ROUTES)));
        workerScroll = Math.max(0, Math.min(workerScroll, Math.max(0, workers.size() - VISIBLE_WORKERS)));
        if (selectedRoute >= routeList.size()) selectedRoute = -1;
        citizenScroll = Math.max(0, Math.min(citizenScroll, Math.max(0, citizens.size() - VISIBLE_CITIZENS)));
        if (selectedCitizen >= citizens.size()) selectedCitizen = -1;
    }

    /**
     * Copies the received list so that later changes to the caller's list do not affect this
     * screen, and clears the selection and scroll so they refer to the new entries.
     */
    public void receiveCitizens(List<WarehouseCitizensS2C.CitizenInfo> citizenList) { citizens = new ArrayList<>(citizenList); selectedCitizen = -1; citizenScroll = 0; }
}
