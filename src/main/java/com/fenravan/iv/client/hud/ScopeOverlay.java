/*
 * Draws a scope view over the screen when the local player aims a scoped GunItem held in the main
 * hand and is not riding a WeaponOperatorEntity. render blacks out everything outside a circle
 * centred on the GUI, using four rectangles plus stepped corner fills from fillCorner, then draws
 * a dark ring along the circle, a red crosshair and the ammo, weapon id and zoom texts. Ring
 * offsets and texts live in static fields and are rebuilt only when their inputs change, so all
 * calls share one cache.
 */
package com.fenravan.iv.client.hud;

import com.fenravan.iv.world.entity.WeaponOperatorEntity;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public class ScopeOverlay {

    private static final int RING_SEGMENTS = 64;
    /**
     * Whole-pixel x and y offsets of 64 evenly spaced ring points, valid for lastRingRadius.
     */
    private static final int[] RING_COS = new int[RING_SEGMENTS];
    private static final int[] RING_SIN = new int[RING_SEGMENTS];
    private static int lastRingRadius = -1;

    private static void ensureRingCache(int radius) {
        // Tables are rebuilt only when the radius changes, such as after a window resize or GUI
        // scale change.
        if (radius == lastRingRadius) return;
        lastRingRadius = radius;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double angle = (i / (double) RING_SEGMENTS) * Math.PI * 2;
            // The casts truncate toward zero, pulling points toward the centre by under a pixel.
            RING_COS[i] = (int)(Math.cos(angle) * radius);
            RING_SIN[i] = (int)(Math.sin(angle) * radius);
        }
    }

    // String caches to avoid allocations per frame
    private static int lastAmmo = -1;
    private static int lastMagSize = -1;
    private static String cachedAmmoText = "";
    private static String cachedWeaponName = "";
    private static String lastWeaponId = "";
    /**
     * Starting at -1 makes the first real zoom differ, so its text gets built.
     */
    private static float lastZoom = -1;
    private static String cachedZoomText = "";

    public static void render(GuiGraphics graphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        if (mc.player.getVehicle() instanceof WeaponOperatorEntity) return;

        ItemStack mainHand = mc.player.getMainHandItem();
        if (!(mainHand.getItem() instanceof GunItem gun)) return;

        if (!GunDataHelper.isAiming(mainHand)) return;
        if (!GunDataHelper.hasScope(mainHand)) return;

        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        int cx = w / 2;
        int cy = h / 2;

        // The 10-pixel inset keeps the circle off the edges, e.g. a 480×270 GUI gives radius 125.
        int scopeRadius = Math.min(w, h) / 2 - 10;

        // Black mask
        int black = 0xFF000000;
        // These four rectangles black out everything outside the square of side 2 × radius around
        // the centre; the square's corners beyond the circle are left to fillCorner.
        graphics.fill(0, 0, cx - scopeRadius, h, black);
        graphics.fill(cx + scopeRadius, 0, w, h, black);
        graphics.fill(cx - scopeRadius, 0, cx + scopeRadius, cy - scopeRadius, black);
        graphics.fill(cx - scopeRadius, cy + scopeRadius, cx + scopeRadius, h, black);

        // (-1,-1) is top-left and (1,1) bottom-right, since GUI y grows downward.
        fillCorner(graphics, cx, cy, scopeRadius, -1, -1);
        fillCorner(graphics, cx, cy, scopeRadius, 1, -1);
        fillCorner(graphics, cx, cy, scopeRadius, -1, 1);
        fillCorner(graphics, cx, cy, scopeRadius, 1, 1);

        // Reticle Ring (cached trig values)
        int ringColor = 0xFF222222;
        int ringThick = 3;
        ensureRingCache(scopeRadius);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            int rx = cx + RING_COS[i];
            int ry = cy + RING_SIN[i];
            // Each point becomes a 6×6 square; at radius 125 the points are about 12 pixels apart,
            // so the ring shows as a dotted line.
            graphics.fill(rx - ringThick, ry - ringThick, rx + ringThick, ry + ringThick, ringColor);
        }

        // Crosshair
        int crossColor = 0xAAFF0000;
        int crossLen = 15;
        int crossThick = 1;

        // Each arm spans 3 to 15 pixels off centre and 2 pixels wide, leaving a gap for the solid
        // 2×2 dot drawn next.
        graphics.fill(cx - crossLen, cy - crossThick, cx - 3, cy + crossThick, crossColor);
        graphics.fill(cx + 3, cy - crossThick, cx + crossLen, cy + crossThick, crossColor);
        graphics.fill(cx - crossThick, cy - crossLen, cx + crossThick, cy - 3, crossColor);
        graphics.fill(cx - crossThick, cy + 3, cx + crossThick, cy + crossLen, crossColor);

        graphics.fill(cx - 1, cy - 1, cx + 1, cy + 1, 0xFFFF0000);

        // Ammo (cached string)
        int ammo = GunDataHelper.getAmmoCount(mainHand);
        int magSize = gun.getGunType().magSize;
        // The text, e.g. "12/30", is rebuilt only when ammo or magazine size changes.
        if (ammo != lastAmmo || magSize != lastMagSize) {
            lastAmmo = ammo;
            lastMagSize = magSize;
            cachedAmmoText = ammo + "/" + magSize;
        }
        // Ammo goes lower right, the name upper left and zoom lower left, each half a radius from
        // centre on both axes.
        graphics.drawString(mc.font, cachedAmmoText, cx + scopeRadius / 2, cy + scopeRadius / 2, 0xFFFF3333, true);

        // Weapon name (cached)
        String weaponId = gun.getGunType().id;
        if (!weaponId.equals(lastWeaponId)) {
            lastWeaponId = weaponId;
            cachedWeaponName = weaponId.toUpperCase();
        }
        graphics.drawString(mc.font, cachedWeaponName, cx - scopeRadius / 2, cy - scopeRadius / 2, 0xFF888888, true);

        // Zoom (cached)
        float zoom = GunDataHelper.getZoomLevel(mainHand);
        if (zoom != lastZoom) {
            lastZoom = zoom;
            // %.0f shows a whole number, e.g. 4.0 becomes "x4".
            cachedZoomText = String.format("x%.0f", zoom);
        }
        graphics.drawString(mc.font, cachedZoomText, cx - scopeRadius / 2, cy + scopeRadius / 2, 0xFF88FF88, true);
    }

    /**
     * dx and dy are each ±1 and choose the quadrant. The stepped fill in the loop runs for
     * every quadrant, and each quadrant also gets the corner square.
     */
    private static void fillCorner(GuiGraphics graphics, int cx, int cy, int radius, int dx, int dy) {
        int black = 0xFF000000;
        int steps = 16;
        // Each of the 16 steps covers 1/16 of the quarter arc, so the rectangles together form a
        // staircase along the circle.
        for (int i = 0; i < steps; i++) {
            double angle1 = (i / (double) steps) * (Math.PI / 2);
            double angle2 = ((i + 1) / (double) steps) * (Math.PI / 2);
            int startAngle = dx > 0 ? 0 : 1;
            int endAngle = dy > 0 ? 0 : 1;
            int offsetY = cy + dy * (int)(Math.sin(angle1) * radius);
            int offsetY2 = cy + dy * (int)(Math.sin(angle2) * radius);
            int edgeX = cx + dx * (int)(Math.cos(angle1) * radius);
            int edgeX2 = cx + dx * (int)(Math.cos(angle2) * radius);
            // Horizontally the rectangle runs from the square's side edge to whichever arc x lies
            // nearer the vertical centre line.
            int x1 = dx > 0 ? Math.min(edgeX, edgeX2) : cx - radius;
            int x2 = dx > 0 ? cx + radius : Math.max(edgeX, edgeX2);
            // Vertically it runs from the square's top or bottom edge to the arc height at angle1.
            int y1 = dy < 0 ? cy - radius : offsetY;
            int y2 = dy < 0 ? offsetY : cy + radius;
            // Skips rectangles with no height, as when the radius is zero on a very small GUI.
            if (y2 > y1) {
                graphics.fill(x1, y1, x2, y2, black);
            }
        }
        // Sets the side of the square that fills the outermost corner, e.g. 36 pixels at radius
        // 125.
        int qSize = (int)(radius * 0.293);
        if (dx < 0 && dy < 0) {
            graphics.fill(cx - radius, cy - radius, cx - radius + qSize, cy - radius + qSize, black);
        } else if (dx > 0 && dy < 0) {
            graphics.fill(cx + radius - qSize, cy - radius, cx + radius, cy - radius + qSize, black);
        } else if (dx < 0 && dy > 0) {
            graphics.fill(cx - radius, cy + radius - qSize, cx - radius + qSize, cy + radius, black);
        } else {
            graphics.fill(cx + radius - qSize, cy + radius - qSize, cx + radius, cy + radius, black);
        }
    }
}
