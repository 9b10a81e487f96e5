/*
 * Client screen for managing one transporter worker. It shows the worker's needs, whether it is
 * active or paused, its assigned warehouse and a four-row scrollable route list, and it turns
 * clicks into C2S packets or opens RouteCreationScreen. Route data arrives by two paths: a
 * listener registered with TransporterClientState in init, and the static handle* methods that
 * packet code can call for whichever TransporterScreen is open, provided its entity id matches.
 * init registers the listener before asking the server for a sync, and onClose removes it.
 * renderWorkerUI and mouseClicked each work out the same layout offsets on their own, so a change
 * to one must be copied to the other.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.net.TransporterClientState;
import com.fenravan.iv.net.c2s.transporter.TransporterAssignWarehouseC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterDeleteIndexC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterRequestSyncC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterToggleActiveC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterToggleIndexC2S;
import com.fenravan.iv.net.s2c.transporter.TransporterRoutesS2C;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.inventory.TransporterMenu;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Transporter management screen with route list
 */
public class TransporterScreen extends BaseWorkerScreen<TransporterMenu> {
    // Optional client-side helpers (populated via S2C packet)
    private TransporterRoutesS2C lastRoutes;
    /**
     * Stays -1 until init copies the menu's entity id; the state listener compares incoming
     * messages against it.
     */
    private int transporterId = -1;

    /**
     * Client-side copy of one route DTO; en mirrors the DTO's enabled flag and drives the status
     * dot and the toggle button label.
     */
    static class RouteRow {
        BlockPos src, dst;
        String item;
        int amt;
        boolean en;
    }
    /**
     * A row's position in this list is the index sent to the server by the toggle and delete
     * packets, so the order must match the server's route order.
     */
    private final List<RouteRow> rows = new ArrayList<>();
    /**
     * -1 means no route is selected; the selection is reset to -1 whenever the rows are replaced
     * or a route is deleted.
     */
    private int selected = -1;
    /**
     * Index of the first visible row as stored; it is clamped against the row count wherever it is
     * used, so it may be left out of range after rows shrink.
     */
    private int scroll = 0;
    private TransporterClientState.Listener stateListener;
    /**
     * Null means no warehouse is known; it is filled from the entity's persistent data, by a
     * successful assign click, or by handleSyncActive.
     */
    private BlockPos warehousePos = null; // Store assigned warehouse position

    private static final int COL_ACTIVE = 0xFF00CC44;
    private static final int COL_INACTIVE = 0xFFCC3333;
    private static final int COL_ROUTE_EN = 0x44CC44;
    private static final int COL_ROUTE_DIS = 0xCC4444;
    private static final int COL_SELECTED = 0x40FFD700;
    private static final int COL_ROW_EVEN = 0x10FFFFFF;
    private static final int COL_HEADER = 0xCCCCFF;

    public TransporterScreen(TransporterMenu menu, Inventory inv, Component title){
        super(menu, inv, title);
    }

    @Override
    protected String getEntityTitle(){
        return UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.title");
    }

    @Override
    protected int getEntityId(){
        return menu.entityId;
    }

    @Override
    protected void init(){
        this.transporterId = menu.entityId;
        // Messages for other transporters are ignored, so a single shared TransporterClientState
        // can serve any open screen.
        this.stateListener = msg -> {
            if (msg.transporterId() == this.transporterId){
                lastRoutes = msg;
                refreshRouteUI();
            }
        };
        // Registered before the sync request below is sent, so the reply reaches this screen's
        // listener.
        TransporterClientState.addListener(this.stateListener);

        super.init();

        PacketDistributor.sendToServer(new TransporterRequestSyncC2S(menu.entityId));

        // Get warehouse position from transporter entity's persistent data
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.level() != null) {
            Entity entity = player.level().getEntity(this.menu.entityId);
            if (entity instanceof TransporterEntity transporter) {
                CompoundTag tag = transporter.getPersistentData();
                if (tag.contains("iv_w_pos")) {
                    // The tag stores the position packed into a long; if the key is absent,
                    // warehousePos stays null and the panel shows "not assigned".
                    warehousePos = BlockPos.of(tag.getLong("iv_w_pos"));
                }
            }
        }
    }

    /**
     * Lays out, from the top: needs bars, the active dot at +54, the warehouse line at +68, the
     * route header at +82, a separator, four 14-pixel rows starting at +95, and then two rows of
     * buttons.
     */
    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY){
        // Render needs bars at position (8, 18)
        renderNeedsBars(g, uiX + 8, uiY + 18);

        // Active status
        int statusCol = menu.active? COL_ACTIVE : COL_INACTIVE;
        String statusText = menu.active? UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.active") : UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.paused");
        g.fill(uiX + 8, uiY + 54, uiX + 12, uiY + 64, statusCol);
        g.drawString(this.font, statusText, uiX + 16, uiY + 55, statusCol, false);

        // Warehouse status
        g.drawString(this.font, UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.warehouse"), uiX + 8, uiY + 68, COL_HEADER, false);
        String whText = warehousePos != null ? warehousePos.toShortString() : UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.not_assigned");
        g.drawString(this.font, whText, uiX + 60, uiY + 68, warehousePos != null ? 0x00FF00 : 0xFF0000, false);

        // Route list
        int listY = uiY + 82; // Start below status section
        g.drawString(this.font, UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.routes") + " (" + rows.size() + ")", uiX + 8, listY, COL_HEADER, false);
        listY += 11;

        // Draw a thin separator line
        g.fill(uiX + 6, listY, uiX + 162 - 6, listY + 1, 0x22FFFFFF);
        listY += 2;

        int visibleRoutes = 4;
        // Clamps scroll so the window never runs past the end: with 6 rows and scroll 5 it gives
        // min(5, 6-4) = 2 and shows rows 2 to 5; with 3 rows or fewer it is always 0.
        int startRoute = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visibleRoutes)));

        // Show empty state message
        if (rows.isEmpty()) {
            g.drawString(this.font, UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.no_routes"), uiX + 10, listY + 6, 0x666666, false);
        }

        for (int i = 0; i < visibleRoutes && (startRoute + i) < rows.size(); i++) {
            int routeIdx = startRoute + i;
            var r = rows.get(routeIdx);
            int rowY = listY + i * 14;

            // Selection highlight or alternating background
            if (routeIdx == selected) {
                // The selection highlight takes precedence over the striping; otherwise every
                // other visible row, counted from the top of the window, gets the faint
                // background.
                g.fill(uiX + 6, rowY - 1, uiX + 162 - 20, rowY + 12, COL_SELECTED); // Gold tint for selected
            } else if (i % 2 == 0) {
                g.fill(uiX + 6, rowY - 1, uiX + 162 - 20, rowY + 12, COL_ROW_EVEN);
            }

            // Status dot
            int dot = r.en ? COL_ROUTE_EN : COL_ROUTE_DIS;
            g.fill(uiX + 8, rowY + 2, uiX + 8 + 3, rowY + 8, dot);

            // Route info
            String itemName = r.item != null ? r.item : "?";
            // Keeps only the part after the first colon, so "minecraft:cobblestone" becomes
            // "cobblestone".
            if (itemName.contains(":")) {
                itemName = itemName.substring(itemName.indexOf(':') + 1); // Remove mod prefix
            }
            // Names over 10 characters are cut to 10 plus "..", so "cobblestone" (11 characters)
            // becomes "cobbleston..".
            if (itemName.length() > 10) {
                itemName = itemName.substring(0, 10) + "..";
            }

            g.drawString(this.font, itemName + " x" + r.amt, uiX + 14, rowY + 1, 0xDDDDDD, false);
        }

        // Scroll indicators
        if (rows.size() > visibleRoutes) {
            boolean canUp = (scroll > 0);
            boolean canDown = (scroll < rows.size() - visibleRoutes);

            // Up arrow
            g.fill(uiX + 162 - 18, listY, uiX + 162 - 6, listY + 12, canUp ? 0xFF444444 : 0xFF222222);
            g.drawString(this.font, "▲", uiX + 162 - 16, listY + 2, canUp ? 0xCCCCCC : 0x555555, false);

            // Down arrow
            int downY = listY + visibleRoutes * 14 - 12;
            g.fill(uiX + 162 - 18, downY, uiX + 162 - 6, downY + 12, canDown ? 0xFF444444 : 0xFF222222);
            g.drawString(this.font, "▼", uiX + 162 - 16, downY + 2, canDown ? 0xCCCCCC : 0x555555, false);
        }

        // Compact buttons within our panel bounds
        int btnY = listY + visibleRoutes * 14 + 2;
        int btnW = 71;

        drawColorBtn(g, uiX + 6, btnY, btnW, 16, UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.create"),
                   warehousePos != null ? 0xFF3366AA : 0xFF333333);

        // The index check protects the rows.get call below when the selection points past a list
        // that has since shrunk.
        boolean canToggle = selected >= 0 && selected < rows.size();
        boolean isEnabled = canToggle && rows.get(selected).en;
        drawColorBtn(g, uiX + 6 + btnW + 2, btnY, btnW, 16,
                   canToggle ? (isEnabled ? UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.toggle_off") : UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.toggle_on")) : UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.select"),
                   canToggle ? (isEnabled ? 0xFF00AA00 : 0xFFAA0000) : 0xFF333333);

        btnY += 18; // Next row
        int btn3W = 46;
        drawColorBtn(g, uiX + 6, btnY, btn3W, 16, UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.assign"),
                   0xFF555555);
        drawColorBtn(g, uiX + 6 + btn3W + 2, btnY, btn3W, 16, UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.delete"),
                   selected >= 0 ? 0xFF993333 : 0xFF333333);
        drawColorBtn(g, uiX + 6 + (btn3W + 2) * 2, btnY, btn3W, 16, menu.active ? "Stop" : "Start",
                   menu.active ? COL_ACTIVE : COL_INACTIVE);
    }

    /**
     * Uses fixed offsets from leftPos and topPos that assume the base class draws the worker panel
     * at leftPos + 178, topPos + 8; listY = uiY + 95 equals 82 + 11 + 2 from renderWorkerUI. Hit
     * tests run in a fixed order and the first match consumes the click.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button){
        int uiX = leftPos + 178;
        int uiY = topPos + 8;
        int listY = uiY + 95; // Match the calculation in renderWorkerUI

        int x = (int) mx, y = (int) my;

        int visibleRoutes = 4;

        // Route list clicks
        if (x >= uiX + 6 && x <= uiX + 162 - 20 && y >= listY && y < listY + visibleRoutes * 14) {
            // Turns the click's y position into a visible row, for example y = listY + 30 gives
            // row 2; adding the clamped start gives the route index, and clicks on empty slots are
            // still consumed without changing the selection.
            int row = (y - listY) / 14;
            int startRoute = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visibleRoutes)));
            int routeIdx = startRoute + row;
            if (routeIdx >= 0 && routeIdx < rows.size()) {
                this.selected = routeIdx;
            }
            return true;
        }

        // Scroll arrows
        if (x >= uiX + 162 - 18 && x <= uiX + 162 - 6 && y >= listY && y <= listY + 12) {
            this.scroll = Math.max(0, this.scroll - 1);
            return true;
        }
        int downY = listY + visibleRoutes * 14 - 12;
        if (x >= uiX + 162 - 18 && x <= uiX + 162 - 6 && y >= downY && y <= downY + 12) {
            // Limits scrolling down to rows.size() - 4, the last start position that still fills
            // all four slots.
            this.scroll = Math.min(Math.max(0, rows.size() - visibleRoutes), this.scroll + 1);
            return true;
        }

        // Button clicks - Row 1: Create / Toggle
        int btnY = listY + visibleRoutes * 14 + 2;
        int btnW = 71;

        // Create Route button
        if (x >= uiX + 6 && x <= uiX + 6 + btnW && y >= btnY && y <= btnY + 16) {
            if (warehousePos != null) {
                // Open visual route creation screen
                this.onClose();
                Minecraft.getInstance().setScreen(
                    new RouteCreationScreen(warehousePos)
                );
            } else {
                // Show error message
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) {
                    player.displayClientMessage(Component.literal(
                        "§c" + UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.assign_warehouse_error")), false);
                }
            }
            return true;
        }

        // Toggle button
        if (x >= uiX + 6 + btnW + 2 && x <= uiX + 6 + btnW * 2 + 2 && y >= btnY && y <= btnY + 16) {
            if (selected >= 0 && selected < rows.size()) {
                // Only the request is sent; the local row is not changed, so the new state appears
                // after the server sends a route update.
                PacketDistributor.sendToServer(new TransporterToggleIndexC2S(menu.entityId, selected));
            }
            return true;
        }

        // Row 2: Assign / Delete / Start Toggle
        btnY += 18;
        int btn3W = 46;

        // Assign Warehouse button
        if (x >= uiX + 6 && x <= uiX + 6 + btn3W && y >= btnY && y <= btnY + 16) {
            assignWarehouse();
            return true;
        }

        // Delete button
        if (x >= uiX + 6 + btn3W + 2 && x <= uiX + 6 + btn3W * 2 + 2 && y >= btnY && y <= btnY + 16) {
            if (selected >= 0 && selected < rows.size()) {
                PacketDistributor.sendToServer(new TransporterDeleteIndexC2S(menu.entityId, selected));
                // The selection is cleared because the remaining indices shift once the server
                // removes the route.
                this.selected = -1;
            }
            return true;
        }

        // Start/Stop Toggle button
        if (x >= uiX + 6 + (btn3W + 2) * 2 && x <= uiX + 6 + btn3W * 3 + 4 && y >= btnY && y <= btnY + 16) {
            PacketDistributor.sendToServer(new TransporterToggleActiveC2S(menu.entityId));
            return true;
        }

        return super.mouseClicked(mx, my, button);
    }

    /**
     * Ray-picks up to 5 blocks from the player's view without hitting fluids, and checks the
     * client's copy of the block entity before sending the assignment. warehousePos is set at once
     * so the Create button becomes usable without waiting for a sync. A pick result that is not a
     * BlockHitResult does nothing and shows no message.
     */
    private void assignWarehouse() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        HitResult hitResult = player.pick(5.0, 0.0f, false);
        if (hitResult instanceof BlockHitResult blockHit) {
            BlockPos pos = blockHit.getBlockPos();
            BlockEntity be = player.level().getBlockEntity(pos);

            if (be instanceof WarehouseBlockEntity) {
                PacketDistributor.sendToServer(new TransporterAssignWarehouseC2S(menu.entityId, pos));
                warehousePos = pos;
                player.displayClientMessage(Component.literal("§a" + UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.warehouse_assigned")), false);
            } else {
                player.displayClientMessage(Component.literal("§c" + UITranslationHelper.getScreenText("screen.intelligentvillagers.transporter.warehouse_not_found")), false);
            }
        }
    }

    // Static handlers for packets
    public static void handleRoutes(java.util.List<TransporterRoutesS2C.RouteDTO> routes,
                                   long tempSrc, long tempDst, int eid){
        var mc = Minecraft.getInstance();
        if (mc.screen instanceof TransporterScreen sc){
            if (sc.menu.entityId != eid) return;
            sc.rows.clear();
            for (var d : routes){
                var r = new RouteRow();
                r.src = d.src;
                r.dst = d.dst;
                r.item = d.item;
                r.amt = d.amount;
                r.en = d.enabled;
                sc.rows.add(r);
            }
            sc.menu.tempSrc = (int) tempSrc;
            sc.menu.tempDst = (int) tempDst;
            sc.selected = -1;
        }
    }

    /**
     * Updates only the menu's counters; the displayed rows are unchanged.
     */
    public static void handleSyncClient(int id, int routeCount, int tempSrc, int tempDst){
        var mc = Minecraft.getInstance();
        if (mc.screen instanceof TransporterScreen sc){
            if (sc.menu.entityId != id) return;
            sc.menu.routeCount = routeCount;
            sc.menu.tempSrc = tempSrc;
            sc.menu.tempDst = tempDst;
        }
    }

    /**
     * A packed position of 0L counts as no warehouse and leaves the screen's own warehousePos
     * untouched, so a sync never clears a position that is already shown.
     */
    public static void handleSyncActive(int id, long warehousePos, boolean active){
        var mc = Minecraft.getInstance();
        if (mc.screen instanceof TransporterScreen sc){
            if (sc.menu.entityId != id) return;
            sc.menu.active = active;
            sc.menu.warehousePos = warehousePos;
            if (warehousePos != 0L) {
                sc.warehousePos = BlockPos.of(warehousePos);
            }
        }
    }

    @Override
    public void onClose(){
        super.onClose();
        // Unregistering stops TransporterClientState from calling back into this screen after it
        // has closed.
        TransporterClientState.removeListener(this.stateListener);
    }

    /**
     * Goes through the static handleRoutes, which works only while this screen is the current one,
     * and passes 0 for both temp values, which then overwrite menu.tempSrc and menu.tempDst.
     */
    private void refreshRouteUI(){
        // Update internal list rows
        if (lastRoutes != null){
            handleRoutes(TransporterRoutesS2C.toRouteDTOs(lastRoutes), 0, 0, menu.entityId);
        }
    }
}
