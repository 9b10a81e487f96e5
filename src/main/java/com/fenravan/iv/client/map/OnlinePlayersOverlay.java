/*
 * Draws every other player in the client level as a face icon with a name badge above it, centred
 * on the player's block position converted to panel coordinates. It keeps no state between frames
 * and draws nothing when there is no local player or level.
 */
package com.fenravan.iv.client.map;

import com.fenravan.iv.client.minimap.PlayerSkinFaceCache;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders every player loaded in the client level as their head icon on the
 * map (excluding the local player), with a name label badge above it.
 */
public class OnlinePlayersOverlay implements MapOverlay {

    private static final int ICON_SIZE = 10;

    @Override
    public void render(GuiGraphics graphics, MapPanel panel, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        UUID selfId = mc.player.getUUID();
        PlayerSkinFaceCache skinCache = PlayerSkinFaceCache.getInstance();

        for (AbstractClientPlayer p : mc.level.players()) {
            // The UUID comparison removes the local player from the loop.
            if (p.getUUID().equals(selfId)) continue;

            int[] pos = panel.worldToScreen(p.blockPosition());
            if (pos == null || !panel.isInsideBounds(pos[0], pos[1])) continue;

            // Face textures come from the shared cache; a border colour of 0 is passed here, where
            // WarTargetOverlay passes its red border.
            ResourceLocation faceTex = skinCache.getPlayerFace(p);
            PlayerSkinFaceCache.renderPlayerFaceIcon(graphics, faceTex, pos[0], pos[1], ICON_SIZE, 0);

            String name = p.getGameProfile().getName();
            int nw = mc.font.width(name);
            int tx = pos[0] - nw / 2;
            // The badge text sits 10 pixels above the icon's top edge; e.g. a centre at y 100
            // gives text at y 85 and a background from 84 to 94.
            int ty = pos[1] - ICON_SIZE / 2 - 10;
            graphics.fill(tx - 2, ty - 1, tx + nw + 2, ty + 9, 0xAA000000);
            graphics.drawString(mc.font, name, tx, ty, 0xFFFFFFFF, true);
        }
    }
}
