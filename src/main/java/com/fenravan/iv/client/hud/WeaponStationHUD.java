/*
 * Draws a mounted-weapon HUD that depends on what the local player is riding. A
 * WeaponOperatorEntity gets a scope view: a darkened border outside an octagonal viewport, a green
 * octagon outline, a ranged crosshair, and an ammo and HP panel read from the WeaponStation block
 * entity at the operator's weapon position. A VehicleEntity gets a bracket reticle, a colour-coded
 * health readout and bar, its horizontal speed, and a key hint. render is the entry point;
 * shouldRender decides whether either HUD applies.
 */
package com.fenravan.iv.client.hud;

import com.fenravan.iv.world.entity.WeaponOperatorEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.level.block.entity.military.WeaponStation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public class WeaponStationHUD {

    private static final int OCTAGON_VERTS = 8;

    /**
     * Unit-circle vertex directions, computed once at class load. The π/8 offset puts the vertices
     * at 22.5°, 67.5° and so on, so the octagon has flat edges at the top, bottom, left and right.
     */
    private static final double[] OCT_COS = new double[OCTAGON_VERTS];
    private static final double[] OCT_SIN = new double[OCTAGON_VERTS];
    static {
        for (int i = 0; i < OCTAGON_VERTS; i++) {
            double angle = (double) i / OCTAGON_VERTS * Math.PI * 2 + Math.PI / OCTAGON_VERTS;
            OCT_COS[i] = Math.cos(angle);
            OCT_SIN[i] = Math.sin(angle);
        }
    }

    /**
     * True only when the player's vehicle is one of the two supported types.
     */
    public static boolean shouldRender(Minecraft mc) {
        if (mc.player == null || mc.level == null) return false;
        Entity vehicle = mc.player.getVehicle();
        if (vehicle instanceof WeaponOperatorEntity) return true;
        if (vehicle instanceof VehicleEntity) return true;
        return false;
    }

    public static void render(GuiGraphics graphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (!shouldRender(mc)) return;

        Entity vehicle = mc.player.getVehicle();
        if (vehicle instanceof WeaponOperatorEntity op) {
            renderStationaryHUD(graphics, mc, op);
        } else if (vehicle instanceof VehicleEntity veh) {
            renderVehicleHUD(graphics, mc, veh);
        }
    }

    // -------------------------------------------------------------------------
    // Stationary weapon — full scope HUD
    // -------------------------------------------------------------------------

    private static void renderStationaryHUD(GuiGraphics graphics, Minecraft mc, WeaponOperatorEntity op) {
        BlockPos weaponPos = op.getWeaponPos();
        // With no weapon position, or with the origin position, there is nothing to aim, so the
        // whole scope HUD is skipped.
        if (weaponPos == null || weaponPos.equals(BlockPos.ZERO)) return;

        WeaponStation station = null;
        if (mc.level != null) {
            BlockEntity be = mc.level.getBlockEntity(weaponPos);
            // station stays null when no WeaponStation is loaded at that position; drawInfoPanel
            // then draws nothing, but the scope is still shown.
            if (be instanceof WeaponStation ws) station = ws;
        }

        int w  = graphics.guiWidth();
        int h  = graphics.guiHeight();
        int cx = w / 2;
        int cy = h / 2;

        // Viewport radius — octagon that roughly fills the screen with a margin.
        int viewportRadius = Math.min(w, h) / 3;

        // Dark vignette: fill edges outside viewport with semi-transparent black.
        // We do this by drawing per-scanline left/right strips.
        int darkAlpha = 0xC0;
        // The screen is darkened in 2-pixel rows. On a 480x270 GUI the radius is 90, so rows more
        // than 90 pixels above or below cy are filled across their full width.
        for (int y = 0; y < h; y += 2) {
            double dyNorm = (double)(y - cy) / viewportRadius;
            if (Math.abs(dyNorm) > 1.0) {
                graphics.fill(0, y, w, y + 2, darkAlpha << 24);
                continue;
            }
            // Compute half-width of octagon at this scanline
            double halfWidth = viewportRadius * octagonHalfWidthAtY(dyNorm);
            // Both edges are truncated to whole pixels; the strips then darken everything left of
            // left and right of right.
            int left  = (int)(cx - halfWidth);
            int right = (int)(cx + halfWidth);
            // A strip is drawn only when its edge lies inside the screen, so no zero-width or
            // negative-width fills are issued.
            if (left > 0)  graphics.fill(0, y, left, y + 2, darkAlpha << 24);
            if (right < w) graphics.fill(right, y, w, y + 2, darkAlpha << 24);
        }

        // Octagon border ring — rotated 22.5°
        drawOctagonalBorder(graphics, cx, cy, viewportRadius, 0xFF2A8C2A);

        // Crosshair
        drawCrosshair(graphics, cx, cy, 0xFFFFD700, 0xFFFF4400);

        // Info panel
        drawInfoPanel(graphics, mc, station, w, h, cx);

        // Top status
        drawStatusLabel(graphics, mc, cx, w, "§a▲ STATION MANNED");
    }

    // -------------------------------------------------------------------------
    // Vehicle-mounted weapon HUD
    // -------------------------------------------------------------------------

    private static void renderVehicleHUD(GuiGraphics graphics, Minecraft mc, VehicleEntity veh) {
        int w  = graphics.guiWidth();
        int h  = graphics.guiHeight();
        int cx = w / 2;
        int cy = h / 2;

        // Simple vehicle HUD
        drawVehicleCrosshair(graphics, cx, cy);

        float hp = veh.getVehicleHealth();
        float maxHp = veh.getMaxHealth();
        // The colour follows the health fraction: 25% or less is red, 50% or less is amber, and
        // anything above is green. For example, 40 of 100 HP is amber.
        int hpColor = hp <= maxHp * 0.25f ? 0xFFFF4444 : hp <= maxHp * 0.5f ? 0xFFFFAA00 : 0xFF44AA44;
        String hpText = String.format("HP: %.0f / %.0f", hp, maxHp);
        graphics.drawString(mc.font, hpText, 8, 8, hpColor, false);

        // HP bar
        int hpBarW = 80;
        graphics.fill(8, 19, 8 + hpBarW, 22, 0x80000000);
        int hpFill = (int)(hpBarW * Math.max(0, hp / maxHp));
        graphics.fill(8, 19, 8 + hpFill, 22, hpColor);
        graphics.renderOutline(8, 19, hpBarW, 3, 0xFF333333);

        // Speed
        double speed = Math.sqrt(veh.getDeltaMovement().horizontalDistanceSqr()) * 20;
        // getDeltaMovement is a per-tick displacement, so its horizontal length times 20 ticks per
        // second gives blocks per second.
        String speedText = String.format("%.0f m/s", speed);
        graphics.drawString(mc.font, speedText, cx - mc.font.width(speedText) / 2, 8, 0xFFAAAAAA, false);

        // Key hint
        String hint = "§8LMB: Fire  |  WASD: Drive  |  X: Exit";
        graphics.drawString(mc.font, hint, cx - mc.font.width(hint) / 2, h - 16, 0xFF666666, false);
    }

    // -------------------------------------------------------------------------
    // Sub-components
    // -------------------------------------------------------------------------

    private static void drawCrosshair(GuiGraphics g, int cx, int cy, int armColor, int centerColor) {
        // Each arm is 2 pixels thick, 14 pixels long, and starts 5 pixels from the centre.
        int gap = 5;
        int len = 14;
        // Four arms
        g.fill(cx - gap - len, cy - 1, cx - gap,       cy + 1, armColor);
        g.fill(cx + gap,       cy - 1, cx + gap + len, cy + 1, armColor);
        g.fill(cx - 1, cy - gap - len, cx + 1, cy - gap,       armColor);
        g.fill(cx - 1, cy + gap,       cx + 1, cy + gap + len, armColor);
        // Center dot
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, centerColor);
        // Range ticks
        for (int t = 1; t <= 3; t++) {
            // Range ticks are drawn on the horizontal axis only, at 27, 35 and 43 pixels each
            // side, so they begin beyond the arm tips at 19.
            int tx = gap + len + t * 8;
            g.fill(cx + tx,     cy - 1, cx + tx + 1, cy + 1, 0xFF88AA88);
            g.fill(cx - tx - 1, cy - 1, cx - tx,     cy + 1, 0xFF88AA88);
        }
    }

    private static void drawVehicleCrosshair(GuiGraphics g, int cx, int cy) {
        int reticleCol = 0xFFFF5522;
        // Center dot
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, reticleCol);
        // Each corner is drawn as two 1-pixel lines, each 5 pixels long, at the corners of a box
        // reaching 8 pixels from the centre.
        int bs = 8; // box size
        int bl = 5; // bracket length
        // Top-left bracket
        g.fill(cx - bs, cy - bs, cx - bs + bl, cy - bs + 1, reticleCol);
        g.fill(cx - bs, cy - bs, cx - bs + 1,   cy - bs + bl, reticleCol);
        // Top-right bracket
        g.fill(cx + bs - bl, cy - bs, cx + bs, cy - bs + 1, reticleCol);
        g.fill(cx + bs - 1,  cy - bs, cx + bs, cy - bs + bl, reticleCol);
        // Bottom-left bracket
        g.fill(cx - bs, cy + bs - 1,  cx - bs + bl, cy + bs, reticleCol);
        g.fill(cx - bs, cy + bs - bl, cx - bs + 1,   cy + bs, reticleCol);
        // Bottom-right bracket
        g.fill(cx + bs - bl, cy + bs - 1,  cx + bs, cy + bs, reticleCol);
        g.fill(cx + bs - 1,  cy + bs - bl, cx + bs, cy + bs, reticleCol);
    }

    private static void drawInfoPanel(GuiGraphics g, Minecraft mc, WeaponStation station,
                                       int w, int h, int cx) {
        if (station == null) return;

        int panelY = h - 56;
        int panelW = 200;
        int panelX = cx - panelW / 2;

        g.fill(panelX, panelY, panelX + panelW, panelY + 36, 0x90000000);
        g.renderOutline(panelX, panelY, panelW, 36, 0xFF1A4A1A);

        int ammo    = station.getAmmo();
        int maxAmmo = station.getMaxAmmo();
        // The thresholds use integer division. With maxAmmo 30, the amber limit is 7, so 1 to 7
        // rounds is amber and 0 is red.
        int ammoColor = ammo == 0 ? 0xFFFF4444 : ammo <= maxAmmo / 4 ? 0xFFFFAA00 : 0xFF44FF44;

        String ammoText = ammo + " / " + maxAmmo;
        g.drawString(mc.font, "AMMO", panelX + 10, panelY + 6,  0xFFAAAAAA, false);
        g.drawString(mc.font, ammoText, panelX + panelW - 10 - mc.font.width(ammoText),
                     panelY + 6, ammoColor, false);

        int barW = panelW - 20;
        g.fill(panelX + 10, panelY + 17, panelX + 10 + barW, panelY + 21, 0xFF222222);
        // When maxAmmo is 0, the fill width is set to 0 and no division is done.
        int fillW = maxAmmo > 0 ? (int)((float) ammo / maxAmmo * barW) : 0;
        g.fill(panelX + 10, panelY + 17, panelX + 10 + fillW, panelY + 21, ammoColor);

        g.drawString(mc.font, "§7LMB: Fire  |  Shift: Dismount", panelX + 10, panelY + 25,
                     0xFF888888, false);

        int hp    = station.getHP();
        int maxHP = station.getMaxHP();
        String hpText = "HP: " + hp + "/" + maxHP;
        // This colour has no middle band: HP at or below a quarter of maxHP (integer division) is
        // red, and anything above is green.
        int hpColor = hp <= maxHP / 4 ? 0xFFFF4444 : 0xFF44FF44;
        g.drawString(mc.font, hpText, w - mc.font.width(hpText) - 8, 8, hpColor, false);
    }

    private static void drawStatusLabel(GuiGraphics g, Minecraft mc, int cx, int w, String text) {
        g.drawString(mc.font, text, cx - mc.font.width(text) / 2, 8, 0xFF44AA44, false);
    }

    /**
     * Returns the octagon half-width as a fraction of the radius. Up to cos(π/8) ≈ 0.924 it
     * returns 1.0. Beyond that it falls linearly from tan(π/8) ≈ 0.414; for example, at 0.96, t ≈
     * 0.04 / 0.0761 ≈ 0.526, which gives about 0.218.
     */
    private static double octagonHalfWidthAtY(double yNorm) {
        double absY = Math.abs(yNorm);
        double corner = Math.cos(Math.PI / OCTAGON_VERTS);
        if (absY <= corner) return 1.0;
        double t = (1.0 - absY) / (1.0 - corner);
        return Math.max(0, t * Math.tan(Math.PI / OCTAGON_VERTS));
    }

    private static void drawOctagonalBorder(GuiGraphics g, int cx, int cy, int radius, int color) {
        int[] xs = new int[OCTAGON_VERTS];
        int[] ys = new int[OCTAGON_VERTS];
        for (int i = 0; i < OCTAGON_VERTS; i++) {
            // The vertex offsets are truncated toward zero, so each vertex can lie up to a pixel
            // closer to the centre.
            xs[i] = cx + (int)(OCT_COS[i] * radius);
            ys[i] = cy + (int)(OCT_SIN[i] * radius);
        }
        for (int i = 0; i < OCTAGON_VERTS; i++) {
            // j wraps from 7 back to 0, so the last edge closes the outline.
            int j = (i + 1) % OCTAGON_VERTS;
            drawThickLine(g, xs[i], ys[i], xs[j], ys[j], 2, color);
        }
    }

    // DDA-style thick line for the border
    private static void drawThickLine(GuiGraphics g, int x0, int y0, int x1, int y1,
                                       int thickness, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int steps = Math.max(dx, dy);
        // Coincident endpoints draw nothing; this also avoids dividing by zero steps below.
        if (steps == 0) return;
        double xinc = (double)(x1 - x0) / steps;
        double yinc = (double)(y1 - y0) / steps;
        double x = x0, y = y0;
        // With thickness 2, half is 1, so each stamp covers x - 1 to x + 1, a 3-pixel square, at
        // every one of the steps + 1 sample points.
        int half = thickness / 2;
        for (int i = 0; i <= steps; i++) {
            g.fill((int)x - half, (int)y - half, (int)x + half + 1, (int)y + half + 1, color);
            x += xinc;
            y += yinc;
        }
    }
}
