/*
 * Draws a fridge container screen entirely with flat color fills: four storage sections (fridge,
 * fridge door, freezer, freezer door) above a player inventory panel. The sections map to 64
 * block-entity slots in a fixed order: 0–26 fridge, 27–38 door, 39–56 freezer and 57–63 freezer
 * door. Both the background pass and the tooltip pass depend on that order. renderBg paints the
 * panels and slot squares, plus a freshness bar for each partly spoiled item, by reading the
 * menu's block entity. render then adds a full-screen dim, the vanilla pass and a freshness
 * tooltip for the hovered slot. The tooltip hit boxes repeat the background's slot coordinates as
 * literal offsets.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.inventory.FridgeMenu;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class FridgeScreen extends AbstractContainerScreen<FridgeMenu> {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/fridge.png");

    public FridgeScreen(FridgeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Default inventory label is moved off-screen; labels are drawn in renderBg()
        this.imageWidth = 260;
        this.imageHeight = 252;
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Main background
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0202028);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
        
        // Unified "Sleek" Header
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 14, 0x4488CCFF);
        
        // Section bounds
        int sectionX = leftPos + 4;
        int sectionW = imageWidth - 8;
        // The split between left and right sections is a fixed 178 px. Left sections get 178-4-4 =
        // 170 px, enough for 9 slots at 18 px (162) plus the 3 px inset. Right sections get
        // 260-4-178 = 78 px.
        int midX = leftPos + 178;
        
        // --- SECTION COLORS ---
        int fridgeBg = 0xC0404050;
        int doorBg = 0xC0505060;
        int freezerBg = 0xC0283050;
        int frzDoorBg = 0xC0384860;
        int slotBg = 0xFF505058;
        int slotBorder = 0xFF404048;
        int doorSlotBg = 0xFF506878;
        int doorSlotBorder = 0xFF405868;
        int labelColor = 0x88CCFF;
        
        // Freezer specific slot colors (frosty blue)
        int frzSlotBg = 0xFF384860;
        int frzSlotBorder = 0xFF283848;
        int frzLabelColor = 0x88DDFF;

        // ============ FRIDGE MAIN STORAGE (Left) ============
        int fridgeX = sectionX;
        int fridgeY = topPos + 14;
        int fridgeW = midX - sectionX - 4;
        int fridgeH = 70;
        g.fill(fridgeX, fridgeY, fridgeX + fridgeW, fridgeY + fridgeH, fridgeBg);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.fridge.title"), fridgeX + 4, fridgeY - 8, labelColor, false);
        
        // Fridge slots: 9 columns x 3 rows = 27 slots
        int slotSize = 18;
        int fridgeSlotsX = fridgeX + 3;
        int fridgeSlotsY = fridgeY + 3;
        
        // Draw shelf dividers
        int dividerColor = 0xFF606070;
        // Rows are 22 px apart rather than slotSize, which leaves a 6 px gap under each 16 px
        // slot. The shelf divider goes at rowY-3 and is drawn only from the second row on, so no
        // line appears above the top shelf.
        for (int row = 0; row < 3; row++) {
            int rowY = fridgeSlotsY + row * 22;
            if (row > 0) {
                g.fill(fridgeSlotsX - 1, rowY - 3, fridgeSlotsX + 9 * slotSize + 1, rowY - 2, dividerColor);
            }
            for (int col = 0; col < 9; col++) {
                int x = fridgeSlotsX + col * slotSize;
                int y = rowY;
                // Each slot is a 16×16 square with a 1 px darker line along its top and left edges
                // only. The remaining 2 px of each 18 px step stays as gap.
                g.fill(x, y, x + 16, y + 16, slotBg);
                g.fill(x, y, x + 16, y + 1, slotBorder);
                g.fill(x, y, x + 1, y + 16, slotBorder);
                // Draw freshness bar
                renderFreshnessIndicator(g, x, y, row * 9 + col);
            }
        }

        // ============ DOOR STORAGE (Right) ============
        int doorX = midX;
        int doorY = topPos + 14;
        int doorW = leftPos + imageWidth - 4 - doorX;
        int doorH = 70;
        g.fill(doorX, doorY, doorX + doorW, doorY + doorH, doorBg);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.fridge.door"), doorX + 4, doorY - 8, labelColor, false);
        
        // Door slots: 4 columns x 3 rows = 12 slots (centered)
        int doorSlotsX = doorX + 5 + (doorW - 5 - 4 * slotSize) / 2;
        int doorSlotsY = doorY + 3;
        for (int i = 0; i < 12; i++) {
            int col = i % 4;
            int row = i / 4;
            int x = doorSlotsX + col * slotSize;
            int y = doorSlotsY + row * 22;
            g.fill(x, y, x + 16, y + 16, doorSlotBg);
            g.fill(x, y, x + 16, y + 1, doorSlotBorder);
            g.fill(x, y, x + 1, y + 16, doorSlotBorder);
            // Draw freshness bar
            renderFreshnessIndicator(g, x, y, 27 + i);
        }

        // --- DIVIDER BETWEEN SECTIONS ---
        g.fill(sectionX, topPos + 87, sectionX + sectionW, topPos + 89, 0xFF303038);
        g.fill(sectionX, topPos + 89, sectionX + sectionW, topPos + 90, 0xFF404050);

        // ============ FREEZER MAIN STORAGE (Left) ============
        int frzFridgeX = sectionX;
        int frzFridgeY = topPos + 93;
        int frzFridgeW = midX - sectionX - 4;
        int frzFridgeH = 59;
        g.fill(frzFridgeX, frzFridgeY, frzFridgeX + frzFridgeW, frzFridgeY + frzFridgeH, freezerBg);
        // Freezer labels sit at the top edge of their own panel rather than 8 px above it. That is
        // why freezer slots start 12 px down (topPos+105) instead of the fridge's 3 px.
        g.drawString(font, Component.translatable("screen.intelligentvillagers.fridge.freezer"), frzFridgeX + 4, frzFridgeY, frzLabelColor, false);
        
        // Freezer slots: 9 columns x 2 rows = 18 slots, below the section label
        int freezerSlotsX = frzFridgeX + 3;
        int freezerSlotsY = frzFridgeY + 12;
        
        for (int row = 0; row < 2; row++) {
            int rowY = freezerSlotsY + row * 22;
            if (row > 0) {
                g.fill(freezerSlotsX - 1, rowY - 3, freezerSlotsX + 9 * slotSize + 1, rowY - 2, 0xFF405060);
            }
            for (int col = 0; col < 9; col++) {
                int x = freezerSlotsX + col * slotSize;
                int y = rowY;
                g.fill(x, y, x + 16, y + 16, frzSlotBg);
                g.fill(x, y, x + 16, y + 1, frzSlotBorder);
                g.fill(x, y, x + 1, y + 16, frzSlotBorder);
                // Draw freshness bar
                renderFreshnessIndicator(g, x, y, 39 + row * 9 + col);
            }
        }

        // ============ FREEZER DOOR STORAGE (Right) ============
        int frzDoorX = midX;
        int frzDoorY = topPos + 93;
        int frzDoorW = leftPos + imageWidth - 4 - frzDoorX;
        int frzDoorH = 59;
        g.fill(frzDoorX, frzDoorY, frzDoorX + frzDoorW, frzDoorY + frzDoorH, frzDoorBg);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.fridge.freezer_door"), frzDoorX + 4, frzDoorY, frzLabelColor, false);
        
        // Freezer door slots: 4 columns, 7 slots (centered)
        int frzDoorSlotsX = frzDoorX + 5 + (frzDoorW - 5 - 4 * slotSize) / 2;
        int frzDoorSlotsY = frzDoorY + 12;
        // Seven slots in 4 columns: i 0–3 fill the first row and 4–6 the second, so the last cell
        // of row two stays empty. 57+i covers 57–63, the final slots of the 64.
        for (int i = 0; i < 7; i++) {
            int col = i % 4;
            int row = i / 4;
            int x = frzDoorSlotsX + col * slotSize;
            int y = frzDoorSlotsY + row * 22;
            g.fill(x, y, x + 16, y + 16, frzSlotBg);
            g.fill(x, y, x + 16, y + 1, frzSlotBorder);
            g.fill(x, y, x + 1, y + 16, frzSlotBorder);
            // Draw freshness bar
            renderFreshnessIndicator(g, x, y, 57 + i);
        }

        // --- PLAYER INVENTORY BACKGROUND ---
        g.fill(sectionX, topPos + 156, sectionX + sectionW, topPos + imageHeight - 4, 0xC0303038);

        // ============ PLAYER INVENTORY (Centered) ============
        // Player inventory is 9 columns x 4 rows (3 rows main + 1 row hotbar)
        int invW = 9 * 18;
        // (260 - 162) / 2 = 49, so the 9-column grid starts at leftPos+49.
        int invX = leftPos + (imageWidth - invW) / 2;  // Center horizontally
        int invY = topPos + 173;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.fridge.inventory"), invX + 1, invY - 11, 0xAAAAAA, false);
        
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = invX + col * slotSize;
                int y = invY + row * 18;
                g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
            }
        }
        // Hotbar
        for (int col = 0; col < 9; col++) {
            int x = invX + col * slotSize;
            // The hotbar sits at invY+58, 4 px below the end of the three 18 px main rows (54 px).
            int y = invY + 58;
            g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        }
    }

    /**
     * Renders a small freshness bar under a slot holding a not fully fresh item.
     * Green -> Yellow -> Red based on remaining freshness.
     */
    private void renderFreshnessIndicator(GuiGraphics g, int slotX, int slotY, int slotIndex) {
        // Drawing is skipped when the block entity or its inventory is absent, or when the index
        // falls outside 0–63. Callers can therefore pass any computed index without checking it
        // first.
        FridgeBlockEntity be = menu.getBlockEntity();
        if (be == null) return;
        // Bounds check: fridge has 64 slots (0-63)
        if (slotIndex < 0 || slotIndex >= 64) return;
        if (be.getInventory() == null) return; // Extra safety
        float freshness = be.getFreshnessPercent(slotIndex);
        
        // Only show freshness bar for non-empty, non-fresh slots
        if (freshness >= 1.0f || be.getInventory().getStackInSlot(slotIndex).isEmpty()) return;
        
        // The bar scales to 14 px, the inner width between slotX+1 and slotX+15. For example,
        // freshness 0.5 gives 7 px in yellow and 0.25 gives 3 px in red. The thresholds are
        // strict, so exactly 0.6 is yellow and exactly 0.3 is red.
        int barWidth = (int)(14 * freshness); // 14px wide bar
        int barColor;
        if (freshness > 0.6f) {
            barColor = 0xFF00FF00; // Green
        } else if (freshness > 0.3f) {
            barColor = 0xFFFFFF00; // Yellow
        } else {
            barColor = 0xFFFF0000; // Red
        }
        
        // Bar background
        g.fill(slotX + 1, slotY + 14, slotX + 15, slotY + 16, 0x80000000);
        // Bar fill
        g.fill(slotX + 1, slotY + 14, slotX + 1 + barWidth, slotY + 16, barColor);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Custom labels already rendered in renderBg()
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent full-screen overlay to mute the game
        g.fill(0, 0, this.width, this.height, 0xC0000000);
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        // Render freshness tooltip for hovered slot (all 64 slots)
        renderFreshnessTooltips(g, mouseX, mouseY);
    }
    
    /**
     * Shows freshness percentage tooltip when hovering over perishable items.
     */
    private void renderFreshnessTooltips(GuiGraphics g, int mouseX, int mouseY) {
        FridgeBlockEntity be = menu.getBlockEntity();
        if (be == null) return;
        
        // Fridge section (27 slots: 0-26) - positioned at left side
        int fridgeSlotsX = leftPos + 7;
        int fridgeSlotsY = topPos + 17;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = fridgeSlotsX + col * 18;
                int y = fridgeSlotsY + row * 22;
                renderSlotFreshnessTooltip(g, be, x, y, row * 9 + col, mouseX, mouseY, false);
            }
        }
        
        // Door section (12 slots: 27-38)
        int doorX = leftPos + 183;
        int doorY = topPos + 17;
        int slotSize = 18;
        for (int i = 0; i < 12; i++) {
            int col = i % 4;
            int row = i / 4;
            int x = doorX + col * slotSize;
            int y = doorY + row * 22;
            renderSlotFreshnessTooltip(g, be, x, y, 27 + i, mouseX, mouseY, false);
        }
        
        // Freezer section (18 slots: 39-56)
        int frzFridgeX = leftPos + 7;
        // topPos+105 equals frzFridgeY+12 in renderBg.
        int frzFridgeY = topPos + 105;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 9; col++) {
                int x = frzFridgeX + col * 18;
                int y = frzFridgeY + row * 22;
                // Passing true for freezer and freezer-door slots selects the freezer tooltip
                // texts.
                renderSlotFreshnessTooltip(g, be, x, y, 39 + row * 9 + col, mouseX, mouseY, true);
            }
        }
        
        // Freezer door section (7 slots: 57-63)
        int frzDoorX = leftPos + 183;
        int frzDoorY = topPos + 105;
        for (int i = 0; i < 7; i++) {
            int col = i % 4;
            int row = i / 4;
            int x = frzDoorX + col * slotSize;
            int y = frzDoorY + row * 22;
            renderSlotFreshnessTooltip(g, be, x, y, 57 + i, mouseX, mouseY, true);
        }
    }
    
    private void renderSlotFreshnessTooltip(GuiGraphics g, FridgeBlockEntity be, int x, int y, int slotIndex, int mouseX, int mouseY, boolean isFreezer) {
        // Defensive: inventory may not be initialized yet
        if (be.getInventory() == null) return;
        // The hit box is the 16×16 slot square. Slot squares never overlap, so at most one slot
        // per frame can produce a tooltip.
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
            if (!be.getInventory().getStackInSlot(slotIndex).isEmpty()) {
                float freshness = be.getFreshnessPercent(slotIndex);
                // Freshness strictly between 0 and 1 shows a truncated whole percent, so 0.995
                // shows 99. At 1.0 or above, or at 0 or below, a freezer slot shows the preserved
                // message and a fridge slot shows nothing.
                if (freshness < 1.0f && freshness > 0.0f) {
                    int percent = (int)(freshness * 100);
                    String key = isFreezer ? "screen.intelligentvillagers.fridge.freshness_frozen" : "screen.intelligentvillagers.fridge.freshness";
                    g.renderTooltip(font, Component.translatable(key, percent), mouseX, mouseY);
                } else if (isFreezer) {
                    // Frozen items show "frozen - no decay" tooltip
                    g.renderTooltip(font, Component.translatable("screen.intelligentvillagers.fridge.frozen_preserved"), mouseX, mouseY);
                }
            }
        }
    }
}
