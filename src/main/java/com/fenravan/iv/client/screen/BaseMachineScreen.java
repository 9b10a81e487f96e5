package com.fenravan.iv.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Reusable container screen with helpers for drawing slots and buttons.
 */
public abstract class BaseMachineScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    protected BaseMachineScreen(M menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    /**
     * Computes whether a point (px, py) lies within a rectangle defined by
     * top-left corner (x, y) and dimensions w × h. The check is inclusive of the
     * top/left edges and exclusive of the right/bottom edges.
     *
     * @param px point X coordinate (e.g., mouse X)
     * @param py point Y coordinate (e.g., mouse Y)
     * @param x  rectangle left coordinate
     * @param y  rectangle top coordinate
     * @param w  rectangle width
     * @param h  rectangle height
     * @return true if (px, py) is within the rectangle; false otherwise
     */
    public static boolean pointInRect(double px, double py, double x, double y, double w, double h) {
        // Using < on the far edges means a rectangle of width w covers exactly w pixels, and zero
        // or negative sizes contain no point.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /**
     * Instance convenience wrapper around {@link #pointInRect(double, double, double, double, double, double)}.
     *
     * @param px point X coordinate (e.g., mouse X)
     * @param py point Y coordinate (e.g., mouse Y)
     * @param x  rectangle left coordinate
     * @param y  rectangle top coordinate
     * @param w  rectangle width
     * @param h  rectangle height
     * @return true if (px, py) is within the rectangle; false otherwise
     */
    protected boolean in(int px, int py, int x, int y, int w, int h) {
        return pointInRect(px, py, x, y, w, h);
    }

    protected ResourceLocation getBackgroundLocation() {
        // Default null background; subclasses should override or use helper below.
        return null;
    }

    /**
     * Optional helper: draw background texture with 0,0 UVs. Call from subclass
     * render if you want texture-backed backgrounds.
     */
    protected void blitBackground(GuiGraphics g, int texW, int texH) {
        int x = leftPos;
        int y = topPos;
        // Draws the full image size from UV 0,0; texW and texH must be the real texture size or
        // the image is scaled wrongly. The default getBackgroundLocation returns null, so
        // subclasses must override it before calling this.
        g.blit(getBackgroundLocation(), x, y, 0.0F, 0.0F, imageWidth, imageHeight, texW, texH);
    }

    protected void renderPlayerInventory(GuiGraphics g, int x, int y) {
        // Modern inventory background
        g.fill(x, y, x + 162, y + 76, 0xC0101010);

        // 3x9 inventory (standard 18px grid)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Slots sit on an 18 px pitch with a 1 px inset and 16 px fill, leaving a 2 px gap
                // between them.
                int sx = x + 1 + col * 18;
                int sy = y + 1 + row * 18;
                g.fill(sx, sy, sx + 16, sy + 16, 0xFF8B8B8B);
            }
        }
        // Hotbar
        for (int col = 0; col < 9; col++) {
            int sx = x + 1 + col * 18;
            // The hotbar starts at 58, which leaves a 4 px gap below the three rows (1 + 3 * 18 =
            // 55, plus the 16 px slot fill ending at 71 within the 76 px background).
            int sy = y + 58;
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF8B8B8B);
        }
    }

    protected void renderEquipmentSlots(GuiGraphics g, int equipX, int equipY) {
        // Draw label
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.common.equipment").getString(),
                equipX - 6, equipY - 8, 0xCCCCFF, false);
        
        // Helmet, Chest, Leggings, Boots (vertical)
        for (int i = 0; i < 4; i++) {
            int sx = equipX;
            int sy = equipY + i * 18;
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF8B8B8B);
        }
        // Two extra slots to the right, below the armor column
        g.fill(equipX + 22, equipY + 72, equipX + 22 + 16, equipY + 72 + 16, 0xFF8B8B8B);
        g.fill(equipX + 22, equipY + 90, equipX + 22 + 16, equipY + 90 + 16, 0xFF8B8B8B);
    }

    protected void drawBtn(GuiGraphics g, int x, int y, int w, int h, String text) {
        // Button styling with border
        g.fill(x, y, x + w, y + h, 0xFF555555);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF333333);
        
        // Center text
        int centerX = x + (w - font.width(text)) / 2;
        // Eight is taken as the text height for vertical centring, e.g. a 20 px button puts the
        // text at y + 6.
        int centerY = y + (h - 8) / 2;
        g.drawString(font, text, centerX, centerY, 0xFFFFFF, false);
    }
    
    protected void drawColorBtn(GuiGraphics g, int x, int y, int w, int h, String text, int color) {
        // Modern button with custom color
        g.fill(x, y, x + w, y + h, color);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF333333);
        
        // Center text
        int centerX = x + (w - font.width(text)) / 2;
        int centerY = y + (h - 8) / 2;
        g.drawString(font, text, centerX, centerY, 0xFFFFFF, true);
    }

    protected void renderEntityInventory(GuiGraphics g, int x, int y) {
        // Modern inventory background (3 rows)
        int invWidth = 162; // 9 slots x 18 px
        g.fill(x, y, x + invWidth, y + 54, 0xC0101010);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int sx = x + 1 + col * 18;
                int sy = y + 1 + row * 18;
                g.fill(sx, sy, sx + 16, sy + 16, 0xFF8B8B8B);
            }
        }
        // Label
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.common.inventory").getString(),
                x + 4, y - 10, 0xFFFFFF, false);
    }

    /**
     * Handle click logic. Subclasses can override. Returns true if consumed.
     */
    protected boolean onClick(double mouseX, double mouseY, int button) {
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A subclass onClick that returns true stops the click from reaching widgets and slots.
        if (onClick(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While an EditBox has focus every key goes to it and is reported as handled, so inventory
        // or close key bindings cannot fire while typing.
        if (this.getFocused() instanceof EditBox) {
            // ESC only drops focus from the field instead of closing the screen; a second ESC then
            // closes it.
            if (keyCode == 256) { // ESC
                ((EditBox) this.getFocused()).setFocused(false);
                this.setFocused(null);
                return true;
            }
            ((EditBox) this.getFocused()).keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.getFocused() instanceof EditBox) {
            return ((EditBox) this.getFocused()).charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
