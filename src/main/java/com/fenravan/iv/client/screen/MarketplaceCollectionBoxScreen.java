package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.inventory.MarketplaceCollectionBoxMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Marketplace collection box: the box's three rows of collected goods above the player's
 * inventory, laid out like a chest. Slot frames are drawn here since the menu places the slots.
 */
public class MarketplaceCollectionBoxScreen extends AbstractContainerScreen<MarketplaceCollectionBoxMenu> {
    public MarketplaceCollectionBoxScreen(MarketplaceCollectionBoxMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        // 166 - 94 = 72, which puts the "Inventory" label just above the player's rows, as on a
        // chest screen.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0C6C6C6);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF555555);
        for (Slot slot : menu.slots) {
            // Slot x/y is the item's top-left corner. The frame starts one pixel up and left so
            // the 18x18 light square leaves a one-pixel rim around the 16x16 dark well.
            int x = leftPos + slot.x - 1, y = topPos + slot.y - 1;
            g.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
            g.fill(x + 1, y + 1, x + 17, y + 17, 0xFF373737);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so it sits on top of slots and items.
        renderTooltip(g, mouseX, mouseY);
    }
}
