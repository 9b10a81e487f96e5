/*
 * Draws a small fixed crosshair in the screen centre after each GUI render, but only while the
 * local player is riding a WeaponOperatorEntity. When WeaponAAAClientState reports active, the
 * reticle turns red and an "AAA" label appears above it; otherwise it is light grey.
 */
package com.fenravan.iv.client.hud;

import com.fenravan.iv.client.vehicle.WeaponAAAClientState;
import com.fenravan.iv.world.entity.WeaponOperatorEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class WeaponReticleOverlay {
    private WeaponReticleOverlay() {}

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player or level loaded, nothing can be mounted, so the handler exits before
        // touching the GUI.
        if (mc.player == null || mc.level == null) return;
        if (!(mc.player.getVehicle() instanceof WeaponOperatorEntity)) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        int cx = w / 2;
        int cy = h / 2;

        // The state is read once per frame, so the colour and the label always agree within a
        // single draw.
        boolean aaa = WeaponAAAClientState.isActive();
        int color = aaa ? 0xFFFF3030 : 0xFFD0D0D0;

        // Center crosshair.
        g.fill(cx - 8, cy, cx - 2, cy + 1, color);
        g.fill(cx + 2, cy, cx + 8, cy + 1, color);
        g.fill(cx, cy - 8, cx + 1, cy - 2, color);
        g.fill(cx, cy + 2, cx + 1, cy + 8, color);

        // Outer ticks.
        g.fill(cx - 1, cy - 12, cx + 1, cy - 11, color);
        g.fill(cx - 1, cy + 11, cx + 1, cy + 12, color);
        g.fill(cx - 12, cy - 1, cx - 11, cy + 1, color);
        g.fill(cx + 11, cy - 1, cx + 12, cy + 1, color);

        if (aaa) {
            String label = "AAA";
            int lw = mc.font.width(label);
            // The label is centred on cx using its measured width and placed 24 pixels above the
            // centre, clear of the outer ticks.
            g.drawString(mc.font, label, cx - lw / 2, cy - 24, 0xFFFF5050, true);
        }
    }
}
