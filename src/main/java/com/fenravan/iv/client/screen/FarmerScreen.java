/*
 * Shows one farmer worker's work area, auto-water flag and active state, read from fields on its
 * FarmerMenu that handleSync overwrites for the matching entity id. init and the Sync button ask
 * the server for a sync. renderWorkerUI draws the needs, health, corners and four painted buttons,
 * and mouseClicked maps clicks on those buttons' rectangles to packets or to the local field
 * setup. Drawing and hit testing use the same offsets from the UI origin, so a layout change must
 * be made in both places.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.input.FieldSetupManager;
import com.fenravan.iv.net.c2s.farmer.FarmerRequestSyncC2S;
import com.fenravan.iv.net.c2s.farmer.FarmerToggleActiveC2S;
import com.fenravan.iv.net.c2s.farmer.FarmerToggleWaterC2S;
import com.fenravan.iv.world.inventory.FarmerMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class FarmerScreen extends BaseWorkerScreen<FarmerMenu> {

    public FarmerScreen(FarmerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        super.init();

        // Requests fresh corners and flags for this entity each time the screen is initialised.
        PacketDistributor.sendToServer(new FarmerRequestSyncC2S(this.menu.entityId));
    }

    @Override
    protected String getEntityTitle() {
        return Component.translatable("screen.intelligentvillagers.farmer.title").getString();
    }

    @Override
    protected int getEntityId() {
        return this.menu.entityId;
    }

    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        renderNeedsBars(g, uiX + 8, uiY + 18);
        renderHealthStatusCompact(g, uiX + 8, uiY + 54);

        g.drawString(font, Component.translatable("screen.intelligentvillagers.farmer.work_area"),
                uiX + 8, uiY + 68, 0xCCCCFF, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.farmer.corner_a"),
                uiX + 8, uiY + 80, 0xAAAAAA, true);
        // Corners are packed BlockPos longs: 0 counts as not set and is shown in red, and any
        // other value is unpacked and shown in green in short coordinate form.
        String cornerA = this.menu.a != 0 ? BlockPos.of(this.menu.a).toShortString() :
                Component.translatable("screen.intelligentvillagers.farmer.not_set").getString();
        g.drawString(font, cornerA, uiX + 60, uiY + 80,
                this.menu.a != 0 ? 0x00FF00 : 0xFF0000, true);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.farmer.corner_b"),
                uiX + 8, uiY + 92, 0xAAAAAA, true);
        String cornerB = this.menu.b != 0 ? BlockPos.of(this.menu.b).toShortString() :
                Component.translatable("screen.intelligentvillagers.farmer.not_set").getString();
        g.drawString(font, cornerB, uiX + 60, uiY + 92,
                this.menu.b != 0 ? 0x00FF00 : 0xFF0000, true);

        int waterCol = this.menu.water ? 0x00FF00 : 0xFF0000;
        String autoWaterStatus = this.menu.water ?
                Component.translatable("screen.intelligentvillagers.farmer.on").getString() :
                Component.translatable("screen.intelligentvillagers.farmer.off").getString();
        g.drawString(font,
                Component.translatable("screen.intelligentvillagers.farmer.auto_water").getString() + ": " + autoWaterStatus,
                uiX + 8, uiY + 106, waterCol, true);

        int btnY = uiY + 120;
        // drawColorBtn only paints; clicks on these rectangles are handled in mouseClicked, which
        // uses the same x offsets 8, 56 and 104 and the same width of 46.
        drawColorBtn(g, uiX + 8, btnY, 46, 18,
                Component.translatable("screen.intelligentvillagers.farmer.sync").getString(), 0xFF555555);

        int waterBtnCol = this.menu.water ? 0xFF00AA00 : 0xFFAA0000;
        drawColorBtn(g, uiX + 56, btnY, 46, 18,
                Component.translatable("screen.intelligentvillagers.farmer.water").getString(), waterBtnCol);

        drawColorBtn(g, uiX + 104, btnY, 46, 18,
                Component.translatable("screen.intelligentvillagers.farmer.field").getString(), 0xFF0066FF);

        // The second row, 22 px lower, holds one 68-wide button whose label and colour follow
        // menu.active: Stop in green while active, Start in red otherwise.
        btnY += 22;
        int startBtnCol = this.menu.active ? 0xFF00AA00 : 0xFFAA0000;
        String startStopText = this.menu.active ?
                Component.translatable("screen.intelligentvillagers.farmer.stop").getString() :
                Component.translatable("screen.intelligentvillagers.farmer.start").getString();
        drawColorBtn(g, uiX + 8, btnY, 68, 18, startStopText, startBtnCol);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Assumes the worker UI origin is leftPos + 178, topPos + 8; the rectangles below match
        // the drawn buttons only if renderWorkerUI is given that origin.
        int uiX = leftPos + 178, uiY = topPos + 8;
        int btnY = uiY + 120;

        // Coordinates are truncated to int before the inclusive bounds checks.
        int x = (int) mx;
        int y = (int) my;

        if (x >= uiX + 8 && x <= uiX + 54 && y >= btnY && y <= btnY + 18) {
            PacketDistributor.sendToServer(new FarmerRequestSyncC2S(this.menu.entityId));
            return true;
        }
        if (x >= uiX + 56 && x <= uiX + 102 && y >= btnY && y <= btnY + 18) {
            PacketDistributor.sendToServer(new FarmerToggleWaterC2S(this.menu.entityId));
            return true;
        }
        if (x >= uiX + 104 && x <= uiX + 150 && y >= btnY && y <= btnY + 18) {
            // Starts the field setup on the client instead of sending a packet.
            FieldSetupManager.startFieldSetup(this.menu.entityId);
            return true;
        }

        btnY += 22;
        if (x >= uiX + 8 && x <= uiX + 76 && y >= btnY && y <= btnY + 18) {
            PacketDistributor.sendToServer(new FarmerToggleActiveC2S(this.menu.entityId));
            return true;
        }

        // Clicks outside the four buttons fall through to the base screen.
        return super.mouseClicked(mx, my, button);
    }

    public static void handleSync(int id, long cornerA, long cornerB, boolean water, boolean active) {
        // Applies only when the open screen is a FarmerScreen for the same entity; otherwise the
        // values are dropped. renderWorkerUI reads these menu fields directly, so the next draw
        // shows them.
        if (Minecraft.getInstance().screen instanceof FarmerScreen sc && sc.menu.entityId == id) {
            sc.menu.a = cornerA;
            sc.menu.b = cornerB;
            sc.menu.water = water;
            sc.menu.active = active;
        }
    }
}
