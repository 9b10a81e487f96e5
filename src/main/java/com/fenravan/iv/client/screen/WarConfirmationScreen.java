/*
 * Asks the player to confirm or refuse a war declaration against the player held by the menu. init
 * sets the panel size from UIConstants and adds two buttons. Each button sends
 * ConfirmWarDeclarationC2S with the target UUID and true or false, then closes the screen.
 * renderBg draws the panel, render adds the dimming overlay and centred text on top, and
 * renderLabels is left empty so the default container labels do not draw.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.diplomacy.ConfirmWarDeclarationC2S;
import com.fenravan.iv.world.inventory.WarConfirmationMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class WarConfirmationScreen extends AbstractContainerScreen<WarConfirmationMenu> {

    public WarConfirmationScreen(WarConfirmationMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
    }

    @Override
    protected void init() {
        // The size must be set before super.init, because AbstractContainerScreen.init computes
        // leftPos and topPos from imageWidth and imageHeight.
        this.imageWidth  = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();

        int centerX = this.leftPos + this.imageWidth / 2;
        int centerY = this.topPos  + this.imageHeight / 2;
        // Two 120 px buttons with a 10 px gap are centred: yes spans centerX-125 to centerX-5, and
        // no spans centerX+5 to centerX+125.
        int btnW = 120;
        int btnSpacing = 10;

        // Yes button
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.war_confirmation.yes"), b -> {
            // true means the declaration is confirmed. The screen closes right after sending, so
            // only one answer is sent per click.
            PacketDistributor.sendToServer(new ConfirmWarDeclarationC2S(menu.getTargetPlayerUUID(), true));
            onClose();
        }).bounds(centerX - btnW - btnSpacing/2, centerY + 20, btnW, 20).build());

        // No button
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.war_confirmation.no"), b -> {
            // Sends the same target UUID with false to refuse.
            PacketDistributor.sendToServer(new ConfirmWarDeclarationC2S(menu.getTargetPlayerUUID(), false));
            onClose();
        }).bounds(centerX + btnSpacing/2, centerY + 20, btnW, 20).build());
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        int w = this.imageWidth;
        int h = this.imageHeight;

        // Dark modern background
        graphics.fill(x, y, x + w, y + h, 0xC0101010);
        // The outline covers the panel edge drawn by the fill above it.
        graphics.renderOutline(x, y, w, h, 0xFF444444);
        
        graphics.fill(x + 1, y + 1, x + w - 1, y + 28, 0x44FF0000); // Header band
        
        int padding = 15;
        // The inner band starts below the header band and is inset 15 px from the sides and
        // bottom.
        graphics.fill(x + padding, y + 30, x + w - padding, y + h - padding, 0xC0202020); // Main band
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Global darken
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
        
        // The background and buttons are drawn here, so the text below is drawn on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.leftPos + imageWidth / 2;
        int centerY = this.topPos  + imageHeight / 2;

        Component title = Component.translatable("screen.intelligentvillagers.war_confirmation.title");
        int tw = this.font.width(title);
        graphics.drawString(this.font, title, centerX - tw / 2, this.topPos + 10, 0xFF5555, false);

        // The target's name from the menu fills the argument of the translated question, which is
        // centred 20 px above the panel middle.
        Component question = Component.translatable("screen.intelligentvillagers.war_confirmation.question", menu.getTargetPlayerName());
        int qw = this.font.width(question);
        graphics.drawString(this.font, question, centerX - qw / 2, centerY - 20, 0xFFFFFF, true);

        Component warning = Component.translatable("screen.intelligentvillagers.war_confirmation.warning");
        int ww = this.font.width(warning);
        graphics.drawString(this.font, warning, centerX - ww / 2, centerY, 0xFFAAAA, true);
    }

    /**
     * Left empty so the default container title and inventory labels are not drawn over the custom
     * text.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Handled manually in render()
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
