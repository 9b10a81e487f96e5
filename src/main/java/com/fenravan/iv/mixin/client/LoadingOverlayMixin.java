/*
 * Starts loading-screen music on the first frame the loading overlay renders. Volume setup runs
 * first, then the menu music manager is started in its loading-screen context, and any failure is
 * only logged.
 */
package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.music.MenuMusicManager;
import com.fenravan.iv.client.music.MusicVolumeInitializer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts loading/menu music as early as the vanilla loading screen.
 */
@Mixin(LoadingOverlay.class)
public abstract class LoadingOverlayMixin {

    @Unique
    private static final Logger intelligentvillagers$LOGGER =
            LoggerFactory.getLogger("IntelligentVillagers/LoadingMusic");

    /**
     * This is a per-overlay flag. It is set before the attempt, so a failing start is not retried
     * every frame.
     */
    @Unique
    private boolean intelligentvillagers$musicStarted;

    /**
     * require = 0 lets the game load even if this injection point is not found; the music then
     * never starts here.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void intelligentvillagers$startLoadingMusic(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        if (intelligentvillagers$musicStarted) {
            return;
        }
        intelligentvillagers$musicStarted = true;

        try {
            MusicVolumeInitializer.initializeIfNeeded();
            MenuMusicManager.startMusic(MenuMusicManager.MusicContext.LOADING_SCREEN);
        } catch (Throwable failure) {
            intelligentvillagers$LOGGER.warn("Could not start loading-screen music", failure);
        }
    }
}
