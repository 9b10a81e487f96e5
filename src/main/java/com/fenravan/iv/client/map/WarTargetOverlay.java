/*
 * Draws every other player in the client level as a red-bordered face icon with a pink name badge.
 * A right-click on one of these icons opens WarContextMenuScreen for that player. Each render
 * rebuilds the marker list from the screen positions just drawn, and handleClick hit-tests against
 * that list. Clicks therefore use the positions from the most recent frame, and before the first
 * render no click can hit.
 */
package com.fenravan.iv.client.map;

import com.fenravan.iv.client.minimap.PlayerSkinFaceCache;
import com.fenravan.iv.client.screen.WarContextMenuScreen;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders every other player loaded in the client level with a red border so
 * hostile targets stand out. Right-clicking a player opens the war context menu.
 */
public class WarTargetOverlay implements MapOverlay {

    private static final int HIT_RADIUS = 6;
    private static final int ICON_SIZE = 10;
    private static final int BORDER_COLOR = 0xFFFF4444;

    private static final int COLOR_NAME_BG = 0xAA000000;
    private static final int COLOR_NAME_TEXT = 0xFFFF9999;

    /**
     * Snapshot of one drawn icon: the player's id and name plus the screen centre used for click
     * hit tests.
     */
    private record Marker(UUID playerId, String name, int screenX, int screenY) {}

    private final List<Marker> markers = new ArrayList<>();

    @Override
    public void render(GuiGraphics graphics, MapPanel panel, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Cleared at the start of each drawn frame so players who left the view or the level no
        // longer receive clicks; the early return above leaves the previous list in place.
        markers.clear();
        UUID selfId = mc.player.getUUID();
        PlayerSkinFaceCache skinCache = PlayerSkinFaceCache.getInstance();

        for (AbstractClientPlayer p : mc.level.players()) {
            UUID id = p.getUUID();
            if (id.equals(selfId)) continue;

            int[] pos = panel.worldToScreen(p.blockPosition());
            if (pos == null || !panel.isInsideBounds(pos[0], pos[1])) continue;

            ResourceLocation faceTex = skinCache.getPlayerFace(p);
            PlayerSkinFaceCache.renderPlayerFaceIcon(graphics, faceTex, pos[0], pos[1], ICON_SIZE, BORDER_COLOR);

            String name = p.getGameProfile().getName();
            int nw = mc.font.width(name);
            int tx = pos[0] - nw / 2;
            // The badge sits 2 pixels higher than in OnlinePlayersOverlay, 12 pixels above the
            // icon's top edge.
            int ty = pos[1] - ICON_SIZE / 2 - 12;
            graphics.fill(tx - 2, ty - 1, tx + nw + 2, ty + 9, COLOR_NAME_BG);
            graphics.drawString(mc.font, name, tx, ty, COLOR_NAME_TEXT, true);

            // Only players actually drawn are recorded, so players that are off the panel or have
            // no screen position cannot be clicked.
            markers.add(new Marker(id, name, pos[0], pos[1]));
        }
    }

    @Override
    public boolean handleClick(MapPanel panel, double mouseX, double mouseY, int button) {
        // Only right-clicks open the context menu
        if (button != 1) return false;
        // Clicks outside the panel are rejected even if they fall near a recorded position.
        if (!panel.isMouseOver(mouseX, mouseY)) return false;

        Marker hit = null;
        for (Marker m : markers) {
            double dx = mouseX - m.screenX;
            double dy = mouseY - m.screenY;
            // Circular test on squared distance that includes the edge: with HIT_RADIUS 6 the
            // limit is 36, so an offset of (4, 4) gives 32 and hits while (5, 4) gives 41 and
            // misses; the first match in list order wins.
            if (dx * dx + dy * dy <= HIT_RADIUS * HIT_RADIUS) {
                hit = m;
                break;
            }
        }
        if (hit == null) return false;

        AllianceManager am = DiplomacyManager.getAllianceManager();
        // If no alliance manager is available the menu still opens, with a null alliance.
        AllianceManager.Alliance alliance = am != null ? am.getAlliance(hit.playerId) : null;

        Minecraft mc = Minecraft.getInstance();
        // The current screen and the click position truncated to ints are passed along with the
        // player's id and name; returning true marks the click as consumed.
        mc.setScreen(new WarContextMenuScreen(mc.screen,
                (int) mouseX, (int) mouseY,
                hit.playerId, hit.name, alliance));
        return true;
    }
}
