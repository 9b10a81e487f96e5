/*
 * Shows a farm block's state and sends its actions to the server as packets keyed by the menu's
 * block position. init shifts the panel right, adds four action buttons and asks the server for a
 * sync. renderBg draws two inventory frames left of the panel. render draws the level, radius,
 * crop list, worker list and area size on every frame from the public fields farmers, cropCounts,
 * area1 and area2. mouseScrolled moves the scroll offsets, which render clamps again before
 * drawing the two lists.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.farm.FarmHireWorkerC2S;
import com.fenravan.iv.net.c2s.farm.FarmRequestSyncC2S;
import com.fenravan.iv.net.c2s.farm.FarmScanC2S;
import com.fenravan.iv.net.c2s.farm.FarmToggleReplantC2S;
import com.fenravan.iv.net.c2s.farm.FarmUpgradeC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.FarmMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class FarmScreen extends AbstractContainerScreen<FarmMenu> {
    /**
     * Read by render on every frame; its size is the worker count shown, and its order is the
     * order in which rows are drawn and scrolled.
     */
    public List<String> farmers = new ArrayList<>();
    /**
     * Keyed by crop id, which may carry a prefix before a colon that formatCropName drops; HashMap
     * iteration order decides which crop lands on which scroll row.
     */
    public Map<String, Integer> cropCounts = new HashMap<>();
    /**
     * Corners of the farm area; render shows a size only when both are non-null and shows the
     * not-set message otherwise.
     */
    public BlockPos area1 = null;
    public BlockPos area2 = null;
    /**
     * Index of the first visible row; mouseScrolled keeps it between 0 and the list size minus the
     * visible row count.
     */
    private int cropScroll = 0;
    private int farmerScroll = 0;
    private static final int MAX_VISIBLE_CROPS = 3;
    private static final int MAX_VISIBLE_FARMERS = 2;

    private static final int COLOR_LABEL = 0xCCCCFF;
    private static final int COLOR_VALUE = 0xFFFFFF;
    private static final int COLOR_SUCCESS = 0x00FF00;
    private static final int COLOR_ERROR = 0xFF0000;
    private static final int COLOR_GOLD = 0xFFD700;

    public FarmScreen(FarmMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 200;
        this.imageHeight = 200;
        // Both labels are moved 10000 pixels down so the default title and inventory texts fall
        // far off screen, leaving only the text render draws itself.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    public BlockPos getMenuPos() {
        return this.menu.pos;
    }

    @Override
    protected void init() {
        super.init();

        // super.init centres the 200-wide panel first; the 90 px shift to the right leaves room
        // for the two inventory frames that renderBg draws at leftPos - 185.
        this.leftPos += 90;

        int x = leftPos + 8;
        int y = topPos + 8;

        // Two button rows sit at topPos + 168 and topPos + 186, in two 88-wide columns 4 px apart
        // at leftPos + 8 and leftPos + 100, so the right column ends at leftPos + 188.
        int btnY1 = y + 160;
        int btnY2 = btnY1 + 18;
        int btnW = 88;

        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.farm.scan_area"),
                btn -> {
                    // No packet is sent while the menu has no position, so a click then does
                    // nothing; every button below uses the same guard.
                    if (this.menu.pos != null) {
                        PacketDistributor.sendToServer(new FarmScanC2S(this.menu.pos));
                    }
                }
        ).bounds(x, btnY1, btnW, 16).build());

        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.farm.hire"),
                btn -> {
                    if (this.menu.pos != null) {
                        PacketDistributor.sendToServer(new FarmHireWorkerC2S(this.menu.pos));
                    }
                }
        ).bounds(x + btnW + 4, btnY1, btnW, 16).build());

        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.farm.auto_replant"),
                btn -> {
                    if (this.menu.pos != null) {
                        PacketDistributor.sendToServer(new FarmToggleReplantC2S(this.menu.pos));
                    }
                }
        ).bounds(x, btnY2, btnW, 16).build());

        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.farm.upgrade"),
                btn -> {
                    if (this.menu.pos != null) {
                        PacketDistributor.sendToServer(new FarmUpgradeC2S(this.menu.pos));
                    }
                }
        ).bounds(x + btnW + 4, btnY2, btnW, 16).build());

        // Asks the server for the farm data once per init; until the fields are filled, the lists
        // draw empty and the area shows as not set.
        if (this.menu.pos != null) {
            PacketDistributor.sendToServer(new FarmRequestSyncC2S(this.menu.pos));
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int invBgX = leftPos - 185;
        int invBgY = topPos + 10;

        // Colours are ARGB with alpha 0xC0, so each frame is semi-transparent; the outer dark fill
        // and the inner fill 2 px smaller make a border around a 175-pixel-wide box, and its label
        // sits 15 px above.
        g.fill(invBgX - 5, invBgY - 5, invBgX + 170, invBgY + 60, 0xC0101010);
        g.fill(invBgX - 3, invBgY - 3, invBgX + 168, invBgY + 58, 0xC0303030);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.farm.farm_inventory").getString(),
                invBgX, invBgY - 15, COLOR_GOLD, false);

        int playerInvBgY = invBgY + 70;
        g.fill(invBgX - 5, playerInvBgY - 5, invBgX + 170, playerInvBgY + 82, 0xC0101010);
        g.fill(invBgX - 3, playerInvBgY - 3, invBgX + 168, playerInvBgY + 80, 0xC0303030);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.common.player_inventory").getString(),
                invBgX, playerInvBgY - 15, COLOR_LABEL, false);

        // The outer dark fill covers the whole 200x200 image, and the inner fill is inset 8 px on
        // every side.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        g.fill(leftPos + 8, topPos + 8, leftPos + imageWidth - 8, topPos + imageHeight - 8, 0xC0202020);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        renderBackground(g, mouseX, mouseY, pt);
        super.render(g, mouseX, mouseY, pt);

        int x = leftPos + 8;
        int y = topPos + 8;
        int panelWidth = imageWidth - 16;

        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.farm.title");
        int cx = leftPos + (imageWidth - font.width(title)) / 2;
        g.drawString(font, title, cx, y, COLOR_GOLD, false);

        int upgradeLevel = this.menu.getUpgradeLevel();
        // The radius grows by 8 per level above 1: level 1 gives 16, and level 3 gives 16 + 2 * 8
        // = 32.
        int radius = 16 + (upgradeLevel - 1) * 8;
        String levelText = UITranslationHelper.getScreenText("screen.intelligentvillagers.farm.level");
        g.drawString(font, levelText + ": " + upgradeLevel + " | Radius: " + radius, x, y + 14, COLOR_LABEL, false);
        String farmersLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.farm.farmers");
        g.drawString(font, farmersLabel + ": " + farmers.size(), x, y + 24, COLOR_LABEL, false);

        int listY = y + 38;
        String cropsText = UITranslationHelper.getScreenText("screen.intelligentvillagers.farm.crops");
        g.drawString(font, cropsText + ":", x, listY, COLOR_GOLD, false);

        g.fill(x, listY + 10, x + panelWidth, listY + 60, 0xFF1A1A1A);

        // Copied into a list so entries can be picked by index; the order is whatever the HashMap
        // iterates.
        List<Map.Entry<String, Integer>> cropList = new ArrayList<>(cropCounts.entrySet());
        int maxCrops = 3;
        // Clamps the stored scroll so the window of 3 rows never runs past the end: with 5 crops
        // and cropScroll 4, start = min(4, 5 - 3) = 2 and rows 2 to 4 are drawn; with no crops,
        // start and end are both 0 and nothing is drawn.
        int startIdx = Math.max(0, Math.min(cropScroll, cropList.size() - maxCrops));
        int endIdx = Math.min(cropList.size(), startIdx + maxCrops);

        for (int i = startIdx; i < endIdx; i++) {
            Map.Entry<String, Integer> entry = cropList.get(i);
            String cropName = entry.getKey();
            int count = entry.getValue();

            // Rows are 16 px apart from listY + 12, so three rows end at listY + 56, inside the
            // box filled up to listY + 60.
            int itemY = listY + 12 + (i - startIdx) * 16;

            int iconColor = getCropColor(cropName);
            g.fill(x + 2, itemY, x + 14, itemY + 12, iconColor);

            String displayName = formatCropName(cropName);
            g.drawString(font, displayName + " x" + count, x + 18, itemY + 2, COLOR_VALUE, false);
        }

        int farmerY = listY + 68;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.farm.workers_label").getString(),
                x, farmerY, COLOR_GOLD, false);

        g.fill(x, farmerY + 10, x + panelWidth, farmerY + 46, 0xFF1A1A1A);

        int maxFarmers = 2;
        // The same clamp as the crop list, with a window of 2 rows inside the box from farmerY +
        // 10 to farmerY + 46.
        int farmerStartIdx = Math.max(0, Math.min(farmerScroll, farmers.size() - maxFarmers));
        int farmerEndIdx = Math.min(farmers.size(), farmerStartIdx + maxFarmers);

        for (int i = farmerStartIdx; i < farmerEndIdx; i++) {
            String farmerName = farmers.get(i);
            int itemY = farmerY + 12 + (i - farmerStartIdx) * 16;

            g.fill(x + 2, itemY, x + 10, itemY + 12, 0xFF8B4513);
            g.drawString(font, farmerName, x + 14, itemY + 2, COLOR_VALUE, false);
            g.drawString(font, "●", x + panelWidth - 12, itemY + 2, COLOR_SUCCESS, false);
        }

        int areaY = farmerY + 54;
        if (area1 != null && area2 != null) {
            // Sizes count blocks inclusively and ignore corner order: x going from 14 to 10 gives
            // |10 - 14| + 1 = 5. Height is not shown.
            int sizeX = Math.abs(area2.getX() - area1.getX()) + 1;
            int sizeZ = Math.abs(area2.getZ() - area1.getZ()) + 1;
            g.drawString(font, Component.translatable("screen.intelligentvillagers.farm.area_size",
                            sizeX, sizeZ).getString(),
                    x, areaY, COLOR_LABEL, false);
        } else {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.farm.area_not_set").getString(),
                    x, areaY, COLOR_ERROR, false);
        }

        // Drawn last so tooltips lie over the custom text.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int x = leftPos + 8;
        // The crop hit box spans leftPos + 8 to leftPos + 168 across and topPos + 48 to topPos +
        // 106 down, with inclusive bounds.
        int y = topPos + 48;

        if (mouseX >= x && mouseX <= x + 160 && mouseY >= y && mouseY <= y + 58) {
            List<Map.Entry<String, Integer>> cropList = new ArrayList<>(cropCounts.entrySet());
            // A positive scrollY moves toward the first row and a negative one moves down; zero
            // changes nothing, but the event is still consumed by the return true.
            if (scrollY > 0) {
                cropScroll = Math.max(0, cropScroll - 1);
            } else if (scrollY < 0) {
                // The bound uses MAX_VISIBLE_CROPS (3), the rows render shows; render clamps
                // the start index again, so the stored value may differ from the one drawn.
                int maxScroll = Math.max(0, cropList.size() - MAX_VISIBLE_CROPS);
                cropScroll = Math.min(maxScroll, cropScroll + 1);
            }
            return true;
        }

        // Hit box for the farmer list, below the crop list.
        int rightX = x;
        // Spans topPos + 114 to topPos + 160, the same vertical range as the worker box that
        // render fills.
        if (mouseX >= rightX && mouseX <= rightX + 160 && mouseY >= y + 66 && mouseY <= y + 112) {
            if (scrollY > 0) {
                farmerScroll = Math.max(0, farmerScroll - 1);
            } else if (scrollY < 0) {
                int maxScroll = Math.max(0, farmers.size() - MAX_VISIBLE_FARMERS);
                farmerScroll = Math.min(maxScroll, farmerScroll + 1);
            }
            return true;
        }

        // Scrolls outside both lists go to the default container handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int getCropColor(String cropName) {
        // Matches lowercased bare names only, so any other id, including one with a prefix before
        // a colon, gets the default green; every colour has full alpha.
        return switch (cropName.toLowerCase()) {
            case "wheat" -> 0xFFFFAA00;
            case "carrots" -> 0xFFFF8800;
            case "potatoes" -> 0xFFCC9966;
            case "beetroots" -> 0xFFAA0000;
            case "nether_wart" -> 0xFF880000;
            case "cocoa" -> 0xFF8B4513;
            default -> 0xFF00AA00;
        };
    }

    private String formatCropName(String cropName) {
        // Keeps the text between the first and second colon, so "minecraft:nether_wart" becomes
        // "nether_wart" and then "Nether wart"; the name, and any part after a colon, must be
        // non-empty for the substring and split indexing to work.
        String name = cropName.contains(":") ? cropName.split(":")[1] : cropName;

        return name.substring(0, 1).toUpperCase() +
                name.substring(1).replace("_", " ");
    }
}
