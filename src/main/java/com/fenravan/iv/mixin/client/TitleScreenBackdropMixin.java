/*
 * Replaces both the title screen's background and its panorama with the IV cosmos, cancelling each
 * vanilla method at its start, unless the other mods were found. Both hooks share one cached flag,
 * filled by the first call that reads the mod list without throwing. Both injections are optional
 * through require = 0, so either may find no target method without failing the mixin.
 */
package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.ui.VrrwCosmos;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Main menu paints the IV cosmos instead of its background and panorama. */
@Mixin(TitleScreen.class)
public abstract class TitleScreenBackdropMixin {

    /**
     * A separate static from the same-named field in TitlePanoramaMixin, so each class reads the
     * mod list on its own.
     */
    private static Boolean iv$titleDeferCache;

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true, require = 0)
    private void iv$titleBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                    CallbackInfo ci) {
        if (iv$titleDefer()) {
            return;
        }
        TitleScreen self = (TitleScreen) (Object) this;
        VrrwCosmos.draw(graphics, self.width, self.height);
        ci.cancel();
    }

    @Inject(method = "renderPanorama", at = @At("HEAD"), cancellable = true, require = 0)
    private void iv$titlePanorama(GuiGraphics graphics, float partialTick, CallbackInfo ci) {
        if (iv$titleDefer()) {
            return;
        }
        TitleScreen self = (TitleScreen) (Object) this;
        VrrwCosmos.draw(graphics, self.width, self.height);
        ci.cancel();
    }

    private static boolean iv$titleDefer() {
        Boolean v = iv$titleDeferCache;
        if (v == null) {
            try {
                ModList l = ModList.get();
                v = l != null && (l.isLoaded("vrrw_trees_and_landscape") || l.isLoaded("objanim"));
            } catch (Throwable startup) {
                // On a throw nothing is cached, so the next frame retries.
                return false;
            }
            iv$titleDeferCache = v;
        }
        return v;
    }
}
