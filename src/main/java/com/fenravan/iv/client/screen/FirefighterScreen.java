/*
 * Draws a single firefighter's panel inside the shared worker screen and lets the player toggle
 * its duty state. The status, fire count and activity text are all read from fields on the menu.
 * Clicking the toggle only sends a packet to the server; the shown state changes later, when
 * handleSync writes new values into the menu of the matching open screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.firefighter.FirefighterToggleDutyC2S;
import com.fenravan.iv.world.inventory.FirefighterMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class FirefighterScreen extends BaseWorkerScreen<FirefighterMenu> {

    public FirefighterScreen(FirefighterMenu menu, Inventory inv, Component title) { super(menu, inv, title); }

    @Override protected void init() { super.init(); }

    @Override protected String getEntityTitle() { return "Firefighter"; }
    @Override protected int getEntityId() { return menu.entityId; }

    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        renderNeedsBars(g, uiX + 8, uiY + 18);

        // Status
        g.drawString(font, Component.translatable("screen.intelligentvillagers.firefighter.status"), uiX + 8, uiY + 58, 0xCCCCFF, false);
        Component dutyStatus = menu.onDuty
            ? Component.translatable("screen.intelligentvillagers.firefighter.on_duty")
            : Component.translatable("screen.intelligentvillagers.firefighter.off_duty");
        int dutyColor = menu.onDuty ? 0x00FF00 : 0xFF0000;
        g.drawString(font, dutyStatus, uiX + 60, uiY + 58, dutyColor, true);

        // Feuer gelöscht
        g.drawString(font, Component.translatable("screen.intelligentvillagers.firefighter.fires_extinguished"), uiX + 8, uiY + 72, 0xAAAAAA, true);
        g.drawString(font, String.valueOf(menu.firesExtinguished), uiX + 110, uiY + 72, 0xFFAA00, true);

        // Activity status
        Component fireStatus = menu.fightingFire
            ? Component.translatable("screen.intelligentvillagers.firefighter.responding")
            : Component.translatable("screen.intelligentvillagers.firefighter.patrolling");
        int fireColor = menu.fightingFire ? 0xFF4444 : 0x88FF88;
        g.drawString(font, fireStatus, uiX + 8, uiY + 86, fireColor, true);

        // Duty toggle button (at ~112)
        int btnY = uiY + 112;
        int dutyBtnCol = menu.onDuty ? 0xFF00AA00 : 0xFFAA0000;
        // The label names the action, not the current state, so an on-duty firefighter shows "Off
        // Duty".
        drawColorBtn(g, uiX + 8, btnY, 68, 18, menu.onDuty ? "Off Duty" : "On Duty", dutyBtnCol);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The hit box is rebuilt from leftPos and topPos with fixed offsets. It must stay in step
        // with the origin renderWorkerUI draws at and with the 68-by-18 button drawn there. Both
        // ends of the bounds are inclusive.
        int uiX = leftPos + 178;
        int uiY = topPos + 8;
        int btnY = uiY + 112;
        int x = (int)mx;
        int y = (int)my;

        if (x >= uiX + 8 && x <= uiX + 76 && y >= btnY && y <= btnY + 18) {
            // The local onDuty value is not flipped here; it only changes when the server's update
            // reaches handleSync.
            PacketDistributor.sendToServer(new FirefighterToggleDutyC2S(menu.entityId));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Writes the new values only when the open screen is a FirefighterScreen for the same entity
     * id. Otherwise they are dropped, so an update for another worker, or one arriving after the
     * screen closed, changes nothing.
     */
    public static void handleSync(int id, int firesExtinguished, boolean onDuty, boolean fightingFire) {
        if (Minecraft.getInstance().screen instanceof FirefighterScreen sc) {
            if (sc.menu.entityId == id) {
                sc.menu.firesExtinguished = firesExtinguished;
                sc.menu.onDuty = onDuty;
                sc.menu.fightingFire = fightingFire;
            }
        }
    }
}
