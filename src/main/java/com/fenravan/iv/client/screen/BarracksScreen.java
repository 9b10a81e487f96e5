/*
 * Client-side barracks panel: init lays out three buy buttons and an upgrade/formation/sleep row,
 * each sending a packet keyed by menu.pos, then asks the server for a sync. render draws level,
 * capacity, training costs and a scrolling list of occupants, while updateServerState and
 * receiveSoldiers take server data to enable or disable the buy buttons, rebuild one cancel button
 * per queue entry and replace the soldier list. The scroll field is shared by render and
 * mouseScrolled, which must use the same layout offsets. updateServerState touches the buy
 * buttons, so it relies on init having run first.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.menu.BarracksMenu;
import com.fenravan.iv.net.c2s.barracks.BarracksBuyC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksFormationC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksQueueCancelC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksRequestSyncC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksSleepC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksUpgradeC2S;
import com.fenravan.iv.net.s2c.barracks.BarracksSoldiersS2C;
import com.fenravan.iv.translation.UITranslationHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class BarracksScreen extends BaseMachineScreen<BarracksMenu> {

    private Button soldierBtn, archerBtn, crossbowBtn;
    private Button upgradeBtn, formationBtn, sleepBtn;
    private int serverCooldown, serverQsize, serverQcap;
    /**
     * Drives the capacity shown in render as 4 + (level - 1) * 2.
     */
    public int level = 1;
    /**
     * These costs are only drawn as text in render and are not sent with any buy packet.
     */
    public int costSoldier = 1000;
    public int costArcher = 1200;
    public int costCrossbow = 1400;
    /**
     * Formatted into the upgrade button label once in init, so a later change only shows after
     * init runs again.
     */
    public int costUpgrade = 5000;
    /**
     * Names listed in the scrolling list, while the capacity counter uses soldiers.size() instead.
     */
    public java.util.List<String> occupants = new java.util.ArrayList<>();
    /**
     * Index of the first occupant shown; render and mouseScrolled both clamp it to the range 0 to
     * size minus visible rows.
     */
    public int scroll = 0;
    /**
     * Kept so rebuildCancelButtons can remove the previous set before adding new ones.
     */
    private final java.util.List<net.minecraft.client.gui.components.Button> cancelButtons = new java.util.ArrayList<>();
    /**
     * Only its size is used, to decide how many cancel buttons to build.
     */
    private java.util.List<String> queueEntries = new java.util.ArrayList<>();
    private java.util.List<BarracksSoldiersS2C.SoldierInfo> soldiers = new java.util.ArrayList<>();

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers",
                    "textures/gui/barracks.png");

    public BarracksScreen(BarracksMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Pushes the inherited player-inventory label far off screen so it is never visible.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // The size is set before super.init because the container screen centres leftPos and
        // topPos from imageWidth and imageHeight.
        this.imageWidth = UIConstants.dynamicWidth(width);
        this.imageHeight = UIConstants.dynamicHeight(height);
        super.init();

        int padding = 15;
        int x = leftPos + padding;
        int y = topPos + 32;
        int availableWidth = imageWidth - 2 * padding;
        int btnSpacing = 10;
        
        // Three equal columns with two gaps, e.g. imageWidth 250 gives availableWidth 220 and (220
        // - 20) / 3 = 66 pixels per button.
        int unitBtnW = (availableWidth - 2 * btnSpacing) / 3;
        soldierBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.barracks.soldier"),
                b -> {
                    // A zero position is treated as not yet known, so no buy packet is sent; the
                    // utility buttons below only check for null.
                    if (menu.pos != null && !menu.pos.equals(net.minecraft.core.BlockPos.ZERO)) {
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new BarracksBuyC2S(menu.pos, "soldier"));
                    }
                }).bounds(x, y, unitBtnW, 20).build();

        archerBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.barracks.archer"),
                b -> {
                    if (menu.pos != null && !menu.pos.equals(net.minecraft.core.BlockPos.ZERO)) {
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new BarracksBuyC2S(menu.pos, "archer"));
                    }
                }).bounds(x + unitBtnW + btnSpacing, y, unitBtnW, 20).build();
        
        crossbowBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.barracks.crossbow"),
                b -> {
                    if (menu.pos != null && !menu.pos.equals(net.minecraft.core.BlockPos.ZERO)) {
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new BarracksBuyC2S(menu.pos, "crossbow"));
                    }
                }).bounds(x + (unitBtnW + btnSpacing) * 2, y, unitBtnW, 20).build();
        
        addRenderableWidget(soldierBtn);
        addRenderableWidget(archerBtn);
        addRenderableWidget(crossbowBtn);

        int utilityBtnW = (availableWidth - 2 * btnSpacing) / 3;
        
        String costText = BuildingPayment.format(costUpgrade);
        upgradeBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.barracks.upgrade_with_cost", costText),
                b -> {
                    if (menu.pos != null) {
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new BarracksUpgradeC2S(menu.pos));
                    }
                }).bounds(x, y + 26, utilityBtnW, 20).build();
        addRenderableWidget(upgradeBtn);

        formationBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.barracks.formation"),
                b -> {
                    if (menu.pos != null) {
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new BarracksFormationC2S(menu.pos));
                        // A sync request follows the toggle so the panel refreshes with the new
                        // state.
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new BarracksRequestSyncC2S(menu.pos));
                    }
                }).bounds(x + utilityBtnW + btnSpacing, y + 26, utilityBtnW, 20).build();
        addRenderableWidget(formationBtn);

        sleepBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.barracks.sleep"),
                b -> {
                    if (menu.pos != null) {
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new BarracksSleepC2S(menu.pos));
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new BarracksRequestSyncC2S(menu.pos));
                    }
                }).bounds(x + (utilityBtnW + btnSpacing) * 2, y + 26, utilityBtnW, 20).build();
        addRenderableWidget(sleepBtn);

        // Load initial panel data
        if (menu.pos != null) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new BarracksRequestSyncC2S(menu.pos));
        }
        // Starts with an empty queue on first open; updateServerState fills it later.
        rebuildCancelButtons();
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mouseX, int mouseY) {
        // Draw modern styled background
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
        
        // Title bar
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 28, 0x44FFD700);
        
        // Info panel background
        int padding = 15;
        // The panel starts at y + 30, just below the title bar that ends at y + 28.
        g.fill(leftPos + padding, topPos + 30, leftPos + imageWidth - padding, 
               topPos + imageHeight - padding, 0xC0202020);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Modern dark background
        g.fill(0, 0, this.width, this.height, 0x80000000);
        // Text is drawn after super.render, so it lands on top of the background and widgets.
        super.render(g, mouseX, mouseY, pt);
        
        int padding = 15;
        int x = leftPos + padding + 4;
        
        // Draw centered title
        String titleText = UITranslationHelper.getScreenText("screen.intelligentvillagers.barracks.title");
        int cx = leftPos + (imageWidth - font.width(titleText)) / 2;
        g.drawString(font, titleText, cx, topPos + 10, 0xFFD700, false);
        
        // 82 sits below both button rows, which span y + 32 to y + 52 and y + 58 to y + 78.
        int y = topPos + 82;
        
        // Draw level and capacity info with labels
        String levelLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.barracks.level");
        String capacityLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.barracks.capacity");
        
        g.drawString(font, levelLabel + ": " + level, x, y, 0xCCCCFF, false);
        // Level 1 gives 4 slots and level 3 gives 8; the counter turns red once soldiers.size()
        // reaches that number.
        int capacity = 4 + (level - 1) * 2;
        int capacityColor = soldiers.size() >= capacity ? 0xFF0000 : 0x00FF00;
        g.drawString(font, capacityLabel + ": " + soldiers.size() + "/" + capacity, x + imageWidth / 3, y, capacityColor, false);
        
        y += 16;
        
        // Draw training costs section
        String costsLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.barracks.training_costs");
        g.drawString(font, costsLabel + ":", x, y, 0xCCCCFF, false);
        y += 12;
        
        String soldierLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.barracks.soldier");
        String archerLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.barracks.archer");
        String crossbowLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.barracks.crossbow");
        
        g.drawString(font, soldierLabel + ": " + costSoldier + " V", x, y, 0xAAAAAA, false);
        g.drawString(font, archerLabel + ": " + costArcher + " V", x + imageWidth / 3, y, 0xAAAAAA, false);
        g.drawString(font, crossbowLabel + ": " + costCrossbow + " V", x + imageWidth * 2 / 3, y, 0xAAAAAA, false);
        
        y += 20;
        
        // Draw occupants title
        String soldiersLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.barracks.soldiers_list");
        g.drawString(font, soldiersLabel + " (" + occupants.size() + "):", x, y, 0xCCCCFF, false);
        y += 12;
        
        // Calculate lines available
        int availableListHeight = (topPos + imageHeight - padding) - y;
        // Ten pixels per row, at least one row but never more than there are occupants, e.g. 95
        // pixels left with 20 occupants shows 9.
        int visibleOccupants = Math.min(Math.max(1, availableListHeight / 10), occupants.size());
        
        // Draw scrollable occupants list
        int startIdx = Math.max(0, Math.min(scroll, occupants.size() - visibleOccupants));
        for (int i = 0; i < visibleOccupants; i++) {
            int idx = startIdx + i;
            if (idx < occupants.size()) {
                g.drawString(font, "• " + occupants.get(idx), x, y + i * 10, 0x888888, false);
            }
        }

        this.renderTooltip(g, mouseX, mouseY);
    }

    public void updateServerState(int cooldown, int qsize, int qcap, int ownerCap, int totalCap, int nearby,
                                  java.util.List<String> q) {
        this.serverCooldown = cooldown;
        this.serverQsize = qsize;
        this.serverQcap = qcap;
        // A qcap of zero or less counts as no limit, so only the cooldown can then disable buying.
        boolean full = qcap > 0 && qsize >= qcap;
        boolean cd = cooldown > 0;
        soldierBtn.active = !full && !cd;
        archerBtn.active = !full && !cd;
        crossbowBtn.active = !full && !cd;
        // update queue entries
        this.queueEntries = q != null ? q : java.util.Collections.emptyList();
        rebuildCancelButtons();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll through occupants list
        int padding = 15;
        // These offsets add up to 142 and must match render's y steps (82, +16, +12, +20, +12), or
        // scrolling and drawing disagree.
        int listStartY = topPos + 82 + 16 + 12 + 20 + 12; // y position after info section
        int availableListHeight = (topPos + imageHeight - padding) - listStartY;
        // Unlike render, this is not capped by list size, because it is only used when the list is
        // longer than the rows available.
        int visibleOccupants = Math.max(1, availableListHeight / 10);
        
        if (occupants.size() > visibleOccupants) {
            // Wheel up (positive scrollY) moves toward the top; e.g. 12 occupants and 9 rows allow
            // scroll 0 to 3, and one notch down from 0 gives 1.
            this.scroll = Math.max(0, Math.min(occupants.size() - visibleOccupants, scroll - (int)scrollY));
            return true;
        }
        
        // When everything fits, the event goes to the base screen instead.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    public net.minecraft.core.BlockPos getMenuPos() {
        return menu.pos;
    }

    /**
     * Builds one small cancel button per queue entry, placed from the horizontal centre and half
     * the panel height downward in 14-pixel steps. Each button captures its entry's index at build
     * time and sends it in the cancel packet, so the buttons are rebuilt whenever queue data
     * arrives.
     */
    private void rebuildCancelButtons() {
        for (net.minecraft.client.gui.components.Button b : cancelButtons) {
            removeWidget(b);
        }
        cancelButtons.clear();
        
        int padding = 15;
        int cx = leftPos + imageWidth / 2;
        int y0 = topPos + (int)(imageHeight * 0.5);
        for (int i = 0; i < queueEntries.size(); i++) {
            final int idx = i;
            net.minecraft.client.gui.components.Button b =
                    net.minecraft.client.gui.components.Button.builder(
                            Component.translatable("screen.intelligentvillagers.barracks.cancel"),
                            btn -> {
                                if (menu.pos != null) {
                                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                            new BarracksQueueCancelC2S(menu.pos, idx));
                                }
                            }).bounds(cx, y0 + i * 14, 20, 12).build();
            cancelButtons.add(b);
            addRenderableWidget(b);
        }
    }

    public static void receiveSoldiers(net.minecraft.core.BlockPos pos, java.util.List<BarracksSoldiersS2C.SoldierInfo> soldierList) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Data is applied only when the open screen is a barracks for the same block position;
        // otherwise the packet is ignored.
        if (mc.screen instanceof BarracksScreen sc && sc.menu.pos.equals(pos)) {
            // Store soldiers list in screen for display
            sc.soldiers = new java.util.ArrayList<>(soldierList);
        }
    }
}
