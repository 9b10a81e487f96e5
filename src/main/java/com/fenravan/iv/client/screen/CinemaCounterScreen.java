package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.inventory.CinemaCounterMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Cinema counter screen: the counter's employee and the tickets sold. The menu keeps the player
 * inventory off the panel, so no slots are drawn.
 */
public class CinemaCounterScreen extends BaseMachineScreen<CinemaCounterMenu> {

    public CinemaCounterScreen(CinemaCounterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 80;
        // Moved off the panel: the counter has no player inventory to label.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Dark panel at about 75% opacity over the world, with a faint gold band over the top 14
        // pixels.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 14, 0x44FFD700);
        // "-" stands in when the counter has no employee.
        String employee = menu.hasEmployee() ? menu.getEmployeeName() : "-";
        // Rows 16 pixels apart, drawn without shadow.
        g.drawString(font, Component.translatable("screen.intelligentvillagers.cinema_counter.employee").getString()
                + ": " + employee, leftPos + 8, topPos + 24, 0xCCCCFF, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.cinema_counter.tickets_sold").getString()
                + ": " + menu.getTicketsSold(), leftPos + 8, topPos + 40, 0xCCCCFF, false);
    }
}
