/*
 * Shows the sawmill's container screen as a flat panel. It displays the upgrade level, worker
 * count, current work phase, sawing progress and fixed help text, all read from the SawmillMenu on
 * each frame. Two buttons send packets for the sawmill at menu.pos, one to upgrade it and one to
 * assign a lumberjack; neither sends anything when the menu has no position. render also relabels
 * these buttons and enables or disables them on every frame, so init must create them first.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.net.c2s.sawmill.SawmillAssignLumberjackC2S;
import com.fenravan.iv.net.c2s.sawmill.SawmillUpgradeC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.SawmillMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client UI for the sawmill, showing upgrade level, assigned workers and progress.
 */
public class SawmillScreen extends AbstractContainerScreen<SawmillMenu> {

    /**
     * Created in init and updated by render on every frame.
     */
    private Button upgradeButton;
    private Button assignLumberjackButton;

    public SawmillScreen(SawmillMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 132;
        // Compact layout: move the inventory label off-screen.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        super.init();

        // Upgrade button in title bar
        upgradeButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.sawmill.upgrade"),
            button -> {
                // No packet is sent when the menu carries no position; the upgrade itself is
                // handled by the server.
                if (menu.pos != null) {
                    PacketDistributor.sendToServer(new SawmillUpgradeC2S(menu.pos));
                }
            })
            .bounds(leftPos + imageWidth - 62, topPos + 4, 58, 12)
            .build();
        addRenderableWidget(upgradeButton);

        // Assign lumberjack to this sawmill.
        assignLumberjackButton = Button.builder(
                Component.translatable("screen.intelligentvillagers.sawmill.assign_lumberjack"),
                button -> {
                    if (menu.pos != null) {
                        PacketDistributor.sendToServer(new SawmillAssignLumberjackC2S(menu.pos));
                    }
                })
            .bounds(leftPos + 8, topPos + 42, imageWidth - 16, 18)
            .build();
        addRenderableWidget(assignLumberjackButton);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Panel background
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);

        // Title bar
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 14, 0x44FFD700);

        // Content panel
        g.fill(leftPos + 4, topPos + 16, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xC0202020);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background first; the text below is painted over the container
        // contents.
        super.render(g, mouseX, mouseY, partialTick);

        int x = leftPos + 8;
        int y = topPos + 4;

        // Title
        g.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.title"), x, y, 0xFFD700, false);
        int level = menu.getUpgradeLevel();
        g.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.level") + level, x + 62, y, 0xFFD700, false);

        // Worker status
        int workers = menu.getAssignedWorkers();
        // Capacity equals the upgrade level, so a level-3 sawmill allows three workers.
        int maxWorkers = level;
        g.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.workers") + workers + "/" + maxWorkers,
                x, topPos + 20, workers > 0 ? 0x00FF00 : 0xFF5555, false);
        // Enabled only while below capacity; at level 0 the capacity is 0, so the button stays
        // disabled.
        assignLumberjackButton.active = workers < maxWorkers;

        // Worker process phase (loading, primary work).
        int phase = menu.getWorkerProcessPhase();
        // Only phase 0 is drawn grey. Any other value is drawn green, including unknown values
        // that phaseKey shows as idle.
        drawFitted(g, UITranslationHelper.getScreenText(phaseKey(phase)), x + 80, topPos + 20, 84,
                phase == 0 ? 0xFFBBBBBB : 0xFF8FE28F);

        // Upgrade button state
        if (level >= 5) {
            upgradeButton.setMessage(Component.translatable("screen.intelligentvillagers.sawmill.max_level"));
            upgradeButton.active = false;
        } else {
            // The cost comes from config with no level argument, so the same figure is shown at
            // every level below 5.
            long cost = BuildingCostConfig.getSawmillCost();
            String costText = BuildingPayment.format(cost);
            upgradeButton.setMessage(Component.translatable("screen.intelligentvillagers.sawmill.upgrade_cost", costText));
            upgradeButton.active = true;
        }

        // Sawing progress bar
        int progress = menu.getSawProgress();
        int total = menu.getSawTimeTotal();
        int barY = topPos + 68;
        g.fill(leftPos + 8, barY, leftPos + imageWidth - 8, barY + 5, 0xFF404040);
        // Only the grey track is drawn unless both values are positive, which also keeps the
        // divisions below from dividing by zero.
        if (total > 0 && progress > 0) {
            int barWidth = imageWidth - 16;
            // Example: progress 30 of 120 over the 160-pixel bar gives 0.25 * 160 = 40 pixels. The
            // label shows 30 * 100 / 120 = 25%, with integer truncation.
            int barFill = (int) ((progress / (float) total) * barWidth);
            g.fill(leftPos + 8, barY, leftPos + 8 + barFill, barY + 5, 0xFF4CD137);
            g.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.sawing_progress") + (progress * 100 / total) + "%",
                    leftPos + 8, barY - 10, 0xFFFFFF, false);
        }

        // Info
        int infoY = topPos + 82;
        drawFitted(g, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.outputs"), x, infoY, imageWidth - 16, 0xFFE6D08A);
        drawFitted(g, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.flow"), x, infoY + 11, imageWidth - 16, 0xFFBBBBBB);
        drawFitted(g, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.input_hint"), x, infoY + 22, imageWidth - 16, 0xFFAAAAAA);
        drawFitted(g, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.output_hint"), x, infoY + 33, imageWidth - 16, 0xFFAAAAAA);

        // Drawn last so that tooltips appear above the text.
        renderTooltip(g, mouseX, mouseY);
    }

    private String phaseKey(int phase) {
        // Unknown phase numbers fall back to the idle label.
        return switch (phase) {
            case 1 -> "screen.intelligentvillagers.sawmill.phase.loading";
            case 2 -> "screen.intelligentvillagers.sawmill.phase.primary";
            default -> "screen.intelligentvillagers.sawmill.phase.idle";
        };
    }

    private void drawFitted(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        // Text that fits is drawn as it is. Otherwise it is cut to maxWidth minus the width of
        // "..." and the dots are appended, so the result still fits within maxWidth.
        String fitted = font.width(text) <= maxWidth ? text
                : font.plainSubstrByWidth(text, maxWidth - font.width("...")) + "...";
        g.drawString(font, fitted, x, y, color, false);
    }
}
