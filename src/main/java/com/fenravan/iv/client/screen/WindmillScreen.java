/*
 * Client screen for a windmill container. The constructor fixes a 176 by 90 panel, and init adds a
 * start/stop button and an upgrade button that send the menu's block position to the server.
 * render draws the title, upgrade level, active status, energy output and an energy bar from
 * values WindmillMenu exposes. The screen never changes windmill state itself: a click only has an
 * effect once the server handles the packet and the menu's values change, which render picks up on
 * the next frame.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.windmill.WindmillToggleC2S;
import com.fenravan.iv.net.c2s.windmill.WindmillUpgradeC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.WindmillMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Windmill GUI Screen — uses WindmillMenu for data synchronization
 */
public class WindmillScreen extends AbstractContainerScreen<WindmillMenu> {

    /**
     * Kept as a field so render can relabel it each frame to match the current active state.
     */
    private Button toggleButton;
    private Button upgradeButton;

    public WindmillScreen(WindmillMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 90;
        // Moves the default inventory label 10000 pixels down, off the panel, while the title
        // label stays 6 pixels below the top.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        super.init();

        // Toggle button
        toggleButton = Button.builder(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.toggle")), btn -> {
            // Send toggle packet using pos from menu
            if (this.menu.pos != null) {
                // Nothing is sent while the menu has no position, so a click then has no effect.
                PacketDistributor.sendToServer(new WindmillToggleC2S(this.menu.pos));
            }
        }).bounds(this.leftPos + 8, this.topPos + 60, 60, 20).build();
        addRenderableWidget(toggleButton);

        // Upgrade button
        upgradeButton = Button.builder(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.upgrade")), btn -> {
            if (this.menu.pos != null) {
                PacketDistributor.sendToServer(new WindmillUpgradeC2S(this.menu.pos));
            }
        }).bounds(this.leftPos + this.imageWidth - 68, this.topPos + 4, 64, 20).build();
        // Sits in the top-right corner, 4 pixels in from the right and top edges, because 176 - 68
        // + 64 = 172.
        addRenderableWidget(upgradeButton);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // Render player inventory background (left side)
        int invBgX = this.leftPos - 185;
        // The inventory backdrop is drawn 185 pixels left of the panel and 84 pixels below its
        // top, outside the 176 by 90 window. Its label sits 15 pixels above it.
        int invBgY = this.topPos + 84;

        // Frosted glass effect for inventory section
        g.fill(invBgX - 5, invBgY - 5, invBgX + 170, invBgY + 82, 0xC0101010);
        g.fill(invBgX - 3, invBgY - 3, invBgX + 168, invBgY + 80, 0xC0303030);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.common.player_inventory").getString(), invBgX, invBgY - 15,
            0xCCCCFF, false);

        // Render Windmill GUI background with transparent dark gray
        int imgW = this.imageWidth;
        int imgH = this.imageHeight;
        int x = this.leftPos;
        int y = this.topPos;

        // Outer border (dark)
        g.fill(x, y, x + imgW, y + imgH, 0xC0101010);
        // Inner panel (transparent dark gray)
        g.fill(x + 4, y + 4, x + imgW - 4, y + imgH - 4, 0xC0202020);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // super.render draws the default background, renderBg, the slots and the widgets before
        // the text below.
        super.render(g, mouseX, mouseY, pt);

        // Text rows sit 6, 20 and 32 pixels below the panel top, above the energy bar at 44 and
        // the toggle button at 60.
        int x = this.leftPos + 8;
        int y = this.topPos + 6;

        // Title
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.title");
        g.drawString(this.font, title, x, y, 0xFFD700, false);

        // Level
        int level = this.menu.getUpgradeLevel();
        String levelText = UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.level") + level;
        g.drawString(this.font, levelText, x + 70, y, 0xFFD700, false);

        // Status
        boolean active = this.menu.isActive();
        String activeStatus = active
            ? UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.active")
            : UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.inactive");
        String statusText = UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.status") + activeStatus;
        int statusColor = active ? 0x00FF00 : 0xFF0000;
        g.drawString(this.font, statusText, x, y + 14, statusColor, false);

        // Energy output
        int energy = this.menu.getEnergyOutput();
        String energyText = UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.energy") + energy +
            UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.energy_unit");
        g.drawString(this.font, energyText, x, y + 26, 0xFFD700, false);

        // Update toggle button text
        String toggleLabel = active
            ? UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.stop")
            : UITranslationHelper.getScreenText("screen.intelligentvillagers.windmill.start");
        // Relabelled every frame so the button reads stop while active and start while inactive,
        // following the synced state without a separate update hook.
        toggleButton.setMessage(Component.literal(toggleLabel));

        // Energy bar
        if (active && energy > 0) {
            // The bar is drawn only while the windmill is active with positive output; otherwise
            // the area stays empty.
            int barX = this.leftPos + 8;
            int barY = this.topPos + 44;
            int barWidth = 160;
            int barHeight = 8;

            // Background
            g.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF404040);

            // Energy fill (green)
            int maxEnergy = 300;
            // 300 counts as full. Energy 150 fills 150 / 300 * 160 = 80 pixels, and anything at or
            // above 300 is capped at the full 160.
            int energyWidth = Math.min((int)((float)energy / maxEnergy * barWidth), barWidth);
            g.fill(barX, barY, barX + energyWidth, barY + barHeight, 0xFF00FF00);
        }

        // Tooltips are drawn last so they appear above all text and widgets.
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Delegates unchanged, so clicks reach the buttons and slots through the container
        // screen's own handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
