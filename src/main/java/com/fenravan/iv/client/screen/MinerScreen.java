/*
 * Shows the miner worker's settings and status, and turns button clicks into server packets or
 * client-side selection modes. Opening the screen asks the server for a sync; the reply reaches
 * handleSync, which writes the values into the menu fields that renderWorkerUI reads every frame.
 * The buttons are painted in renderWorkerUI and hit-tested again in mouseClicked with the same
 * offsets, so the two layouts must be changed together. This class writes menu fields only in
 * handleSync; clicks do not touch them.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.input.MinerDrillSetupManager;
import com.fenravan.iv.client.input.MinerStartPositionManager;
import com.fenravan.iv.net.c2s.miner.MinerCycleLadderFaceC2S;
import com.fenravan.iv.net.c2s.miner.MinerDepthAdjustC2S;
import com.fenravan.iv.net.c2s.miner.MinerRequestSyncC2S;
import com.fenravan.iv.net.c2s.miner.MinerSetDirectionLookC2S;
import com.fenravan.iv.net.c2s.miner.MinerToggleC2S;
import com.fenravan.iv.world.inventory.MinerMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class MinerScreen extends BaseWorkerScreen<MinerMenu> {

    public MinerScreen(MinerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        super.init();
        // Asks for fresh values for this entity each time the screen is initialised, which in
        // Minecraft also happens after a window resize.
        PacketDistributor.sendToServer(new MinerRequestSyncC2S(menu.entityId));
    }

    @Override
    protected String getEntityTitle() {
        return Component.translatable("screen.intelligentvillagers.miner.title").getString();
    }

    @Override
    protected int getEntityId() {
        return menu.entityId;
    }

    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        renderNeedsBars(g, uiX + 8, uiY + 18);

        // A packed start of 0 is read as unset and drawn in red. The packed form of block 0,0,0 is
        // also 0, so that position also shows as not set.
        String startPos = menu.start != 0 ? BlockPos.of(menu.start).toShortString() : Component.translatable("screen.intelligentvillagers.miner.not_set").getString();
        int startCol = menu.start != 0 ? 0x00FF00 : 0xFF0000;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.miner.start", startPos), uiX + 8, uiY + 54, startCol, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.miner.depth", menu.depth), uiX + 8, uiY + 64, 0xCCCCFF, false);
        // dir holds a horizontal direction index, which Direction.from2DDataValue turns into a
        // direction name.
        g.drawString(font, Component.translatable("screen.intelligentvillagers.miner.dir", Direction.from2DDataValue(menu.dir).toString()), uiX + 80, uiY + 64, 0xCCCCFF, false);

        // Phases 0 to 3 each have their own label; any other value, negative or above 3, is shown
        // as idle.
        String phaseText = switch(menu.phase) {
            case 0 -> Component.translatable("screen.intelligentvillagers.miner.phase.gathering").getString();
            case 1 -> Component.translatable("screen.intelligentvillagers.miner.phase.shaft").getString();
            case 2 -> Component.translatable("screen.intelligentvillagers.miner.phase.tunnel").getString();
            case 3 -> Component.translatable("screen.intelligentvillagers.miner.phase.resupply").getString();
            default -> Component.translatable("screen.intelligentvillagers.miner.phase.idle").getString();
        };
        // Colour by phase: negative values are grey, 0 and 3 are orange, and every other value is
        // green, so a phase above 3 reads as idle but shows in green.
        int phaseCol = menu.phase < 0 ? 0xFF888888 : (menu.phase == 0 || menu.phase == 3) ? 0xFFFFAA00 : 0x00FF00;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.miner.status", phaseText), uiX + 8, uiY + 75, phaseCol, false);

        // Button rows start at 88 and step by 17, 18 and 18, giving rows at 88, 105, 123 and 141
        // below uiY; mouseClicked repeats the same steps.
        int btnY = uiY + 88;
        drawColorBtn(g, uiX+8,   btnY, 32, 14, Component.translatable("screen.intelligentvillagers.miner.btn.minus_ten").getString(),  0xFF555555);
        drawColorBtn(g, uiX+42,  btnY, 28, 14, Component.translatable("screen.intelligentvillagers.miner.btn.minus_one").getString(),  0xFF555555);
        drawColorBtn(g, uiX+72,  btnY, 28, 14, Component.translatable("screen.intelligentvillagers.miner.btn.plus_one").getString(), 0xFF555555);
        drawColorBtn(g, uiX+102, btnY, 32, 14, Component.translatable("screen.intelligentvillagers.miner.btn.plus_ten").getString(), 0xFF555555);
        btnY += 17;

        drawColorBtn(g, uiX+8,  btnY, 68, 16, Component.translatable("screen.intelligentvillagers.miner.btn.set_start").getString(), 0xFF555555);
        // Any phase of 0 or more counts as running, so the toggle shows pause in green; a negative
        // phase shows start in red.
        boolean isActive = menu.phase >= 0;
        int startBtnCol = isActive ? 0xFF00AA00 : 0xFFAA0000;
        drawColorBtn(g, uiX+78, btnY, 68, 16, isActive ? Component.translatable("screen.intelligentvillagers.miner.btn.pause").getString() : Component.translatable("screen.intelligentvillagers.miner.btn.start").getString(), startBtnCol);
        btnY += 18;

        drawColorBtn(g, uiX+8,  btnY, 68, 16, Component.translatable("screen.intelligentvillagers.miner.btn.set_dir").getString(), 0xFF555555);
        drawColorBtn(g, uiX+78, btnY, 68, 16, Component.translatable("screen.intelligentvillagers.miner.btn.ladder").getString(), 0xFF555555);
        btnY += 18;

        // Drill vehicle + area buttons
        drawColorBtn(g, uiX+8,  btnY, 72, 16, Component.translatable("screen.intelligentvillagers.miner.btn.assign_drill").getString(), 0xFF8A6500);
        drawColorBtn(g, uiX+82, btnY, 72, 16, Component.translatable("screen.intelligentvillagers.miner.btn.drill_area").getString(), 0xFF5B4A8A);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Click areas are measured from leftPos + 178 and topPos + 8, and each rectangle below
        // copies one drawn in renderWorkerUI.
        int uiX = leftPos + 178, uiY = topPos + 8;
        int btnY = uiY + 88;
        // Mouse coordinates are truncated to whole pixels before the rectangle tests.
        int x = (int) mx, y = (int) my;

        // The depth buttons only send a signed step of 10 or 1; menu.depth is not changed here.
        if (inButton(x, y, uiX + 8,   btnY, 32, 14)) { PacketDistributor.sendToServer(new MinerDepthAdjustC2S(menu.entityId, -10));  return true; }
        if (inButton(x, y, uiX + 42,  btnY, 28, 14)) { PacketDistributor.sendToServer(new MinerDepthAdjustC2S(menu.entityId, -1));   return true; }
        if (inButton(x, y, uiX + 72,  btnY, 28, 14)) { PacketDistributor.sendToServer(new MinerDepthAdjustC2S(menu.entityId, 1));    return true; }
        if (inButton(x, y, uiX + 102, btnY, 32, 14)) { PacketDistributor.sendToServer(new MinerDepthAdjustC2S(menu.entityId, 10));   return true; }
        btnY += 17;

        // Position selection starts before the screen closes, and the click is consumed.
        if (inButton(x, y, uiX + 8,  btnY, 68, 16)) { MinerStartPositionManager.startPositionSelection(menu.entityId); this.onClose(); return true; }
        if (inButton(x, y, uiX + 78, btnY, 68, 16)) { PacketDistributor.sendToServer(new MinerToggleC2S(menu.entityId));           return true; }
        btnY += 18;

        if (inButton(x, y, uiX + 8,  btnY, 68, 16)) { PacketDistributor.sendToServer(new MinerSetDirectionLookC2S(menu.entityId)); return true; }
        if (inButton(x, y, uiX + 78, btnY, 68, 16)) { PacketDistributor.sendToServer(new MinerCycleLadderFaceC2S(menu.entityId));  return true; }
        btnY += 18;

        // Drill assignment / area selection
        if (inButton(x, y, uiX + 8,  btnY, 72, 16)) {
            // For the drill buttons the screen closes first and the setup manager starts its mode
            // afterwards, the reverse of the order used by the start-position button.
            this.onClose();
            MinerDrillSetupManager.startVehicleAssignment(menu.entityId);
            return true;
        }
        if (inButton(x, y, uiX + 82, btnY, 72, 16)) {
            this.onClose();
            MinerDrillSetupManager.startAreaSelection(menu.entityId);
            return true;
        }

        // Clicks outside every button fall through to the base screen.
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Applies a sync only when the open screen is a MinerScreen for entity eid; otherwise the
     * values are dropped and nothing is stored for later.
     */
    public static void handleSync(int eid, long start, int depth, int phase, int dir2d, int ladderFace, int palletSizeX, int palletSizeZ) {
        if (Minecraft.getInstance().screen instanceof MinerScreen sc && sc.menu.entityId == eid) {
            sc.menu.start      = start;
            sc.menu.depth      = depth;
            sc.menu.phase      = phase;
            sc.menu.dir        = dir2d;
            sc.menu.ladderFace = ladderFace;
            sc.menu.palletSizeX = palletSizeX;
            sc.menu.palletSizeZ = palletSizeZ;
        }
    }
}
