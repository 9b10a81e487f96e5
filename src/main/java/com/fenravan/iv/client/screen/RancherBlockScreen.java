/*
 * Client-side container screen for a rancher block. It draws four animal counts, a scrolling list
 * of pen areas, a list of ranchers and a scaled minimap of the pens, and it turns clicks into
 * packets sent to the server. The screen only reads the public ranchers, penAreas and count fields
 * and never writes them. It also asks the server for a sync once, in init. Rendering and input
 * handling share penScroll, selectedPenId and showAnimalTypeDropdown, and mouseClicked repeats the
 * pixel layout used by the render methods, so a change to any offset must be made in both places.
 * Pen edits are never applied locally; they go out only as RancherBlockPenConfigC2S packets.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.blueprint.AnimalPenArea;
import com.fenravan.iv.net.c2s.rancher.RancherHireWorkerC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockPenConfigC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockRequestSyncC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockScanC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockUpgradeC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.RancherBlockMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class RancherBlockScreen extends AbstractContainerScreen<RancherBlockMenu> {

    /**
     * Colours used with fill carry an alpha byte (0xC0 or 0xFF); the six-digit ones are passed to
     * drawString as text colours.
     */
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL = 0xC0202020;
    private static final int COLOR_LABEL = 0xCCCCFF;
    private static final int COLOR_VALUE = 0xFFFFFF;
    private static final int COLOR_SUCCESS = 0x00FF00;
    private static final int COLOR_ERROR = 0xFF0000;
    private static final int COLOR_GOLD = 0xFFD700;
    private static final int COLOR_COW = 0xFFFFFF;
    private static final int COLOR_SHEEP = 0xEEEEEE;
    private static final int COLOR_PIG = 0xFFAAAA;
    private static final int COLOR_CHICKEN = 0xFFFF00;
    private static final int COLOR_PEN_BORDER = 0xFF444444;
    private static final int COLOR_PEN_SELECTED = 0xFFFFD700;
    private static final int COLOR_MINIMAP_BG = 0xFF1A1A2E;

    // Available animal types
    private static final String[] ANIMAL_TYPES = {
        null, // "Any Animal"
        "minecraft:cow",
        "minecraft:sheep",
        "minecraft:pig",
        "minecraft:chicken",
        "minecraft:horse",
        "minecraft:donkey",
        "minecraft:llama",
        "minecraft:rabbit",
        "minecraft:goat"
    };

    /**
     * Read by render and mouseScrolled; rancherScroll is an index into this list.
     */
    public List<RancherData> ranchers = new ArrayList<>();
    /**
     * The list order sets the row order, the number drawn on each minimap rectangle (index + 1)
     * and the pen scroll range.
     */
    public List<AnimalPenArea> penAreas = new ArrayList<>();
    public int cowCount = 0, sheepCount = 0, pigCount = 0, chickenCount = 0;
    
    /**
     * Index of the first visible rancher row; mouseScrolled clamps it to 0..size -
     * MAX_VISIBLE_RANCHERS.
     */
    private int rancherScroll = 0;
    private int penScroll = 0;
    /**
     * Rows shown at once; scrolling is enabled only when a list is longer than this.
     */
    private static final int MAX_VISIBLE_RANCHERS = 4;
    private static final int MAX_VISIBLE_PENS = 3;
    
    // Pen configuration
    private @Nullable UUID selectedPenId = null;
    /**
     * Only has an effect while selectedPenId is non-null; both render and mouseClicked test the
     * pair together.
     */
    private boolean showAnimalTypeDropdown = false;

    /**
     * The square minimap is 80 px wide; a 4 px inner margin on each side leaves 72 px for pens.
     */
    private static final int MINIMAP_SIZE = 80;
    private static final int MINIMAP_X_OFFSET = 270;
    private static final int MINIMAP_Y_OFFSET = 30;

    private net.minecraft.client.gui.components.Button scanButton;
    private net.minecraft.client.gui.components.Button hireButton;
    private net.minecraft.client.gui.components.Button upgradeButton;

    /**
     * The default title and inventory labels are given a Y of 10000, far off the panel, so they
     * are not visible; this screen draws its own title in render.
     */
    public RancherBlockScreen(RancherBlockMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 360;
        this.imageHeight = 200;
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    /**
     * One row in the rancher list: a name and whether the rancher is active, which picks the green
     * or grey status text.
     */
    public static class RancherData {
        public String name;
        public boolean isActive;

        public RancherData(String name, boolean isActive) {
            this.name = name;
            this.isActive = isActive;
        }
    }

    @Override
    protected void init() {
        super.init();
        
        int x = this.leftPos + 8;
        int y = this.topPos + 170;
        
        scanButton = net.minecraft.client.gui.components.Button.builder( Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.rancher_block.scan_area")),
                b -> PacketDistributor.sendToServer(new RancherBlockScanC2S(menu.getBlockPos()))
        ).bounds(x, y, 70, 18).build();
        addRenderableWidget(scanButton);
        
        hireButton = net.minecraft.client.gui.components.Button.builder( Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.rancher_block.hire")),
                b -> PacketDistributor.sendToServer(new RancherHireWorkerC2S(menu.getBlockPos()))
        ).bounds(x + 75, y, 50, 18).build();
        addRenderableWidget(hireButton);
        
        upgradeButton = net.minecraft.client.gui.components.Button.builder( Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.rancher_block.upgrade")),
                b -> {
                    // At upgrade level 5 or higher the click sends nothing.
                    if (menu.getUpgradeLevel() < 5) {
                        PacketDistributor.sendToServer(new RancherBlockUpgradeC2S(menu.getBlockPos()));
                    }
                }
        ).bounds(x + 130, y, 70, 18).build();
        addRenderableWidget(upgradeButton);
        
        // Sync is requested only when the menu reports a real position; a null or origin position
        // skips the packet.
        if (menu.getBlockPos() != null && !menu.getBlockPos().equals(BlockPos.ZERO)) {
            PacketDistributor.sendToServer(new RancherBlockRequestSyncC2S(menu.getBlockPos()));
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The first fill is the outer frame; the inset fill leaves a 5 px border of COLOR_BG.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_BG);
        g.fill(leftPos + 5, topPos + 5, leftPos + imageWidth - 5, topPos + imageHeight - 5, COLOR_PANEL);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window first, so super.render then draws the background, widgets and
        // slots on top of the dimmed layer.
        g.fill(0, 0, width, height, 0xC0000000);
        super.render(g, mouseX, mouseY, partialTick);
        
        int x = this.leftPos + 8;
        int y = this.topPos + 8;
        
        String title = UITranslationHelper.getScreenText( "screen.intelligentvillagers.rancher_block.rancher_block");
        // Centres the title in the 360 px panel; for example, a title 80 px wide starts at leftPos
        // + 140.
        int cx = this.leftPos + (this.imageWidth - this.font.width(title)) / 2;
        g.drawString(this.font, title, cx, y, COLOR_GOLD, false);
        
        int level = menu.getUpgradeLevel();
        // Derived from the upgrade level (see getRanchRadius), not read from the menu.
        int radius = getRanchRadius();
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher_block.level_radius", level, radius).getString(),
                x, y + 14, COLOR_LABEL, false);
        
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher_block.animals").getString(),
                x, y + 30, COLOR_LABEL, false);
        
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher_block.cows", cowCount).getString(),
                x + 10, y + 40, COLOR_COW, false);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher_block.sheep", sheepCount).getString(),
                x + 10, y + 50, COLOR_SHEEP, false);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher_block.pigs", pigCount).getString(),
                x + 10, y + 60, COLOR_PIG, false);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher_block.chickens", chickenCount).getString(),
                x + 10, y + 70, COLOR_CHICKEN, false);
        
        // Pen areas section
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher_block.pen_areas").getString(),
                x, y + 90, COLOR_LABEL, false);
        
        renderPenList(g, x, y + 100, mouseX, mouseY);
        
        // Ranchers section
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher_block.active_ranchers").getString(),
                x + 120, y + 30, COLOR_LABEL, false);
        
        // Visible window of rancher rows; for example, with 6 ranchers and rancherScroll 2, rows 2
        // to 5 are drawn.
        int startIdx = rancherScroll;
        int endIdx = Math.min(startIdx + MAX_VISIBLE_RANCHERS, ranchers.size());
        
        if (ranchers.isEmpty()) {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher_block.no_ranchers").getString(),
                    x + 120, y + 40, COLOR_ERROR, false);
        } else {
            for (int i = startIdx; i < endIdx; i++) {
                RancherData rancher = ranchers.get(i);
                // Each rancher row is 18 px below the previous one, counted from the first visible
                // row.
                int yOffset = y + 40 + (i - startIdx) * 18;
                g.drawString(this.font, "• " + rancher.name, x + 120, yOffset, COLOR_VALUE, false);
                String status = rancher.isActive ? Component.translatable("screen.intelligentvillagers.rancher_block.active").getString() : Component.translatable("screen.intelligentvillagers.rancher_block.idle").getString();
                int statusColor = rancher.isActive ? COLOR_SUCCESS : 0x888888;
                g.drawString(this.font, status, x + 170, yOffset, statusColor, false);
            }
        }
        
        // Render minimap
        renderMinimap(g, leftPos + MINIMAP_X_OFFSET, topPos + MINIMAP_Y_OFFSET, mouseX, mouseY);
        
        // Render animal type dropdown if open
        if (showAnimalTypeDropdown && selectedPenId != null) {
            // Drawn after the pen list so it covers it; the dropdown starts at topPos + 100, just
            // above the list at topPos + 108.
            renderAnimalTypeDropdown(g, mouseX, mouseY);
        }
        
        // Tooltips are drawn last so they sit above every custom element.
        renderTooltip(g, mouseX, mouseY);
    }

    /**
     * Renders a minimap showing the layout of all pen areas.
     */
    private void renderMinimap(GuiGraphics g, int mapX, int mapY, int mouseX, int mouseY) {
        // Background
        g.fill(mapX - 2, mapY - 2, mapX + MINIMAP_SIZE + 2, mapY + MINIMAP_SIZE + 2, COLOR_PEN_BORDER);
        // The first fill, 2 px larger on each side, shows as the frame around this dark map area.
        g.fill(mapX, mapY, mapX + MINIMAP_SIZE, mapY + MINIMAP_SIZE, COLOR_MINIMAP_BG);
        
        // An empty list returns early, so the bounds loop below never leaves its
        // MAX_VALUE/MIN_VALUE sentinels in place.
        if (penAreas.isEmpty()) {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher.no_pens").getString(),
                    mapX + 20, mapY + 35, 0x888888, false);
            return;
        }
        
        // Find bounds of all pens for scaling
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        
        // Bounding box of all pens on the X/Z plane, taken from each pen's min and max corners.
        for (AnimalPenArea pen : penAreas) {
            minX = Math.min(minX, pen.getMinPos().getX());
            minZ = Math.min(minZ, pen.getMinPos().getZ());
            maxX = Math.max(maxX, pen.getMaxPos().getX());
            maxZ = Math.max(maxZ, pen.getMaxPos().getZ());
        }
        
        // Plus one because both corners are inclusive block positions; Math.max keeps the range at
        // least 1 for the division below.
        int rangeX = Math.max(1, maxX - minX + 1);
        int rangeZ = Math.max(1, maxZ - minZ + 1);
        
        // One uniform scale keeps the pens' proportions. For pens spanning 36 x 18 blocks,
        // min(72/36, 72/18) gives 2 px per block.
        float scale = Math.min((float)(MINIMAP_SIZE - 8) / rangeX, (float)(MINIMAP_SIZE - 8) / rangeZ);
        
        // Draw each pen
        for (AnimalPenArea pen : penAreas) {
            // Block offsets are scaled and shifted past the 4 px margin. A pen whose min X is minX
            // + 10 starts at mapX + 24 when the scale is 2. The max edge adds 1 so a one-block pen
            // is a full scale wide.
            int px1 = mapX + 4 + (int)((pen.getMinPos().getX() - minX) * scale);
            int pz1 = mapY + 4 + (int)((pen.getMinPos().getZ() - minZ) * scale);
            int px2 = mapX + 4 + (int)((pen.getMaxPos().getX() - minX + 1) * scale);
            int pz2 = mapY + 4 + (int)((pen.getMaxPos().getZ() - minZ + 1) * scale);
            
            // The pen's display colour is passed straight to fill, so its alpha byte decides how
            // opaque the rectangle is.
            int color = pen.getDisplayColor();
            g.fill(px1, pz1, px2, pz2, color);
            
            // Highlight selected pen
            if (pen.getId().equals(selectedPenId)) {
                // The outline sits 1 px outside the pen rectangle, so it stays visible against the
                // pen's own fill.
                g.renderOutline(px1 - 1, pz1 - 1, (px2 - px1) + 2, (pz2 - pz1) + 2, 0xFFFFD700);
            }
            
            // Draw pen number
            int penIndex = penAreas.indexOf(pen) + 1;
            // The label is offset by a few pixels up and left so a short number sits near the
            // centre of the rectangle.
            g.drawString(this.font, String.valueOf(penIndex), (px1 + px2) / 2 - 3, (pz1 + pz2) / 2 - 4, 0xFFFFFF, false);
        }
        
        // Title
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher.minimap").getString(), mapX, mapY - 10, COLOR_LABEL, false);
    }

    /**
     * Renders the list of pen areas with their configuration.
     */
    private void renderPenList(GuiGraphics g, int listX, int listY, int mouseX, int mouseY) {
        // With no pens, only the placeholder text is drawn and no scroll markers appear.
        if (penAreas.isEmpty()) {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.rancher.no_pens_available").getString(),
                    listX, listY, 0x888888, false);
            return;
        }
        
        // Same window logic as the rancher list, using penScroll and MAX_VISIBLE_PENS.
        int startIdx = penScroll;
        int endIdx = Math.min(startIdx + MAX_VISIBLE_PENS, penAreas.size());
        
        for (int i = startIdx; i < endIdx; i++) {
            AnimalPenArea pen = penAreas.get(i);
            // Rows are 18 px tall on a 20 px pitch. mouseClicked uses the same 20/18 values for
            // hit testing, so both must change together.
            int yOffset = listY + (i - startIdx) * 20;
            
            boolean isSelected = pen.getId().equals(selectedPenId);
            // Translucent gold marks the selected pen; other rows get a faint white wash.
            int bgColor = isSelected ? 0x40FFD700 : 0x30FFFFFF;
            
            g.fill(listX, yOffset, listX + 100, yOffset + 18, bgColor);
            
            // Pen name and animal type
            String penName = pen.getDisplayName();
            String animalName = pen.getAnimalTypeName();
            
            g.drawString(this.font, penName, listX + 2, yOffset + 2, 0xFFFFFF, false);
            g.drawString(this.font, animalName, listX + 2, yOffset + 10, getAnimalTypeColor(pen.getAnimalType()), false);
            
            // Breeding toggle indicator
            String breedIcon = pen.isBreedingEnabled() ? "B" : "-";
            // "B" in green means breeding is on; "-" in grey means it is off. This column is the
            // breeding toggle area in mouseClicked.
            int breedColor = pen.isBreedingEnabled() ? 0x00FF00 : 0x888888;
            g.drawString(this.font, breedIcon, listX + 90, yOffset + 5, breedColor, false);
        }
        
        // Scroll indicators
        if (penAreas.size() > MAX_VISIBLE_PENS) {
            // The up marker shows when rows are hidden above; the down marker shows when rows
            // remain below the three visible ones.
            if (penScroll > 0) {
                g.drawString(this.font, "^", listX + 45, listY - 8, 0xAAAAAA, false);
            }
            if (penScroll + MAX_VISIBLE_PENS < penAreas.size()) {
                g.drawString(this.font, "v", listX + 45, listY + 60, 0xAAAAAA, false);
            }
        }
    }

    /**
     * Renders the animal type dropdown for the selected pen.
     */
    private void renderAnimalTypeDropdown(GuiGraphics g, int mouseX, int mouseY) {
        // Position and sizes are repeated in mouseClicked; ANIMAL_TYPES has 10 entries, so the
        // dropdown is 120 px tall.
        int dropdownX = leftPos + 8;
        int dropdownY = topPos + 100;
        int dropdownWidth = 100;
        int itemHeight = 12;
        
        // Background
        g.fill(dropdownX - 1, dropdownY - 1, dropdownX + dropdownWidth + 1, dropdownY + ANIMAL_TYPES.length * itemHeight + 1, 0xFF444444);
        g.fill(dropdownX, dropdownY, dropdownX + dropdownWidth, dropdownY + ANIMAL_TYPES.length * itemHeight, 0xF0202020);
        
        for (int i = 0; i < ANIMAL_TYPES.length; i++) {
            int itemY = dropdownY + i * itemHeight;
            // Row i always shows ANIMAL_TYPES[i], and the null entry at index 0 is labelled "Any
            // Animal". mouseClicked relies on the same indexing.
            String typeName = ANIMAL_TYPES[i] == null ? "Any Animal" : getAnimalTypeName(ANIMAL_TYPES[i]);
            int color = getAnimalTypeColor(ANIMAL_TYPES[i]);
            
            // Highlight on hover
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= itemY && mouseY < itemY + itemHeight) {
                // Highlights the row under the cursor with the same bounds mouseClicked uses to
                // pick an index.
                g.fill(dropdownX, itemY, dropdownX + dropdownWidth, itemY + itemHeight, 0x40FFFFFF);
            }
            
            g.drawString(this.font, typeName, dropdownX + 4, itemY + 2, color, false);
        }
    }

    private int getAnimalTypeColor(@Nullable String animalType) {
        // The null type ("any") is grey. Unlisted ids fall to the white default.
        if (animalType == null) return 0xAAAAAA;
        return switch (animalType) {
            case "minecraft:cow" -> 0x8B4513;
            case "minecraft:sheep" -> 0xEEEEEE;
            case "minecraft:pig" -> 0xFFAAAA;
            case "minecraft:chicken" -> 0xFFFF00;
            case "minecraft:horse" -> 0xCD853F;
            case "minecraft:donkey" -> 0x808080;
            case "minecraft:llama" -> 0xDEB887;
            case "minecraft:rabbit" -> 0xD2B48C;
            case "minecraft:goat" -> 0xF5F5DC;
            default -> 0xFFFFFF;
        };
    }

    /**
     * Drops any namespace before the colon, capitalises the first letter and turns underscores
     * into spaces; "minecraft:cow" becomes "Cow".
     */
    private String getAnimalTypeName(String type) {
        if (type == null) return "Any Animal";
        String name = type;
        if (name.contains(":")) {
            name = name.substring(name.indexOf(":") + 1);
        }
        return name.substring(0, 1).toUpperCase() + name.substring(1).replace("_", " ");
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to super.
        if (button == 0) {
            int x = leftPos + 8;
            int y = topPos + 8;
            
            // Check animal type dropdown clicks
            if (showAnimalTypeDropdown && selectedPenId != null) {
                // The dropdown is checked first because it overlays the pen list. While it is
                // open, every left click is consumed and closes it.
                int dropdownX = leftPos + 8;
                int dropdownY = topPos + 100;
                int dropdownWidth = 100;
                int itemHeight = 12;
                
                if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= dropdownY && mouseY < dropdownY + ANIMAL_TYPES.length * itemHeight) {
                    // Row index from the vertical offset; for example, a click 30 px below the top
                    // gives 30 / 12 = 2, which selects "minecraft:sheep". The packet carries the
                    // type and passes null for the breeding argument.
                    int index = (int)((mouseY - dropdownY) / itemHeight);
                    if (index >= 0 && index < ANIMAL_TYPES.length) {
                        // Send packet to update pen animal type
                        PacketDistributor.sendToServer(new RancherBlockPenConfigC2S(
                            menu.getBlockPos(), selectedPenId, ANIMAL_TYPES[index], null));
                        showAnimalTypeDropdown = false;
                        return true;
                    }
                }
                // A click outside the dropdown only closes it; the click does not reach the list
                // or the buttons beneath.
                showAnimalTypeDropdown = false;
                return true;
            }
            
            // Check pen list clicks
            int listX = x;
            // Recomputes the pen-row layout that renderPenList drew at y + 100.
            int listY = y + 100;
            int startIdx = penScroll;
            int endIdx = Math.min(startIdx + MAX_VISIBLE_PENS, penAreas.size());
            
            for (int i = startIdx; i < endIdx; i++) {
                AnimalPenArea pen = penAreas.get(i);
                int yOffset = listY + (i - startIdx) * 20;
                
                if (mouseX >= listX && mouseX < listX + 100 && mouseY >= yOffset && mouseY < yOffset + 18) {
                    // Toggle breeding (click on right side)
                    if (mouseX >= listX + 85) {
                        // The rightmost 15 px of a row (listX + 85 to + 100) toggles breeding by
                        // sending the inverse of the current flag. The local pen keeps its old
                        // value until new data arrives.
                        PacketDistributor.sendToServer(new RancherBlockPenConfigC2S(
                            menu.getBlockPos(), pen.getId(), null, !pen.isBreedingEnabled()));
                        return true;
                    }
                    // Open animal type dropdown
                    if (pen.getId().equals(selectedPenId)) {
                        // Clicking the already selected pen opens or closes the dropdown; clicking
                        // another pen selects it and opens the dropdown.
                        showAnimalTypeDropdown = !showAnimalTypeDropdown;
                    } else {
                        selectedPenId = pen.getId();
                        showAnimalTypeDropdown = true;
                    }
                    return true;
                }
            }
            
            // Check minimap clicks
            int mapX = leftPos + MINIMAP_X_OFFSET;
            int mapY = topPos + MINIMAP_Y_OFFSET;
            
            if (mouseX >= mapX && mouseX < mapX + MINIMAP_SIZE && mouseY >= mapY && mouseY < mapY + MINIMAP_SIZE) {
                // Mouse coordinates are cut to ints before hit testing against the integer pen
                // rectangles.
                AnimalPenArea clickedPen = findPenAtMinimapPos((int)mouseX, (int)mouseY, mapX, mapY);
                if (clickedPen != null) {
                    selectedPenId = clickedPen.getId();
                    // Selecting a pen from the minimap closes the dropdown; it opens only from a
                    // list click.
                    showAnimalTypeDropdown = false;
                    return true;
                }
            }
        }
        // Clicks that hit nothing here, and any non-left button, go on to super so the three
        // buttons still work.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Finds which pen area is at the given minimap coordinates.
     */
    private @Nullable AnimalPenArea findPenAtMinimapPos(int mouseX, int mouseY, int mapX, int mapY) {
        // With no pens there is nothing to hit, and this also avoids the sentinel bounds below.
        if (penAreas.isEmpty()) return null;
        
        // Repeats renderMinimap's bounds and scale, so the hit rectangles match the drawn ones; a
        // change to either must be mirrored.
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        
        for (AnimalPenArea pen : penAreas) {
            minX = Math.min(minX, pen.getMinPos().getX());
            minZ = Math.min(minZ, pen.getMinPos().getZ());
            maxX = Math.max(maxX, pen.getMaxPos().getX());
            maxZ = Math.max(maxZ, pen.getMaxPos().getZ());
        }
        
        int rangeX = Math.max(1, maxX - minX + 1);
        int rangeZ = Math.max(1, maxZ - minZ + 1);
        float scale = Math.min((float)(MINIMAP_SIZE - 8) / rangeX, (float)(MINIMAP_SIZE - 8) / rangeZ);
        
        for (AnimalPenArea pen : penAreas) {
            int px1 = mapX + 4 + (int)((pen.getMinPos().getX() - minX) * scale);
            int pz1 = mapY + 4 + (int)((pen.getMinPos().getZ() - minZ) * scale);
            int px2 = mapX + 4 + (int)((pen.getMaxPos().getX() - minX + 1) * scale);
            int pz2 = mapY + 4 + (int)((pen.getMaxPos().getZ() - minZ + 1) * scale);
            
            // Returns the first pen in list order whose scaled rectangle holds the point; the
            // right and bottom edges are exclusive.
            if (mouseX >= px1 && mouseX < px2 && mouseY >= pz1 && mouseY < pz2) {
                return pen;
            }
        }
        return null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the 100 x 60 pen-list area moves the pen list; scrolling anywhere else
        // moves the rancher list.
        int x = leftPos + 8;
        int y = topPos + 8;
        
        // Scroll pen list
        int listX = x;
        int listY = y + 100;
        
        if (mouseX >= listX && mouseX < listX + 100 && mouseY >= listY && mouseY < listY + 60) {
            if (penAreas.size() > MAX_VISIBLE_PENS) {
                // A positive scrollY (wheel up) lowers the offset. The result is clamped to
                // 0..size - 3; for example, with 5 pens an offset of 2 stays at 2 on a further
                // downward scroll.
                penScroll = Math.max(0, Math.min(penAreas.size() - MAX_VISIBLE_PENS, penScroll - (int)scrollY));
                return true;
            }
        }
        
        // Scroll rancher list
        if (ranchers.size() > MAX_VISIBLE_RANCHERS) {
            // This is also reached when the pointer is over a pen list that is too short to
            // scroll.
            rancherScroll = Math.max(0, Math.min(ranchers.size() - MAX_VISIBLE_RANCHERS, rancherScroll - (int)scrollY));
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    public int getRanchRadius() {
        // Starts at 20 blocks at level 1 and adds 10 per level, so level 3 gives 40 and level 5
        // gives 60.
        return 20 + (menu.getUpgradeLevel() - 1) * 10;
    }

    /**
     * Returns the menu's block position, the same value placed in every packet this screen sends.
     */
    public BlockPos getMenuPos() {
        return menu.getBlockPos();
    }
}
