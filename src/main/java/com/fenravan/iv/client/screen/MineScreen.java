/*
 * Client screen for a mine block, with miners listed on the left and shafts on the right. Every
 * request goes to the server as a packet keyed by the menu's block position. The lists change only
 * when updateFromSync copies in a MineSyncS2C packet. init builds the three fixed buttons and asks
 * for a first sync. render rebuilds the per-row buttons each frame from the current lists, scroll
 * offsets and shaft selection, and then draws the text rows. mouseScrolled moves the offsets. The
 * button rows and text rows use the same start index and spacing, so they must be changed
 * together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.mine.MineAssignMinerC2S;
import com.fenravan.iv.net.c2s.mine.MineHireWorkerC2S;
import com.fenravan.iv.net.c2s.mine.MineRecallMinerC2S;
import com.fenravan.iv.net.c2s.mine.MineRequestSyncC2S;
import com.fenravan.iv.net.c2s.mine.MineScanC2S;
import com.fenravan.iv.net.c2s.mine.MineUpgradeC2S;
import com.fenravan.iv.net.s2c.mine.MineSyncS2C;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.MineMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class MineScreen extends AbstractContainerScreen<MineMenu> {

    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL = 0xC0202020;
    private static final int COLOR_LABEL = 0xCCCCFF;
    private static final int COLOR_VALUE = 0xFFFFFF;
    private static final int COLOR_SUCCESS = 0x00FF00;
    private static final int COLOR_ERROR = 0xFF0000;
    private static final int COLOR_GOLD = 0xFFD700;
    private static final int COLOR_SHAFT = 0x88AAFF;

    // Data
    public List<MinerData> miners = new ArrayList<>();

    /**
     * Returns the live list object, so callers see later syncs and any change they make shows up
     * in this screen.
     */
    public List<MinerData> getMiners() { return miners; }
    public List<ShaftData> shafts = new ArrayList<>();
    /**
     * Both stay null until a sync delivers them; render shows the "not scanned" line unless both
     * are non-null.
     */
    public BlockPos area1 = null, area2 = null;

    // Scroll state
    private int minerScroll = 0;
    private int shaftScroll = 0;
    /**
     * Visible row counts: miner rows are 22 pixels apart and shaft rows 35, so 4 and 3 rows fit
     * above the bottom buttons.
     */
    private static final int MAX_VISIBLE_MINERS = 4;
    private static final int MAX_VISIBLE_SHAFTS = 3;

    // Selected shaft for assignment
    private int selectedMinerIndex = -1;
    /**
     * This is an index into shafts, not a shaft id, and -1 means none is selected. A sync can
     * shrink or reorder the list under it, so every reader checks it against shafts.size() first.
     */
    private int selectedShaftIndex = -1;

    // Buttons
    private Button scanButton;
    private Button hireButton;
    private Button upgradeButton;
    /**
     * Kept so rebuildDynamicButtons can remove exactly the widgets it added last time before it
     * adds new ones.
     */
    private List<Button> minerButtons = new ArrayList<>();
    private List<Button> shaftButtons = new ArrayList<>();

    public MineScreen(MineMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The panel is 400x240. The title and inventory label Y values are pushed to 10000, far
        // outside the panel, so only the text drawn in render shows.
        this.imageWidth = 400;  // Wider for more content
        this.imageHeight = 240;
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    /**
     * Lays out the bottom button row and then asks the server for a sync, since the lists start
     * empty when the screen opens.
     */
    @Override
    protected void init() {
        super.init();

        // The buttons sit at offsets 0, 65 and 120 with widths 60, 50 and 70, which leaves a
        // 5-pixel gap between each.
        int x = leftPos + 8;
        int y = topPos + 210;

        // Scan Button
        scanButton = Button.builder(Component.translatable("screen.intelligentvillagers.mine.scan"), b -> {
            PacketDistributor.sendToServer(new MineScanC2S(menu.getBlockPos()));
        }).bounds(x, y, 60, 18).build();
        addRenderableWidget(scanButton);

        // Quick Hire Button
        hireButton = Button.builder(Component.translatable("screen.intelligentvillagers.mine.hire"), b -> {
            PacketDistributor.sendToServer(new MineHireWorkerC2S(menu.getBlockPos()));
        }).bounds(x + 65, y, 50, 18).build();
        addRenderableWidget(hireButton);

        // Upgrade Button
        upgradeButton = Button.builder(Component.translatable("screen.intelligentvillagers.mine.upgrade"), b -> {
            PacketDistributor.sendToServer(new MineUpgradeC2S(menu.getBlockPos()));
        }).bounds(x + 120, y, 70, 18).build();
        addRenderableWidget(upgradeButton);

        // Request sync
        PacketDistributor.sendToServer(new MineRequestSyncC2S(menu.getBlockPos()));
    }

    /**
     * Replaces the recall, assign, select and detail buttons for the rows now visible. render
     * calls it every frame, and select and scroll call it as well. Widgets that are not removed
     * first would pile up on each call.
     */
    private void rebuildDynamicButtons() {
        // Remove old dynamic buttons
        for (Button btn : minerButtons) {
            removeWidget(btn);
        }
        for (Button btn : shaftButtons) {
            removeWidget(btn);
        }
        minerButtons.clear();
        shaftButtons.clear();

        int x = leftPos + 8;
        int baseY = topPos + 85;

        // Miner buttons
        int startIdx = minerScroll;
        // The end index is clamped to the list size. If minerScroll is at or past the size after a
        // sync shrank the list, the loop makes no buttons.
        int endIdx = Math.min(startIdx + MAX_VISIBLE_MINERS, miners.size());

        for (int i = startIdx; i < endIdx; i++) {
            final int minerIdx = i;
            // Row position comes from the visible slot, not the list index. Example: minerScroll 2
            // and i 3 give slot 1, so y is topPos+107 and the button top is topPos+105.
            int yOffset = baseY + (i - startIdx) * 22;
            MinerData miner = miners.get(i);

            // Recall button (always shown)
            Button recallBtn = Button.builder(Component.translatable("screen.intelligentvillagers.mine.recall_button"), b -> {
                // minerIdx is the absolute list index. The handler checks it again because a sync
                // may have replaced the list before the click.
                onRecallMiner(minerIdx);
            }).bounds(x + 170, yOffset - 2, 18, 16).build();
            addRenderableWidget(recallBtn);
            minerButtons.add(recallBtn);

            // Assign button (only if a shaft is selected)
            if (selectedShaftIndex >= 0 && selectedShaftIndex < shafts.size()) {
                Button assignBtn = Button.builder(Component.translatable("screen.intelligentvillagers.mine.assign_button"), b -> {
                    onAssignMiner(minerIdx);
                }).bounds(x + 150, yOffset - 2, 18, 16).build();
                addRenderableWidget(assignBtn);
                minerButtons.add(assignBtn);
            }
        }

        // Shaft buttons
        int shaftX = leftPos + 200;
        int shaftBaseY = topPos + 85;
        int shaftStartIdx = shaftScroll;
        int shaftEndIdx = Math.min(shaftStartIdx + MAX_VISIBLE_SHAFTS, shafts.size());

        for (int i = shaftStartIdx; i < shaftEndIdx; i++) {
            final int shaftIdx = i;
            // Shaft rows are 35 pixels apart to match render's three text lines per shaft: name,
            // coordinates, and depth with miner count.
            int yOffset = shaftBaseY + (i - shaftStartIdx) * 35;

            // Select button
            Button selectBtn = Button.builder(Component.translatable("screen.intelligentvillagers.mine.select"), b -> {
                onSelectShaft(shaftIdx);
            }).bounds(shaftX + 100, yOffset, 40, 14).build();
            addRenderableWidget(selectBtn);
            shaftButtons.add(selectBtn);

            // Details button
            Button detailsBtn = Button.builder(Component.literal("..."), b -> {
                onOpenShaftDetails(shaftIdx);
            }).bounds(shaftX + 145, yOffset, 25, 14).build();
            addRenderableWidget(detailsBtn);
            shaftButtons.add(detailsBtn);
        }
    }

    /**
     * Sends the miner's UUID as two longs, then asks for a sync. The local list is not changed
     * here; the display updates only when the server's sync reaches updateFromSync.
     */
    private void onRecallMiner(int minerIdx) {
        if (minerIdx >= 0 && minerIdx < miners.size()) {
            MinerData miner = miners.get(minerIdx);
            PacketDistributor.sendToServer(new MineRecallMinerC2S(
                menu.getBlockPos(),
                miner.uuid.getMostSignificantBits(),
                miner.uuid.getLeastSignificantBits()
            ));
            // Refresh data
            PacketDistributor.sendToServer(new MineRequestSyncC2S(menu.getBlockPos()));
        }
    }

    /**
     * Sends the selected shaft's string id with the miner's UUID halves. The shaft selection is
     * kept afterwards, so several miners can be assigned one after another.
     */
    private void onAssignMiner(int minerIdx) {
        if (minerIdx >= 0 && minerIdx < miners.size() &&
            selectedShaftIndex >= 0 && selectedShaftIndex < shafts.size()) {
            MinerData miner = miners.get(minerIdx);
            ShaftData shaft = shafts.get(selectedShaftIndex);
            PacketDistributor.sendToServer(new MineAssignMinerC2S(
                menu.getBlockPos(),
                miner.uuid.getMostSignificantBits(),
                miner.uuid.getLeastSignificantBits(),
                shaft.id
            ));
            // Refresh data
            PacketDistributor.sendToServer(new MineRequestSyncC2S(menu.getBlockPos()));
        }
    }

    private void onSelectShaft(int shaftIdx) {
        // Clicking the selected shaft again clears the selection. Example: selected 1, click 1
        // gives -1; click 2 gives 2. The rebuild adds or removes the assign buttons at once.
        selectedShaftIndex = (selectedShaftIndex == shaftIdx) ? -1 : shaftIdx;
        rebuildDynamicButtons();
    }

    /**
     * Replaces this screen with ShaftDetailScreen. It passes this screen, the block position and
     * the ShaftData object from the current list. A later sync swaps in new objects, so the popup
     * keeps the one it was given.
     */
    private void onOpenShaftDetails(int shaftIdx) {
        if (shaftIdx >= 0 && shaftIdx < shafts.size()) {
            ShaftData shaft = shafts.get(shaftIdx);
            // Open popup screen for detailed shaft information
            ShaftDetailScreen popup = new ShaftDetailScreen(this, menu.getBlockPos(), shaft);
            Minecraft.getInstance().setScreen(popup);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Draw player inventory background (outside left of GUI)
        int invBgX = leftPos - 185;  // Outside the GUI on the left
        int invBgY = topPos + 84;

        // Inventory section background (left side)
        g.fill(invBgX - 5, invBgY - 5, invBgX + 170, invBgY + 82, COLOR_BG);
        g.fill(invBgX - 3, invBgY - 3, invBgX + 168, invBgY + 80, 0xC0303030);

        // Inventory label
        g.drawString(font, Component.translatable("screen.intelligentvillagers.mine.player_inventory").getString(),
                    invBgX, invBgY - 15, COLOR_LABEL, false);

        // Main panel background
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_BG);
        // The inner panel is inset 5 pixels on each side of the outer fill, which leaves a darker
        // border.
        g.fill(leftPos + 5, topPos + 5, leftPos + imageWidth - 5, topPos + imageHeight - 5, COLOR_PANEL);

        // Divider line between miners and shafts at x=195
        g.fill(leftPos + 195, topPos + 30, leftPos + 196, topPos + 200, 0x44FFFFFF);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Darken background
        g.fill(0, 0, width, height, 0xC0000000);

        // Rebuild dynamic buttons in case data changed
        rebuildDynamicButtons();

        // Render our custom background (includes inventory area on left), all widgets FIRST
        // (they have their own background), then the slots and the carried item
        super.render(g, mouseX, mouseY, partialTick);

        int x = leftPos + 8;
        int y = topPos + 8;

        // Title (translatable)
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.mine.title");
        int titleWidth = font.width(title);
        // Centres the title in the panel width. Example: a title 100 pixels wide gives leftPos +
        // (400-100)/2 = leftPos+150.
        int titleX = leftPos + (imageWidth - titleWidth) / 2;
        g.drawString(font, title, titleX, y, COLOR_GOLD, false);

        // Upgrade info (translatable with args)
        int level = menu.getUpgradeLevel();
        int radius = getMiningRadius();
        g.drawString(font, Component.translatable("screen.intelligentvillagers.mine.level_radius", level, radius).getString(), x, y + 14, COLOR_LABEL, false);

        // Update upgrade button enabled state
        if (upgradeButton != null) {
            // Upgrades are disabled from level 5 upward, and the check is repeated each frame.
            upgradeButton.active = level < 5;
        }

        // Mining area (if scanned) - translatable with args
        if (area1 != null && area2 != null) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.mine.area", area1.toShortString(), area2.toShortString()).getString(),
                        x, y + 26, COLOR_SUCCESS, false);
        } else {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.mine.area_not_scanned").getString(), x, y + 26, COLOR_ERROR, false);
        }

        // ===== LEFT SIDE: Miners List =====
        g.drawString(font, Component.translatable("screen.intelligentvillagers.mine.miners", miners.size()).getString(), x, y + 55, COLOR_LABEL, false);

        int startIdx = minerScroll;
        int endIdx = Math.min(startIdx + MAX_VISIBLE_MINERS, miners.size());

        for (int i = startIdx; i < endIdx; i++) {
            MinerData miner = miners.get(i);
            int yOffset = y + 68 + (i - startIdx) * 22;

            // Miner name colored by status
            int nameColor = miner.recalling ? COLOR_ERROR : (miner.assignedShaftId != null ? COLOR_SUCCESS : COLOR_VALUE);
            g.drawString(font, miner.name, x + 5, yOffset, nameColor, false);
            String posStr = "(" + miner.x + "," + miner.y + "," + miner.z + ")";
            g.drawString(font, posStr, x + 5, yOffset + 10, 0x888888, false);

            // Role indicator
            if (miner.recalling) {
                g.drawString(font, Component.translatable("iv.draw.mine.recall"), x + 100, yOffset, COLOR_ERROR, false);
            } else if (miner.assignedShaftId != null) {
                String roleDisplay = "[" + miner.getRoleDisplayName() + "]";
                // Any positive specialRole is drawn gold, including values that getRoleDisplayName
                // does not name.
                int roleColor = miner.specialRole > 0 ? COLOR_GOLD : COLOR_SUCCESS;
                g.drawString(font, roleDisplay, x + 100, yOffset, roleColor, false);
            }
        }

        // Scroll indicators for miners
        if (miners.size() > MAX_VISIBLE_MINERS) {
            int scrollIndicatorX = x + 180;
            if (minerScroll > 0) {
                g.drawString(font, "\u25b2", scrollIndicatorX, y + 60, 0xAAAAAA, false);
            }
            if (minerScroll + MAX_VISIBLE_MINERS < miners.size()) {
                g.drawString(font, "\u25bc", scrollIndicatorX, y + 160, 0xAAAAAA, false);
            }
        }

        // ===== RIGHT SIDE: Shafts List =====
        int shaftX = leftPos + 200;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.mine.shafts", shafts.size()).getString(), shaftX, y + 55, COLOR_SHAFT, false);

        int shaftStartIdx = shaftScroll;
        int shaftEndIdx = Math.min(shaftStartIdx + MAX_VISIBLE_SHAFTS, shafts.size());

        for (int i = shaftStartIdx; i < shaftEndIdx; i++) {
            ShaftData shaft = shafts.get(i);
            int yOffset = y + 68 + (i - shaftStartIdx) * 35;

            // Highlight selected shaft
            int color = (i == selectedShaftIndex) ? COLOR_GOLD : COLOR_SHAFT;
            g.drawString(font, shaft.name, shaftX + 5, yOffset, color, false);

            // Position info
            String coords = "(" + shaft.startPos.getX() + "," + shaft.startPos.getY() + "," + shaft.startPos.getZ() + ")";
            g.drawString(font, coords, shaftX + 5, yOffset + 10, 0x888888, false);

            // Depth + Miner count
            String info = "Depth:" + shaft.targetDepth + " Miners:" + shaft.minerCount;
            g.drawString(font, info, shaftX + 5, yOffset + 20, 0x666666, false);
        }

        // Scroll indicators for shafts
        if (shafts.size() > MAX_VISIBLE_SHAFTS) {
            int scrollIndicatorX = shaftX + 175;
            if (shaftScroll > 0) {
                g.drawString(font, "\u25b2", scrollIndicatorX, y + 60, 0xAAAAAA, false);
            }
            if (shaftScroll + MAX_VISIBLE_SHAFTS < shafts.size()) {
                g.drawString(font, "\u25bc", scrollIndicatorX, y + 160, 0xAAAAAA, false);
            }
        }

        // Assignment hint
        if (selectedShaftIndex >= 0 && selectedShaftIndex < shafts.size()) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.mine.assign_hint").getString(), x, y + 175, COLOR_GOLD, false);
        }

        // Render tooltip
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll miners list if mouse is on left panel
        if (mouseX < leftPos + 195) {
            if (miners.size() > MAX_VISIBLE_MINERS) {
                // Wheel up (positive scrollY) moves the list toward the top, clamped to [0,
                // size-4]. Example: 7 miners, minerScroll 3, scrollY -1 gives min(3, 4) = 3, so no
                // change. The cast drops fractions, so a 0.5 step does not move it.
                int newScroll = Math.max(0, Math.min(miners.size() - MAX_VISIBLE_MINERS, minerScroll - (int) scrollY));
                if (newScroll != minerScroll) {
                    minerScroll = newScroll;
                    rebuildDynamicButtons();
                }
                // The event is consumed even at a limit. Only when the list fits on screen does it
                // fall through to super.
                return true;
            }
        } else {
            // Scroll shafts list if mouse is on right panel
            if (shafts.size() > MAX_VISIBLE_SHAFTS) {
                // Same clamp for shafts with a range of [0, size-3]. Example: 5 shafts,
                // shaftScroll 0, scrollY -1 gives 1.
                int newScroll = Math.max(0, Math.min(shafts.size() - MAX_VISIBLE_SHAFTS, shaftScroll - (int) scrollY));
                if (newScroll != shaftScroll) {
                    shaftScroll = newScroll;
                    rebuildDynamicButtons();
                }
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // Helper to get mining radius from upgrade level
    public int getMiningRadius() {
        // The radius starts at 12 and grows 6 per level above 1: level 1 gives 12 and level 5
        // gives 36.
        return 12 + (menu.getUpgradeLevel() - 1) * 6;
    }

    // Helper to get menu position
    public BlockPos getMenuPos() {
        return menu.getBlockPos();
    }

    // Network sync
    public void updateFromSync(MineSyncS2C packet) {
        this.miners.clear();
        for (MineSyncS2C.MinerInfo m : packet.miners()) {
            this.miners.add(new MinerData(
                m.getUUID(),
                m.name(),
                m.x(), m.y(), m.z(),
                m.assignedShaftId(),
                m.recalling(),
                m.workPhase(),
                m.specialRole()
            ));
        }

        this.shafts.clear();
        for (MineSyncS2C.ShaftInfo s : packet.shafts()) {
            this.shafts.add(new ShaftData(
                s.id(),
                s.name(),
                s.startPos(),
                s.currentEndPos(),
                s.targetDepth(),
                s.direction(),
                s.progressBlocks(),
                s.minerCount(),
                s.containerSize(),
                s.containerSizeX(),
                s.containerSizeZ(),
                s.transportLevel(),
                s.unloadStationLevel(),
                s.getCartDriverUUID(),
                s.getUnloadCraneUUID(),
                s.pendingExpansion(),
                s.pendingTransportUpgrade(),
                s.pendingUnloadUpgrade(),
                s.hasDixiKlo()
            ));
        }

        // These may be null, which render shows as the area not scanned.
        this.area1 = packet.area1();
        this.area2 = packet.area2();
    }

    // Data classes
    public static class MinerData {
        public UUID uuid;
        public String name;
        public int x, y, z;
        public String assignedShaftId;
        public boolean recalling;
        public int workPhase;
        public int specialRole;

        public MinerData(UUID uuid, String name, int x, int y, int z, String assignedShaftId, boolean recalling, int workPhase, int specialRole) {
            this.uuid = uuid;
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.assignedShaftId = assignedShaftId;
            this.recalling = recalling;
            this.workPhase = workPhase;
            this.specialRole = specialRole;
        }

        /**
         * Returns fixed English text. specialRole 1 or 2 overrides the work phase, and any other
         * value falls through to the phase, with unknown phases shown as Idle.
         */
        public String getRoleDisplayName() {
            if (specialRole == 1) return "Cart Driver";
            if (specialRole == 2) return "Crane Operator";
            return switch (workPhase) {
                case 0 -> "Gathering";
                case 1 -> "Digging Shaft";
                case 2 -> "Tunneling";
                case 3 -> "Resupply";
                case 4 -> "Pallet Work";
                default -> "Idle";
            };
        }
    }

    /**
     * Copy of one shaft from a sync. This screen reads only id, name, startPos, targetDepth and
     * minerCount; the whole object is handed to ShaftDetailScreen.
     */
    public static class ShaftData {
        public String id;
        public String name;
        public BlockPos startPos;
        public BlockPos currentEndPos;
        public int targetDepth;
        public int direction;
        public int progressBlocks;
        public int minerCount;
        public int containerSize;
        public int containerSizeX;
        public int containerSizeZ;
        public int transportLevel;
        public int unloadStationLevel;
        public UUID cartDriverMiner;
        public UUID unloadCraneMiner;
        public boolean pendingExpansion;
        public boolean pendingTransportUpgrade;
        public boolean pendingUnloadUpgrade;
        public boolean hasDixiKlo;

        public ShaftData(String id, String name, BlockPos startPos, BlockPos currentEndPos, int targetDepth,
                        int direction, int progressBlocks, int minerCount, int containerSize, int containerSizeX,
                        int containerSizeZ, int transportLevel, int unloadStationLevel, UUID cartDriverMiner, UUID unloadCraneMiner,
                        boolean pendingExpansion, boolean pendingTransportUpgrade, boolean pendingUnloadUpgrade, boolean hasDixiKlo) {
            this.id = id;
            this.name = name;
            this.startPos = startPos;
            this.currentEndPos = currentEndPos;
            this.targetDepth = targetDepth;
            this.direction = direction;
            this.progressBlocks = progressBlocks;
            this.minerCount = minerCount;
            this.containerSize = containerSize;
            this.containerSizeX = containerSizeX;
            this.containerSizeZ = containerSizeZ;
            this.transportLevel = transportLevel;
            this.unloadStationLevel = unloadStationLevel;
            this.cartDriverMiner = cartDriverMiner;
            this.unloadCraneMiner = unloadCraneMiner;
            this.pendingExpansion = pendingExpansion;
            this.pendingTransportUpgrade = pendingTransportUpgrade;
            this.pendingUnloadUpgrade = pendingUnloadUpgrade;
            this.hasDixiKlo = hasDixiKlo;
        }
    }

}
