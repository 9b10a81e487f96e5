/*
 * Loading screen shown before the title screen. init starts TitleDataPreloader once, tick polls it
 * on each client tick, and render draws its progress and current task. When the preloader reports
 * done, when 8 seconds have passed, or when starting or drawing fails, transitionToTitle opens a
 * new TitleScreen. The started flag keeps a second init call from restarting the preload or the
 * clock, and transitioning makes the switch happen at most once.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.TitleDataPreloader;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight loading screen that starts the title data preload
 * and then transitions to the vanilla TitleScreen.
 */
public class TitleLoadingScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(TitleLoadingScreen.class);
    /**
     * Compared against the time elapsed since startTime, both in milliseconds from Util.getMillis.
     */
    private static final long TIMEOUT_MS = 8_000L; // 最多展示8秒，超过则自动返回

    private long startTime;
    private boolean started;
    private boolean transitioning;

    public TitleLoadingScreen() {
        super(Component.translatable("iv.ui.title_loading.loading"));
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized; this guard keeps the preload and the start
        // time from being reset.
        if (started) return;
        started = true;
        startTime = Util.getMillis();
        // Start preload
        try {
            TitleDataPreloader.triggerPreload();
            LOGGER.info("[TitleLoading] Optional preload started");
        } catch (Throwable t) {
            LOGGER.warn("[TitleLoading] Preload failed; returning to title", t);
            transitionToTitle();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Nothing is polled before init has started the preload, or once the switch has begun.
        if (!started || transitioning) return;
        long elapsed = Util.getMillis() - startTime;
        // Complete when no work pending OR timeout reached
        if (TitleDataPreloader.isDone() || elapsed >= TIMEOUT_MS) {
            if (elapsed >= TIMEOUT_MS) {
                LOGGER.warn("[TitleLoading] Timed out after {} ms; continuing", elapsed);
            }
            transitionToTitle();
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        try {
            // Dark background
            guiGraphics.fill(0, 0, width, height, 0xFF0D1117);

            Font font = Minecraft.getInstance().font;
            final int cx = width / 2;
            final int cy = height / 2;

            // Headline
            guiGraphics.drawCenteredString(font, Component.translatable("iv.draw.title_loading.intelligent_villagers"), cx, cy - 40, 0xFFFFD700);
            guiGraphics.drawCenteredString(font, Component.translatable("iv.draw.title_loading.loading_title_screen_data"), cx, cy - 20, 0xFF8899AA);

            // Progress bar
            float progress = Math.max(0.0f, Math.min(1.0f, TitleDataPreloader.getProgress()));
            // The bar is at most 300 pixels wide, keeps 20 pixels of margin on narrow windows and
            // is never below 1; e.g. width 200 gives 160, and progress 0.5 fills 80.
            final int barW = Math.max(1, Math.min(300, width - 40));
            final int barH = 8;
            final int barX = cx - barW / 2;
            final int barY = cy + 0;
            // Outer and inner frame
            guiGraphics.fill(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF1E2A36);
            guiGraphics.fill(barX, barY, barX + barW, barY + barH, 0xFF0B0E12);
            int filled = (int) (barW * progress);
            if (filled > 0) {
                // The filled part is split into a lighter top half and a darker bottom half.
                guiGraphics.fill(barX, barY, barX + filled, barY + barH / 2, 0xFFD4AA30);
                guiGraphics.fill(barX, barY + barH / 2, barX + filled, barY + barH, 0xFFB8941A);
            }

            // Percentage and task text under the bar
            guiGraphics.drawCenteredString(font, ((int) (progress * 100)) + "%", cx, barY + barH + 4, 0xFFCCCCCC);
            String task = TitleDataPreloader.getCurrentTask();
            guiGraphics.drawCenteredString(font, task, cx, barY + barH + 18, 0xFF6B7B8D);
        } catch (Throwable t) {
            // Any failure while drawing sends the player on to the title screen instead of failing
            // again every frame.
            LOGGER.error("[TitleLoading] Render failed; returning to vanilla title", t);
            transitionToTitle();
        } finally {
            // Ensure we don't leave any render state mutated
            RenderSystem.disableScissor();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape cannot close this screen; only the transition leaves it.
        return false;
    }

    private void transitionToTitle() {
        // Repeat calls from init, tick or render after the first are ignored.
        if (transitioning) return;
        transitioning = true;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            mc.setScreen(new TitleScreen());
        }
    }
}
