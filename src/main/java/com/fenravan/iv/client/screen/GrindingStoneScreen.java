/*
 * Draws the grinding stone's container screen with filled rectangles and text instead of a
 * texture. It lays out a bordered panel with a tinted title bar, a player inventory grid on the
 * left, and a narrow right-hand column holding one input slot and a progress bar. The bar and its
 * percentage read the process counters of the block entity the menu exposes. They are drawn only
 * while that block entity reports a positive total.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.GrindingStoneMenu;
import com.fenravan.iv.world.level.block.entity.GrindingStoneBlockEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class GrindingStoneScreen extends BaseMachineScreen<GrindingStoneMenu> {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/grinding_stone.png");

    public GrindingStoneScreen(GrindingStoneMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Width 218 leaves room to the right of the 162-pixel inventory grid for the 24-pixel
        // column at x 188, which ends at 212.
        this.imageWidth = 218;
        this.imageHeight = 166;
        this.inventoryLabelY = 72;
        this.titleLabelY = 10000; // hide default; we'll paint our own title in renderBg
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 14, 0x44FFD700);

        int invX = leftPos + 8;
        int invY = topPos + 82;
        // The backing panel is nine 18-pixel cells wide (162) and 76 tall (three 18-pixel rows, a
        // 4-pixel gap and the hotbar). Each slot square is 16 pixels on an 18-pixel step, so
        // neighbouring squares stay 2 pixels apart.
        g.fill(invX, invY, invX + 162, invY + 76, 0xC0202020);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int sx = invX + col * 18;
                int sy = invY + row * 18;
                g.fill(sx, sy, sx + 16, sy + 16, 0xFF8B8B8B);
            }
        }
        for (int col = 0; col < 9; col++) {
            int sx = invX + col * 18;
            // The hotbar sits 58 below the grid top, 4 pixels under the 54 pixels the three rows
            // take.
            int sy = invY + 58;
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF8B8B8B);
        }

        int storageX = leftPos + 188;
        int storageY = topPos + 20;
        g.fill(storageX, storageY, storageX + 24, storageY + 100, 0xC0202020);

        // Centered title inside top bar
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.grinding_stone.grinding_stone");
        int titleW = font.width(title);
        // Subtracting the measured text width from the panel width and halving centres the title
        // in the top bar.
        int titleX = leftPos + (imageWidth - titleW) / 2;
        g.drawString(font, title, titleX, topPos + 4, 0xFFD700, false);

        // Single input slot centered-ish
        g.fill(leftPos + 193, topPos + 34, leftPos + 193 + 16, topPos + 34 + 16, 0xFF8B8B8B);

        GrindingStoneBlockEntity be = this.menu.getBlockEntity();
        // Requiring a positive total keeps the division below from dividing by zero. With no block
        // entity or no active job, the bar and percentage are left out.
        if (be != null && be.getProcessTimeTotal() > 0) {
            int progress = be.getProcessTime();
            int total = be.getProcessTimeTotal();
            // The bar fills a 40-pixel track from the bottom up. Progress 30 of 120 gives barH 10,
            // drawn from storageY+70 to storageY+80, and the label reads 25% by integer division.
            int barH = (int) (40.0f * progress / total);
            g.fill(storageX + 6, storageY + 40 + (40 - barH), storageX + 14, storageY + 80, 0xFF00FF00);
            g.drawString(font, (progress * 100 / total) + "%", storageX + 2, storageY + 85, 0xCCCCFF, false);
        }
        // Storage label
        g.drawString(font, Component.translatable("screen.intelligentvillagers.grinding_stone.input").getString(), storageX + 2, storageY + 2, 0x888888, false);
    }
}
