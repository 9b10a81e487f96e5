/*
 * Draws the client screen for a solar array container and lets the player request upgrades. Panel
 * size comes from UIConstants based on the window size. renderBg paints the flat panel, and render
 * then draws the level, active status, current against maximum wattage and a fill bar, all read
 * from the menu on every frame. The only action is the upgrade button, which sends
 * SolarArrayUpgradeC2S with the menu's block position. Nothing on screen changes locally until the
 * menu's values change.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.blueprint.SolarArrayBlueprint;
import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.solararray.SolarArrayUpgradeC2S;
import com.fenravan.iv.world.inventory.SolarArrayMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Solar Array GUI.
 */
public class SolarArrayScreen extends AbstractContainerScreen<SolarArrayMenu> {

    private static final int COLOR_LABEL = 0xCCCCFF;
    private static final int COLOR_VALUE = 0xFFFFFF;
    private static final int COLOR_SUCCESS = 0x00FF00;
    private static final int COLOR_ERROR = 0xFF0000;
    private static final int COLOR_GOLD = 0xFFD700;
    private static final int COLOR_ENERGY = 0xFFFF00;

    private Button upgradeButton;

    public SolarArrayScreen(SolarArrayMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Moving the vanilla title and inventory labels far below the panel keeps them out of
        // view, because render draws its own centred title instead.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        // The panel size must be set before super.init(), because super.init() uses imageWidth and
        // imageHeight to compute leftPos and topPos for centring.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();
        
        int x = this.leftPos + 15;
        // The button sits 40 px above the panel's bottom edge and in the same left column (leftPos
        // + 15) as the text that render draws.
        int y = this.topPos + this.imageHeight - 40;
        
        upgradeButton = Button.builder(Component.translatable("screen.intelligentvillagers.solar_array.upgrade"), b -> {
            // If the menu has no position, the click does nothing and no packet is sent.
            if (menu.pos != null) {
                PacketDistributor.sendToServer(new SolarArrayUpgradeC2S(menu.pos));
            }
        }).bounds(x, y, 100, 20).build();
        addRenderableWidget(upgradeButton);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mouseX, int mouseY) {
        g.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xC0101010);
        g.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF444444);
        g.fill(this.leftPos + 1, this.topPos + 1, this.leftPos + this.imageWidth - 1, this.topPos + 28, 0x44FFD700);
        g.fill(this.leftPos + 8, this.topPos + 30, this.leftPos + this.imageWidth - 8, this.topPos + this.imageHeight - 30, 0xC0202020);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // super.render runs first, so the background and widgets are already drawn and the text
        // below lands on top of them.
        super.render(g, mouseX, mouseY, pt);

        int x = this.leftPos + 15;
        int y = this.topPos + 10;
        
        Component titleComponent = Component.translatable("screen.intelligentvillagers.solar_array.title");
        // The title is centred on the panel. For example, imageWidth 200 and a 60 px title give x
        // = leftPos + 70.
        g.drawString(this.font, titleComponent, this.leftPos + (this.imageWidth - this.font.width(titleComponent)) / 2, y, COLOR_GOLD, false);

        int level = this.menu.getUpgradeLevel();
        boolean active = this.menu.isActive();
        int currentWatt = this.menu.getCurrentWattOutput();
        // The maximum comes from the blueprint table for the current level, while the current
        // output comes from the menu.
        int maxWatt = SolarArrayBlueprint.getWattOutputForLevel(level);

        y += 20;
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.solar_array.level", level), x, y, COLOR_LABEL, false);
        
        y += 14;
        Component statusText = active ? 
                Component.translatable("screen.intelligentvillagers.solar_array.status.active") :
                Component.translatable("screen.intelligentvillagers.solar_array.status.inactive");
        int statusColor = active ? COLOR_SUCCESS : COLOR_ERROR;
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.solar_array.status", statusText), x, y, statusColor, false);

        y += 14;
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.solar_array.energy_output"), x, y, COLOR_LABEL, false);

        y += 14;
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.solar_array.watt_output", currentWatt, maxWatt), x + 10, y, COLOR_ENERGY, false);

        y += 20;
        // The bar spans imageWidth minus 50 from the text column. For example, a 250 px panel
        // gives a 200 px bar that ends 35 px short of the right edge.
        int barWidth = this.imageWidth - 30 - 20;
        int barHeight = 14;
        g.fill(x, y, x + barWidth, y + barHeight, 0xFF333333);
        
        // A zero maximum skips the fill and avoids dividing by zero. For example, 150 W of 300 W
        // on a 200 px bar fills 100 px.
        if (maxWatt > 0) {
            int fillWidth = (int)((double)currentWatt / maxWatt * barWidth);
            // The fill is bright yellow while active and a dim olive while inactive, so a stopped
            // array still shows its last fraction.
            g.fill(x, y, x + fillWidth, y + barHeight, active ? 0xFFFFFF00 : 0xFF666600);
        }
        
        Component barText = Component.translatable("screen.intelligentvillagers.solar_array.watt", currentWatt);
        // The wattage text is centred over the bar, and y + 3 centres it within the 14 px height.
        int barTextX = x + (barWidth - this.font.width(barText)) / 2;
        g.drawString(this.font, barText, barTextX, y + 3, COLOR_VALUE, false);

        y += 24;
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.solar_array.daytime_required"), x, y, 0x888888, false);

        // Once level 5 is reached, the button is disabled every frame. Nothing here re-enables it,
        // though init builds a fresh button when the screen is rebuilt.
        if (level >= 5) {
            upgradeButton.active = false;
        }
        
        renderTooltip(g, mouseX, mouseY);
    }
}
