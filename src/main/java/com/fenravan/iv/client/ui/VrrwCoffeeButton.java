/*
 * Draws a support-link button with a fixed label, a gold left rail and a drawn cup icon, and
 * decides whether the button should appear at all. Clicking runs openSupportPage, which first
 * tries to minimise the game window and then asks the platform to open the link. Visibility is
 * read from the class's own package name and the loaded mod list; any failure while reading the
 * list defaults to showing the button. The steam animation is derived only from the current
 * millisecond clock, so it needs no stored state.
 */
package com.fenravan.iv.client.ui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

import org.lwjgl.glfw.GLFW;

/**
 * Support link button: a pill with a small coffee cup icon that steams while
 * hovered. Clicking it minimizes the game window and opens the support page.
 */
public class VrrwCoffeeButton extends Button {

    private static final String URL = "https://support.example/creator";
    private static final int CUP = 0xFFF3E3C8;
    private static final int CUP_DIM = 0xFFB9A585;
    private static final int BREW = 0xFF5A3A22;

    public VrrwCoffeeButton(int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal("Buy me a coffee"), b -> openSupportPage(), DEFAULT_NARRATION);
    }

    /**
     * Always shown from the core package. Otherwise hidden when the
     * intelligentvillagers mod is loaded, and, outside net.mcreator packages,
     * also when vrrw_trees_and_landscape is loaded.
     */
    public static boolean shouldShow() {
        // The class's own name tells which package this copy was built into, which drives every
        // branch below.
        String pkg = VrrwCoffeeButton.class.getName();
        if (pkg.startsWith("com.fenravan.")) {
            return true;
        }
        try {
            ModList list = ModList.get();
            // A missing mod list means no mods can be checked, so the button defaults to visible.
            if (list == null) {
                return true;
            }
            if (list.isLoaded("intelligentvillagers")) {
                return false;
            }
            if (pkg.startsWith("net.mcreator.")) {
                return true;
            }
            return !list.isLoaded("vrrw_trees_and_landscape");
        } catch (Throwable notReady) {
            return true;
        }
    }

    private static void openSupportPage() {
        // Each step has its own catch, so a failed minimise never stops the link from being
        // opened.
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.getWindow() != null) {
                GLFW.glfwIconifyWindow(mc.getWindow().getWindow());
            }
        } catch (Throwable e) {}
        try {
            Util.getPlatform().openUri(URL);
        } catch (Throwable e) {}
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hot = active && isHovered();
        int body = hot ? 0xFF2A2013 : 0xFF1C160E;
        VrrwUiKit.drawPill(g, getX(), getY(), width, height, body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.5F),
                hot, 0xFFFFD86A);
        // The rail is drawn whether or not the button is active, unlike the hover-based fill.
        g.fill(getX(), getY(), getX() + 2, getY() + height, 0xFFFFD86A);
        int cx = getX() + 12;
        int cy = getY() + height / 2;
        drawCup(g, cx, cy, hot);
        renderScrollingString(g, Minecraft.getInstance().font, getMessage(), getX() + 24, getY(),
                getX() + width - 6, getY() + height, hot ? 0xFFFFF0D0 : 0xFFFFD86A);
    }

    private void drawCup(GuiGraphics g, int cx, int cy, boolean hot) {
        // The cup body is 9 px wide and 7 px tall around (cx, cy), with a 2-row brew band inset at
        // its top.
        int left = cx - 5;
        int right = cx + 4;
        int top = cy - 3;
        int bottom = cy + 4;
        g.fill(left, top, right, bottom, CUP);
        g.fill(left + 1, top + 1, right - 1, top + 3, BREW);
        g.fill(left, bottom - 1, right, bottom, CUP_DIM);
        // Handle
        g.fill(right, top + 1, right + 2, top + 2, CUP);
        g.fill(right + 1, top + 2, right + 3, cy + 1, CUP);
        g.fill(right, cy + 1, right + 2, cy + 2, CUP);
        // Saucer
        g.fill(left - 2, bottom, right + 2, bottom + 1, CUP_DIM);
        if (!hot) {
            return;
        }
        // Steam particles rising and fading above the cup.
        float t = Util.getMillis() % 4000L / 1000.0F;
        for (int i = 0; i < 5; i++) {
            float p = (t * 1.5F + i * 0.35F) % 1.0F;
            // Fading is linear, and puffs below alpha 10 (p above about 0.92) are skipped; for
            // example t 0.2 and i 1 give p 0.65, alpha 45, rising 4 px.
            int alpha = (int) (130.0F * (1.0F - p));
            if (alpha >= 10) {
                int sy = top - 1 - (int) (p * 7.0F);
                int sx = cx - 3 + (int) (Mth.sin(p * 6.0F + i) * 2.0F);
                // Shifting alpha into the top byte over 0xFFFFFF gives white with that opacity.
                g.fill(sx, sy, sx + 1, sy + 1, alpha << 24 | 0xffffff);
                // A second, fainter puff at half alpha sits 4 px right of and 1 px above the
                // first.
                g.fill(sx + 4, sy - 1, sx + 5, sy, alpha / 2 << 24 | 0xffffff);
            }
        }
    }
}
