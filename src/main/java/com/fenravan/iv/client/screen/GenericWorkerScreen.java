/*
 * Draws a worker's needs, health, working/paused status and hint lines, plus a button that asks
 * the server to toggle pause for the menu's entity. The screen only reads fields from the menu, so
 * the status text, colours and button label follow the menu's active flag rather than any local
 * state. The click handler recomputes the button position on its own, so moving the button means
 * changing both methods.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.worker.GenericWorkerTogglePauseC2S;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class GenericWorkerScreen extends BaseWorkerScreen<GenericWorkerMenu> {
    public GenericWorkerScreen(GenericWorkerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected String getEntityTitle() {
        // Blank or null name falls back to "Worker", and the job is added in parentheses only when
        // it is non-empty: an empty name with job "farmer" gives "Worker (farmer)".
        String name = menu.workerName != null && !menu.workerName.isEmpty() ? menu.workerName : "Worker";
        String job = menu.workerJob != null && !menu.workerJob.isEmpty() ? " (" + menu.workerJob + ")" : "";
        return name + job;
    }

    @Override
    protected int getEntityId() { return menu.entityId; }

    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        renderNeedsBars(g, uiX + 8, uiY + 18);
        renderHealthStatusCompact(g, uiX + 8, uiY + 54);

        g.drawString(font, Component.translatable("screen.intelligentvillagers.generic_worker.status"), uiX + 8, uiY + 70, 0xCCCCFF, false);
        String statusText = menu.active ? Component.translatable("screen.intelligentvillagers.generic_worker.working").getString()
                                        : Component.translatable("screen.intelligentvillagers.generic_worker.paused").getString();
        int statusColor = menu.active ? 0x00FF00 : 0xFF0000;
        g.drawString(font, statusText, uiX + 8, uiY + 82, statusColor, false);

        g.drawString(font, Component.translatable("screen.intelligentvillagers.generic_worker.inventory_hint"), uiX + 8, uiY + 100, 0xAAAAAA, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.generic_worker.food_hint"), uiX + 8, uiY + 112, 0xAAAAAA, false);

        int btnY = uiY + 130;
        // Opaque red while working (the button offers pause), opaque green while paused (it offers
        // resume).
        int btnCol = menu.active ? 0xFFAA0000 : 0xFF00AA00;
        String btnText = menu.active ? Component.translatable("screen.intelligentvillagers.generic_worker.pause").getString()
                                     : Component.translatable("screen.intelligentvillagers.generic_worker.resume").getString();
        drawColorBtn(g, uiX + 8, btnY, 80, 18, btnText, btnCol);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The origin offsets and the 80x18 button box must match where renderWorkerUI drew the
        // button, or clicks will miss it.
        int uiX = leftPos + 178, uiY = topPos + 8, btnY = uiY + 130;
        int x = (int) mx, y = (int) my;
        if (x >= uiX + 8 && x <= uiX + 88 && y >= btnY && y <= btnY + 18) {
            // Any mouse button triggers the toggle, and the click is consumed. The screen does not
            // flip menu.active itself.
            PacketDistributor.sendToServer(new GenericWorkerTogglePauseC2S(menu.entityId));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }
}
