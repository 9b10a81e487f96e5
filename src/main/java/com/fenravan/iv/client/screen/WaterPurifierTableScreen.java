/*
 * Draws the management panel for a water purifier table: a centred title, the upgrade level out of
 * 3, worker status with a hire or fire button, an upgrade or max-level button, and the player
 * inventory. Clicks send hire, fire or upgrade packets keyed by menu.blockPos. onClick recomputes
 * the button positions from the same offsets renderBg uses, so the layout has to change in both
 * places together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.waterpurifier.WaterPurifierTableFireC2S;
import com.fenravan.iv.net.c2s.waterpurifier.WaterPurifierTableHireC2S;
import com.fenravan.iv.net.c2s.waterpurifier.WaterPurifierTableUpgradeC2S;
import com.fenravan.iv.world.inventory.WaterPurifierTableMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class WaterPurifierTableScreen extends BaseMachineScreen<WaterPurifierTableMenu> {

    private static final int COLOR_TITLE   = 0xFFD700;
    private static final int COLOR_LABEL   = 0xCCCCFF;
    private static final int COLOR_TEXT    = 0xFFFFFF;
    private static final int COLOR_ERROR   = 0xFF0000;
    private static final int COLOR_SUCCESS = 0x00FF00;

    public WaterPurifierTableScreen(WaterPurifierTableMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Fixes the panel at 176×166; renderBg fills exactly this rectangle from leftPos/topPos.
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // Background fill
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);

        // Title
        Component titleComponent = Component.translatable("screen.intelligentvillagers.water_purifier.table_title");
        // Centres the title. A 100 px wide title, for example, starts at leftPos + (176 − 100) / 2
        // = leftPos + 38.
        int titleX = leftPos + (imageWidth - font.width(titleComponent)) / 2;
        g.drawString(font, titleComponent, titleX, topPos + 6, COLOR_TITLE, false);

        int y = topPos + 24;

        // Upgrade Level
        int upgradeLevel = menu.getUpgradeLevel();
        // The maximum level is passed as a literal 3, the same cap tested before drawing and
        // before sending an upgrade.
        g.drawString(font,
            Component.translatable("screen.intelligentvillagers.water_purifier.level", upgradeLevel, 3),
            leftPos + 8, y, COLOR_LABEL, false);
        y += 14;

        // Worker Status and Action Buttons
        if (menu.hasWorker()) {
            // Worker assigned (green)
            g.drawString(font,
                Component.translatable("screen.intelligentvillagers.water_purifier.worker_assigned"),
                leftPos + 8, y, COLOR_SUCCESS, false);
            // Both branches advance y by 14, so the hire/fire button lands at topPos + 52 either
            // way, matching hireFireBtnY in onClick.
            y += 14;

            // Fire Worker button (red)
            drawColorBtn(g, leftPos + 8, y, 80, 18,
                Component.translatable("screen.intelligentvillagers.water_purifier.fire_worker").getString(),
                0xFFAA0000);
        } else {
            // No worker assigned (red)
            g.drawString(font,
                Component.translatable("screen.intelligentvillagers.water_purifier.worker_none"),
                leftPos + 8, y, COLOR_ERROR, false);
            // Same 14 px step as the assigned branch, which keeps the button row the same whether
            // or not a worker is present.
            y += 14;

            // Hire Worker button (green)
            drawColorBtn(g, leftPos + 8, y, 80, 18,
                Component.translatable("screen.intelligentvillagers.water_purifier.hire_worker").getString(),
                0xFF00AA00);
        }
        // The upgrade button ends up at topPos + 76, matching upgradeBtnY = hireFireBtnY + 24.
        y += 24;

        // Upgrade button
        if (upgradeLevel < 3) {
            drawColorBtn(g, leftPos + 8, y, 80, 18,
                Component.translatable("screen.intelligentvillagers.water_purifier.upgrade").getString(),
                0xFF0066AA);
        } else {
            // At level 3 or above the slot shows a grey max-level button; its click is still
            // consumed but sends nothing.
            drawColorBtn(g, leftPos + 8, y, 80, 18,
                Component.translatable("screen.intelligentvillagers.water_purifier.max_level").getString(),
                0xFF555555);
        }

        // Player inventory
        renderPlayerInventory(g, leftPos + 8, topPos + 84);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Recomputes topPos + 24 + 14 + 14 = topPos + 52, the y where renderBg places the
        // hire/fire button.
        int hireFireBtnY = topPos + 24 + 14 + 14;
        int upgradeBtnY = hireFireBtnY + 24;

        // Hire/Fire button click
        if (in((int) mx, (int) my, leftPos + 8, hireFireBtnY, 80, 18)) {
            // Hire versus fire is chosen from menu.hasWorker() at click time, the same state the
            // current frame used to label the button.
            if (menu.hasWorker()) {
                // Fire worker
                PacketDistributor.sendToServer(new WaterPurifierTableFireC2S(menu.blockPos), new CustomPacketPayload[0]);
            } else {
                // Hire worker
                PacketDistributor.sendToServer(new WaterPurifierTableHireC2S(menu.blockPos), new CustomPacketPayload[0]);
            }
            return true;
        }

        // Upgrade button click
        if (in((int) mx, (int) my, leftPos + 8, upgradeBtnY, 80, 18)) {
            if (menu.getUpgradeLevel() < 3) {
                // Upgrade
                PacketDistributor.sendToServer(new WaterPurifierTableUpgradeC2S(menu.blockPos), new CustomPacketPayload[0]);
            }
            // Returns true even at max level, so the click stops here instead of reaching the base
            // screen.
            return true;
        }

        // Clicks outside both buttons go to the base machine screen.
        return super.onClick(mx, my, button);
    }

}
