/*
 * Draws the rancher worker panel and turns clicks on its six buttons into client-to-server packets
 * that carry the menu's entity id. renderWorkerUI lays out three rows of two 68x16 buttons
 * starting at uiY + 72 and 20 pixels apart, and mouseClicked repeats the same offsets to hit-test
 * them, so a layout change must be made in both methods. The Work state comes from the menu's
 * isActive flag. Breeding and trough states are read from the client-side RancherEntity found by
 * id, and show as off whenever that entity cannot be found.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.input.FieldSetupManager;
import com.fenravan.iv.net.c2s.rancher.RancherScanC2S;
import com.fenravan.iv.net.c2s.rancher.RancherToggleBreedC2S;
import com.fenravan.iv.net.c2s.rancher.RancherToggleC2S;
import com.fenravan.iv.net.c2s.rancher.RancherToggleFoodTroughC2S;
import com.fenravan.iv.net.c2s.rancher.RancherToggleWaterTroughC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.entity.RancherEntity;
import com.fenravan.iv.world.inventory.RancherMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * RancherScreen — UI for RancherEntity.
 * Shows manages-count, status, world field setup, trough toggles.
 */
public class RancherScreen extends BaseWorkerScreen<RancherMenu> {

    public RancherScreen(RancherMenu menu, Inventory inv, Component title) {
        // The title argument is ignored; the rancher title key is always passed to the base screen
        // instead.
        super(menu, inv, Component.translatable("screen.intelligentvillagers.rancher.title"));
    }

    @Override
    protected String getEntityTitle() {
        return UITranslationHelper.getScreenText("screen.intelligentvillagers.rancher.title");
    }

    @Override
    protected int getEntityId() { return menu.entityId; }

    /**
     * Looks up the menu's entity id in the client level. A negative id, a missing level, an
     * unloaded entity or an entity of another type all yield null, which the render code treats as
     * every toggle being off.
     */
    private RancherEntity getRancherEntity() {
        int entityId = getEntityId();
        if (entityId < 0) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        Entity entity = mc.level.getEntity(entityId);
        if (entity instanceof RancherEntity rancher) return rancher;
        return null;
    }

    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        renderNeedsBars(g, uiX + 8, uiY + 18);

        RancherEntity rancher = getRancherEntity();
        // Status text is green when the menu reports active and red when paused, drawn at x + 50
        // beside the caption at x + 8.
        int statusCol = menu.isActive ? 0x00FF00 : 0xFF0000;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.rancher.status_label").getString(), uiX + 8, uiY + 58, 0xCCCCFF, false);
        String statusLabel = menu.isActive
            ? Component.translatable("screen.intelligentvillagers.rancher.active").getString()
            : Component.translatable("screen.intelligentvillagers.rancher.paused").getString();
        g.drawString(font, statusLabel, uiX + 50, uiY + 58, statusCol, false);

        // Buttons
        int btnY = uiY + 72;
        // The Work button is green with the stop label while active and red with the start label
        // while paused, so it always offers the opposite action.
        int workBtnCol = menu.isActive ? 0xFF00AA00 : 0xFFAA0000;
        String workLabel = menu.isActive
            ? Component.translatable("screen.intelligentvillagers.rancher.stop").getString()
            : Component.translatable("screen.intelligentvillagers.rancher.start").getString();
        drawColorBtn(g, uiX + 8,  btnY, 68, 16, workLabel, workBtnCol);
        drawColorBtn(g, uiX + 80, btnY, 68, 16, Component.translatable("screen.intelligentvillagers.rancher.field").getString(), 0xFF0066FF);
        btnY += 20;

        // Breeding + scan
        boolean breedOn = rancher != null && rancher.isBreedingEnabled();
        // Breeding is shown as off both when disabled and when no rancher entity was found.
        int breedCol = breedOn ? 0xFF00AA00 : 0xFFAA0000;
        String onStr = Component.translatable("screen.intelligentvillagers.rancher.on").getString();
        String offStr = Component.translatable("screen.intelligentvillagers.rancher.off").getString();
        // The on/off word is passed as an argument to the translated breed label, so the
        // translation decides where it appears.
        drawColorBtn(g, uiX + 8,  btnY, 68, 16, Component.translatable("screen.intelligentvillagers.rancher.breed", breedOn ? onStr : offStr).getString(), breedCol);
        drawColorBtn(g, uiX + 80, btnY, 68, 16, Component.translatable("screen.intelligentvillagers.rancher.scan").getString(), 0xFF555555);
        btnY += 20;

        // Trough toggles
        boolean waterOn = rancher != null && rancher.isWaterTroughEnabled();
        // Water turns blue and food orange when on; both are grey when off or when no entity is
        // found, unlike breeding, which uses red for off.
        int waterCol = waterOn ? 0xFF3399FF : 0xFF555555;
        drawColorBtn(g, uiX + 8,  btnY, 68, 16, Component.translatable("screen.intelligentvillagers.rancher.water", waterOn ? onStr : offStr).getString(), waterCol);
        boolean foodOn = rancher != null && rancher.isFoodTroughEnabled();
        int foodCol = foodOn ? 0xFFCC6600 : 0xFF555555;
        drawColorBtn(g, uiX + 80, btnY, 68, 16, Component.translatable("screen.intelligentvillagers.rancher.food_toggle", foodOn ? onStr : offStr).getString(), foodCol);

        // The hint sits at uiY + 138, just below the third button row, which ends at uiY + 128.
        g.drawString(font, Component.translatable("screen.intelligentvillagers.rancher.manages_hint").getString(), uiX + 8, uiY + 138, 0x888888, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The click origin is leftPos + 178, topPos + 8. The hit boxes match the drawn buttons
        // only if renderWorkerUI receives this same origin. Each box spans uiX + 8..76 or uiX +
        // 80..148 across and btnY..btnY + 16 down, with both ends inclusive.
        int uiX  = leftPos + 8 + 170;
        int uiY  = topPos + 8;
        int btnY = uiY + 72;
        int x = (int)mx, y = (int)my;

        // Row 1: Work + Field
        if (x >= uiX + 8  && x <= uiX + 76  && y >= btnY && y <= btnY + 16) {
            // Only the Work toggle flips local state before sending, so its label and colour
            // change on the next frame. The other toggles show whatever state renderWorkerUI reads
            // from the entity.
            menu.isActive = !menu.isActive;
            PacketDistributor.sendToServer(new RancherToggleC2S(menu.entityId));
            return true;
        }
        if (x >= uiX + 80 && x <= uiX + 148 && y >= btnY && y <= btnY + 16) {
            // Field setup starts on the client through FieldSetupManager; no packet is sent from
            // here.
            FieldSetupManager.startFieldSetup(menu.entityId);
            return true;
        }
        btnY += 20;

        // Row 2: Breeding toggle + Scan
        if (x >= uiX + 8  && x <= uiX + 76  && y >= btnY && y <= btnY + 16) {
            PacketDistributor.sendToServer(new RancherToggleBreedC2S(menu.entityId));
            return true;
        }
        if (x >= uiX + 80 && x <= uiX + 148 && y >= btnY && y <= btnY + 16) {
            PacketDistributor.sendToServer(new RancherScanC2S(menu.entityId));
            return true;
        }
        btnY += 20;

        // Row 3: Water + Food trough toggles
        if (x >= uiX + 8  && x <= uiX + 76  && y >= btnY && y <= btnY + 16) {
            PacketDistributor.sendToServer(new RancherToggleWaterTroughC2S(menu.entityId));
            return true;
        }
        if (x >= uiX + 80 && x <= uiX + 148 && y >= btnY && y <= btnY + 16) {
            PacketDistributor.sendToServer(new RancherToggleFoodTroughC2S(menu.entityId));
            return true;
        }

        // Clicks outside all six boxes fall through to the base screen's handling.
        return super.mouseClicked(mx, my, button);
    }
}
