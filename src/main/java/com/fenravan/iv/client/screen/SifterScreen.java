package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.inventory.SifterMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Sifter screen: the wheat input, the grain and straw outputs and the player inventory, each slot
 * drawn where the menu places it.
 */
public class SifterScreen extends BaseMachineScreen<SifterMenu> {

    public SifterScreen(SifterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        // 72 is the same as imageHeight - 94, the chest-style label row above the player
        // inventory.
        this.inventoryLabelY = 72;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
        // This is a translucent gold title band, 13 pixels tall, inside the one-pixel outline.
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 14, 0x44FFD700);
        for (Slot slot : menu.slots) {
            // Each frame covers exactly the 16x16 item area with no rim.
            g.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, 0xFF8B8B8B);
        }
        // Arrow between the wheat input and the two outputs.
        g.fill(leftPos + 80, topPos + 41, leftPos + 106, topPos + 45, 0xFFCCCCCC);
    }
}
