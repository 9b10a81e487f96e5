/*
 * Draws the worker panel for a water purifier entity, which it finds each time by looking up the
 * menu's entity id in the client level. The panel shows status, work phase, bucket state,
 * unpurified water, two position-setting buttons with their bound keys, a start/pause toggle and
 * the needs bars. onClick recomputes the button rows from the same vertical offsets that
 * renderWorkerUI uses, so the two methods must change together. The well and basin buttons hand
 * the entity id to WaterPurifierInputHandler and close the screen, while the toggle only sends a
 * packet to the server.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.input.ModKeyMappings;
import com.fenravan.iv.client.input.WaterPurifierInputHandler;
import com.fenravan.iv.net.c2s.waterpurifier.WaterPurifierToggleActiveC2S;
import com.fenravan.iv.world.entity.WaterPurifierEntity;
import com.fenravan.iv.world.inventory.WaterPurifierMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class WaterPurifierScreen extends BaseWorkerScreen<WaterPurifierMenu> {

    public WaterPurifierScreen(WaterPurifierMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Registers the menu's entity id with the input handler as soon as the screen is built,
        // before any frame is rendered or any click is handled.
        WaterPurifierInputHandler.setSelectedWaterPurifier(menu.entityId);
    }

    @Override
    protected String getEntityTitle() {
        return Component.translatable("screen.intelligentvillagers.water_purifier.title").getString();
    }

    @Override
    protected int getEntityId() {
        return menu.entityId;
    }

    @Override
    protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY) {
        WaterPurifierEntity entity = getWaterPurifierEntity();
        // With no entity, only the error line is drawn and no buttons appear; onClick makes the
        // same check and ignores clicks.
        if (entity == null) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.water_purifier.entity_not_found"), uiX + 8, uiY + 20, 0xFF0000, false);
            return;
        }

        // Rows start 20 px below the panel top and each text row moves y down by 12 px.
        int y = uiY + 20;

        // Status
        g.drawString(font, Component.translatable("screen.intelligentvillagers.water_purifier.status"), uiX + 8, y, 0xCCCCFF, false);
        Component status = entity.isActive()
            ? Component.translatable("screen.intelligentvillagers.water_purifier.active")
            : Component.translatable("screen.intelligentvillagers.water_purifier.inactive");
        // Colour follows the same isActive() check as the label: green when active, red when not.
        int statusColor = entity.isActive() ? 0x00FF00 : 0xFF0000;
        g.drawString(font, status, uiX + 60, y, statusColor, false);
        y += 12;

        // Work Phase
        g.drawString(font, Component.translatable("screen.intelligentvillagers.water_purifier.phase"), uiX + 8, y, 0xCCCCFF, false);
        g.drawString(font, Component.translatable(entity.getWorkPhaseTranslationKey()), uiX + 60, y, 0xFFFFFF, false);
        y += 12;

        // Bucket Status
        g.drawString(font, Component.translatable("screen.intelligentvillagers.water_purifier.bucket"), uiX + 8, y, 0xCCCCFF, false);
        g.drawString(font, Component.translatable(entity.getBucketStatusTranslationKey()), uiX + 60, y, entity.hasBucket() ? 0x00FF00 : 0xFF0000, false);
        y += 12;

        // Unpurified Water
        g.drawString(font, Component.translatable("screen.intelligentvillagers.water_purifier.water", entity.getUnpurifiedWaterBuckets()), uiX + 8, y, 0xFFFFFF, false);
        // The extra 4 px over a normal row gap puts the first button at uiY + 72, which is the
        // value onClick computes for setWellY.
        y += 16;

        // ── Set Well button ───────────────────────────────────────────────────
        int btnW = 70, btnH = 16;
        // A position counts as set when getCrankPos() is non-null, and the button turns green
        // instead of grey.
        boolean hasCrank = entity.getCrankPos() != null;
        int crankColor = hasCrank ? 0xFF00AA00 : 0xFF555555;
        drawColorBtn(g, uiX + 8, y, btnW, btnH,
            Component.translatable("screen.intelligentvillagers.water_purifier.set_well").getString(),
            crankColor);
        // Shows the key currently bound to the mapping, so the bracketed hint follows any
        // rebinding.
        String crankKey = "[" + ModKeyMappings.SET_WELL_CRANK.getKey().getDisplayName().getString() + "]";
        g.drawString(font, crankKey, uiX + 82, y + 4, hasCrank ? 0x00FF00 : 0xCCCCFF, false);
        // This 20 px step must equal the setBasinY offset in onClick.
        y += 20;

        // ── Set Basin button ──────────────────────────────────────────────────
        boolean hasBasin = entity.getBasinPos() != null;
        int basinColor = hasBasin ? 0xFF00AA00 : 0xFF555555;
        drawColorBtn(g, uiX + 8, y, btnW, btnH,
            Component.translatable("screen.intelligentvillagers.water_purifier.set_basin").getString(),
            basinColor);
        String basinKey = "[" + ModKeyMappings.SET_BASIN.getKey().getDisplayName().getString() + "]";
        g.drawString(font, basinKey, uiX + 82, y + 4, hasBasin ? 0x00FF00 : 0xCCCCFF, false);
        // This 24 px step must equal the startPauseY offset in onClick.
        y += 24;

        // ── Start / Stop button ───────────────────────────────────────────────
        String btnText = entity.isActive()
            ? Component.translatable("screen.intelligentvillagers.water_purifier.pause").getString()
            : Component.translatable("screen.intelligentvillagers.water_purifier.start").getString();
        // Red while running, because the button then pauses; green while stopped, because it then
        // starts.
        int btnColor = entity.isActive() ? 0xFFAA0000 : 0xFF00AA00;
        drawColorBtn(g, uiX + 8, y, btnW, btnH, btnText, btnColor);
        y += 24;

        // Needs bars
        renderNeedsBars(g, uiX + 8, y);
    }

    @Override
    protected boolean onClick(double mouseX, double mouseY, int button) {
        WaterPurifierEntity entity = getWaterPurifierEntity();
        // Returning false here skips the base class click handling as well.
        if (entity == null) return false;

        int uiX = getUiX();
        int uiY = getUiY();
        // Button size must match the btnW and btnH used in renderWorkerUI, or clicks miss the
        // drawn buttons.
        int btnW = 70, btnH = 16;

        // Calculate button Y positions matching renderWorkerUI layout
        int setWellY  = uiY + 20
            + 12   // Status row
            + 12   // Work Phase row
            + 12   // Bucket row
            + 16;  // Unpurified Water + spacing
        // Basin row sits 20 px below the well row (uiY + 92 with the offsets above).
        int setBasinY = setWellY + 20;
        // Start/pause row sits 24 px further down (uiY + 116).
        int startPauseY = setBasinY + 24;

        // Set Well button
        if (inButton((int) mouseX, (int) mouseY, uiX + 8, setWellY, btnW, btnH)) {
            // Starts in-world selection for this entity and closes the screen so the world is
            // visible again.
            WaterPurifierInputHandler.startCrankSelection(menu.entityId);
            onClose();
            return true;
        }

        // Set Basin button
        if (inButton((int) mouseX, (int) mouseY, uiX + 8, setBasinY, btnW, btnH)) {
            WaterPurifierInputHandler.startBasinSelection(menu.entityId);
            onClose();
            return true;
        }

        // Start / Stop button
        if (inButton((int) mouseX, (int) mouseY, uiX + 8, startPauseY, btnW, btnH)) {
            // No local state is changed; the label follows entity.isActive() on the next render,
            // so it flips only once the client entity's state changes.
            PacketDistributor.sendToServer(new WaterPurifierToggleActiveC2S(menu.entityId), new CustomPacketPayload[0]);
            return true;
        }

        // Clicks outside the three buttons fall through to the base screen.
        return super.onClick(mouseX, mouseY, button);
    }

    private WaterPurifierEntity getWaterPurifierEntity() {
        // Returns null for a negative id, a missing client level, an unknown id or an entity of
        // another type, and every caller treats null as "not found".
        if (menu.entityId < 0) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        Entity entity = mc.level.getEntity(menu.entityId);
        if (entity instanceof WaterPurifierEntity wp) return wp;
        return null;
    }
}
