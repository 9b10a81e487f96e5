/*
 * Draws a scrollable storage view for a miner menu and feeds scroll input back to it. The
 * background pass paints a grid of slot frames eight wide and at most six rows tall, a scrollbar
 * when the menu reports that it can scroll, and the player's inventory area. Wheel, click and drag
 * input all become a fraction, scrollOffs, from 0 to 1. That fraction is kept here to draw the
 * thumb and is rounded to a row index passed to menu.setScrollRow.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.inventory.MinerContainerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class MinerContainerScreen extends AbstractContainerScreen<MinerContainerMenu> {
    /**
     * Read once at construction and used only to size the scrollbar thumb, so the thumb does not
     * follow later changes to the menu's row count.
     */
    private final int totalRows;
    private final int activeSlots;
    /**
     * Set by a left click on the track and cleared on the next left release; it lets a drag
     * outside the track keep scrolling and brightens the thumb.
     */
    private boolean isScrolling = false;
    /**
     * Scroll position as a fraction: 0 is the top row and 1 is menu.getMaxScrollRow().
     */
    private float scrollOffs = 0;

    public MinerContainerScreen(MinerContainerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.totalRows = menu.getContainerRows();
        this.activeSlots = menu.getActiveSlots();
        this.imageWidth = 176;
        this.imageHeight = 240;
        this.inventoryLabelY = 128;
        this.titleLabelY = 6;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int containerHeight = 126;
        int totalHeight = containerHeight + 96;               // 222
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + totalHeight, 0xE0202028);
        g.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + containerHeight, 0xC0404050);

        String titleText = Component.translatable("screen.intelligentvillagers.miner.pallet_storage").getString()
                + " (" + menu.getPalletCount() + " " + Component.translatable("screen.intelligentvillagers.miner.pallets").getString() + ")";
        g.drawString(font, titleText, leftPos + 8, topPos + 6, 0xFFAA55, false);

        int gridStartX = leftPos + 8;
        int gridStartY = topPos + 18;
        // At most 48 frames fit. With activeSlots 20 the loop draws rows 0 to 2, and the last row
        // holds indices 16 to 19 in columns 0 to 3.
        int visibleSlots = Math.min(activeSlots, 6 * 8);
        for (int i = 0; i < visibleSlots; i++) {
            int row = i / 8;
            int col = i % 8;
            int x = gridStartX + col * 18;
            int y = gridStartY + row * 18;
            g.fill(x, y, x + 16, y + 16, 0xFF505058);
            g.fill(x, y, x + 16, y + 1, 0xFF404048);
            g.fill(x, y, x + 1, y + 16, 0xFF404048);
        }

        if (menu.canScroll()) {
            int scrollbarX = leftPos + imageWidth - 14;
            int scrollbarY = topPos + 18;
            int scrollbarHeight = 6 * 18; // 108
            g.fill(scrollbarX, scrollbarY, scrollbarX + 10, scrollbarY + scrollbarHeight, 0xFF303038);
            // The thumb shrinks with the share of rows that is visible, but never below 15 pixels:
            // 12 rows give 108 * 6 / 12 = 54, while 50 rows give 12, which is raised to 15.
            int thumbHeight = Math.max(15, scrollbarHeight * 6 / totalRows);
            int maxThumbY = scrollbarHeight - thumbHeight;
            // The thumb travels over the track length minus its own height; with a 54-pixel thumb
            // and scrollOffs 0.5, its top sits 27 pixels down.
            int thumbY = scrollbarY + (int)(scrollOffs * maxThumbY);
            int thumbColor = isScrolling ? 0xFFAAAAAA : 0xFF808080;
            g.fill(scrollbarX + 1, thumbY, scrollbarX + 9, thumbY + thumbHeight, thumbColor);
        }

        int playerInvY = topPos + containerHeight + 4;
        g.fill(leftPos + 4, playerInvY, leftPos + imageWidth - 4, topPos + totalHeight - 4, 0xC0303038);
        String invTitle = Component.translatable("screen.intelligentvillagers.vehicle.inventory").getString();
        g.drawString(font, invTitle, leftPos + 8, playerInvY + 2, 0xAAAAAA, false);

        int invX = leftPos + 8;
        int invY = playerInvY + 14;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = invX + col * 18;
                int y = invY + row * 18;
                g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
            }
        }
        // The hotbar row sits 58 pixels below the grid top, which is three 18-pixel rows plus a
        // 4-pixel gap.
        for (int col = 0; col < 9; col++) {
            int x = invX + col * 18;
            int y = invY + 58;
            g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window before the container and its slots are drawn.
        g.fill(0, 0, this.width, this.height, 0xC0000000);
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
    }

    /**
     * Left empty so the vanilla title and inventory labels are not drawn; renderBg draws its own
     * text instead.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (menu.canScroll()) {
            int maxScroll = menu.getMaxScrollRow();
            // One wheel step moves by one row's share of the range. With maxScroll 4, a step of +1
            // subtracts 0.25, so scrolling up lowers the offset; the result is clamped to 0..1 and
            // then rounded to a row.
            scrollOffs = Mth.clamp(scrollOffs - (float)scrollY / maxScroll, 0.0F, 1.0F);
            menu.setScrollRow((int)(scrollOffs * maxScroll + 0.5));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (menu.canScroll() && button == 0) {
            int scrollbarX = leftPos + imageWidth - 14;
            int scrollbarY = topPos + 18;
            int scrollbarHeight = 6 * 18;
            // Only a left click inside the 10-pixel-wide track starts a drag; any other click goes
            // to the container, so slot handling keeps working.
            if (mouseX >= scrollbarX && mouseX < scrollbarX + 10
                    && mouseY >= scrollbarY && mouseY < scrollbarY + scrollbarHeight) {
                isScrolling = true;
                updateScrollFromMouse(mouseY, scrollbarY, scrollbarHeight);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared on any left release, wherever the pointer is, and the event still reaches the
        // parent.
        if (button == 0) isScrolling = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isScrolling && button == 0) {
            int scrollbarY = topPos + 18;
            int scrollbarHeight = 6 * 18;
            updateScrollFromMouse(mouseY, scrollbarY, scrollbarHeight);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private void updateScrollFromMouse(double mouseY, int scrollbarY, int scrollbarHeight) {
        // The pointer position maps straight to the offset. It is divided by 107 so that the last
        // track pixel reaches 1.0: a pointer 60 pixels down gives about 0.56, and with a maximum
        // row of 6 that rounds to row 3.
        scrollOffs = Mth.clamp((float)(mouseY - scrollbarY) / (scrollbarHeight - 1), 0.0F, 1.0F);
        menu.setScrollRow((int)(scrollOffs * menu.getMaxScrollRow() + 0.5));
    }
}
