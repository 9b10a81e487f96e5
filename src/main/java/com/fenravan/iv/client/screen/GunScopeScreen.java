/*
 * Renders the client-side screen for the gun scope menu with filled rectangles. It shows a
 * bordered dark panel with one bevelled scope slot near the top and the player's three inventory
 * rows and hotbar below. renderLabels draws the labels in panel-relative coordinates. render dims
 * the whole screen before the container's own drawing and the hovered-slot tooltip.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.inventory.GunScopeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GunScopeScreen extends AbstractContainerScreen<GunScopeMenu> {
    public GunScopeScreen(GunScopeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 133;
        // With a height of 133, this puts the inventory label at y 39.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xC0101010);
        // Four 1-pixel strips, one per edge, form the panel outline.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 1, 0xFF555555);
        graphics.fill(this.leftPos, this.topPos + this.imageHeight - 1, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF555555);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + 1, this.topPos + this.imageHeight, 0xFF555555);
        graphics.fill(this.leftPos + this.imageWidth - 1, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF555555);

        // Scope slot
        int slotX = this.leftPos + 79;
        int slotY = this.topPos + 19;
        // Each slot is a filled 18-pixel square, given one colour along its top and left edges and
        // another along its bottom and right. The inventory and hotbar cells repeat this pattern.
        graphics.fill(slotX, slotY, slotX + 18, slotY + 18, 0xFF373737);
        graphics.fill(slotX, slotY, slotX + 18, slotY + 1, 0xFF8B8B8B);
        graphics.fill(slotX, slotY, slotX + 1, slotY + 18, 0xFF8B8B8B);
        graphics.fill(slotX + 17, slotY, slotX + 18, slotY + 18, 0xFF2D2D2D);
        graphics.fill(slotX, slotY + 17, slotX + 18, slotY + 18, 0xFF2D2D2D);

        // Player inventory (3 rows)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                int sx = this.leftPos + 7 + col * 18;
                // Rows start at y 50 on an 18-pixel step, so the three rows cover 50 to 104 and
                // cells touch with no gap.
                int sy = this.topPos + 50 + row * 18;
                graphics.fill(sx, sy, sx + 18, sy + 18, 0xFF373737);
                graphics.fill(sx, sy, sx + 18, sy + 1, 0xFF8B8B8B);
                graphics.fill(sx, sy, sx + 1, sy + 18, 0xFF8B8B8B);
                graphics.fill(sx + 17, sy, sx + 18, sy + 18, 0xFF2D2D2D);
                graphics.fill(sx, sy + 17, sx + 18, sy + 18, 0xFF2D2D2D);
            }
        }
        // Hotbar
        for (int col = 0; col < 9; ++col) {
            int sx = this.leftPos + 7 + col * 18;
            // The hotbar at y 108 sits 4 pixels below the last row and ends at 126, inside the
            // 133-pixel panel.
            int sy = this.topPos + 108;
            graphics.fill(sx, sy, sx + 18, sy + 18, 0xFF373737);
            graphics.fill(sx, sy, sx + 18, sy + 1, 0xFF8B8B8B);
            graphics.fill(sx, sy, sx + 1, sy + 18, 0xFF8B8B8B);
            graphics.fill(sx + 17, sy, sx + 18, sy + 18, 0xFF2D2D2D);
            graphics.fill(sx, sy + 17, sx + 18, sy + 18, 0xFF2D2D2D);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Overriding without calling super means only these two strings are drawn. Coordinates are
        // panel-relative because the container screen translates to leftPos and topPos before
        // calling this.
        String titleText = "Scope";
        int titleWidth = this.font.width(titleText);
        graphics.drawString(this.font, titleText, (this.imageWidth - titleWidth) / 2, 6, 0xFFFFAA00, true);

        // The slot label at y 40 sits 3 pixels under the scope slot, which ends at y 37.
        String slotLabel = "Scope";
        int labelWidth = this.font.width(slotLabel);
        // Center label below the scope slot
        graphics.drawString(this.font, slotLabel, (this.imageWidth - labelWidth) / 2, 40, 0xFF888888, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The full-screen fill goes first so the panel, slots and tooltip land on top of it.
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);
        super.render(graphics, mouseX, mouseY, partialTick);
        // The hovered item's tooltip is drawn last so nothing covers it.
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
