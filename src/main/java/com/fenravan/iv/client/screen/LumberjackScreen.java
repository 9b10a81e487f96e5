/*
 * Shows a worker entity's screen for the entity with menu.entityId, built on BaseWorkerScreen.
 * init asks the server for a sync, and the reply reaches handleSync, which writes the two
 * work-area corners, the replant flag and the active flag into the open screen's menu.
 * renderWorkerUI draws from those menu fields, including three coloured buttons. mouseClicked
 * repeats the same button rectangles to send the replant or start/stop packets, or to start field
 * setup on the client.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.input.LumberjackFieldSetupManager;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackRequestSyncC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackToggleActiveC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackToggleReplantC2S;
import com.fenravan.iv.world.inventory.LumberjackMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lumberjack worker screen — shows needs bars, work area corners,
 * replant toggle, field setup button, and start/stop button.
 */
public class LumberjackScreen extends BaseWorkerScreen<LumberjackMenu> {

    public LumberjackScreen(LumberjackMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        // The base setup runs first; only then is the sync requested.
        super.init();
        // Request sync after GUI is fully initialized
        PacketDistributor.sendToServer(new LumberjackRequestSyncC2S(menu.entityId));
    }

    @Override
    protected String getEntityTitle() {
        return Component.translatable("screen.intelligentvillagers.lumberjack.title").getString();
    }

    @Override
    protected int getEntityId() {
        return menu.entityId;
    }

    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        // Needs bars (shared method from BaseWorkerScreen)
        renderNeedsBars(g, uiX + 4, uiY + 18);

        // Field info
        g.drawString(font, Component.translatable("screen.intelligentvillagers.lumberjack.work_area").getString(), uiX + 4, uiY + 58, 0xCCCCFF, false);
        // Each corner is a packed BlockPos long, and 0 means unset: an unset corner gets the "not
        // set" text and red, a set one its coordinates and green.
        String cornerA = menu.a != 0 ? BlockPos.of(menu.a).toShortString() : Component.translatable("screen.intelligentvillagers.lumberjack.not_set").getString();
        String cornerB = menu.b != 0 ? BlockPos.of(menu.b).toShortString() : Component.translatable("screen.intelligentvillagers.lumberjack.not_set").getString();
        int colorA = menu.a != 0 ? 0x00FF00 : 0xFF0000;
        int colorB = menu.b != 0 ? 0x00FF00 : 0xFF0000;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.lumberjack.corner_a", cornerA).getString(), uiX + 4, uiY + 70, colorA, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.lumberjack.corner_b", cornerB).getString(), uiX + 4, uiY + 82, colorB, false);

        // Replant status
        int replantCol = menu.replant ? 0x00FF00 : 0xFF0000;
        String replantStatus = menu.replant ? Component.translatable("screen.intelligentvillagers.lumberjack.on").getString() : Component.translatable("screen.intelligentvillagers.lumberjack.off").getString();
        g.drawString(font, Component.translatable("screen.intelligentvillagers.lumberjack.replant_status", replantStatus).getString(), uiX + 4, uiY + 96, replantCol, true);

        // Buttons
        int btnY = uiY + 112;
        // The buttons sit at offsets 4, 52 and 100 with widths 46, 46 and 48, leaving 2 px gaps.
        // mouseClicked uses the same numbers, so a change to one layout has to be made in both.
        drawColorBtn(g, uiX + 4,  btnY, 46, 18, Component.translatable("screen.intelligentvillagers.lumberjack.replant").getString(), menu.replant ? 0xFF00AA00 : 0xFFAA0000);
        drawColorBtn(g, uiX + 52, btnY, 46, 18, Component.translatable("screen.intelligentvillagers.lumberjack.field").getString(), 0xFF0066FF);
        // When the worker is active the button is green and labelled Stop, so the label names the
        // action a click performs.
        int startBtnCol = menu.active ? 0xFF00AA00 : 0xFFAA0000;
        String startStopLabel = menu.active ? Component.translatable("screen.intelligentvillagers.lumberjack.stop").getString() : Component.translatable("screen.intelligentvillagers.lumberjack.start").getString();
        drawColorBtn(g, uiX + 100, btnY, 48, 18, startStopLabel, startBtnCol);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // These offsets must agree with the uiX and uiY at which renderWorkerUI draws, or the hit
        // boxes drift away from the drawn buttons.
        int uiX = leftPos + 178, uiY = topPos + 8;
        int btnY = uiY + 112;
        int x = (int)mx, y = (int)my;

        // Replant toggle
        if (x >= uiX + 4 && x <= uiX + 50 && y >= btnY && y <= btnY + 18) {
            PacketDistributor.sendToServer(new LumberjackToggleReplantC2S(menu.entityId));
            return true;
        }
        // Field Setup
        if (x >= uiX + 52 && x <= uiX + 98 && y >= btnY && y <= btnY + 18) {
            // Field setup starts on the client through LumberjackFieldSetupManager, and no packet
            // is sent here.
            LumberjackFieldSetupManager.startFieldSetup(menu.entityId);
            return true;
        }
        // Start/Stop
        if (x >= uiX + 100 && x <= uiX + 148 && y >= btnY && y <= btnY + 18) {
            PacketDistributor.sendToServer(new LumberjackToggleActiveC2S(menu.entityId));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Called when server sends sync packet back */
    public static void handleSync(int id, long cornerA, long cornerB, boolean replant, boolean active) {
        // Data is applied only when the current screen is a LumberjackScreen for the same entity
        // id; otherwise the packet changes nothing. The written fields take effect on the next
        // render.
        if (Minecraft.getInstance().screen instanceof LumberjackScreen sc
                && sc.menu.entityId == id) {
            sc.menu.a        = cornerA;
            sc.menu.b        = cornerB;
            sc.menu.replant  = replant;
            sc.menu.active   = active;
        }
    }
}
