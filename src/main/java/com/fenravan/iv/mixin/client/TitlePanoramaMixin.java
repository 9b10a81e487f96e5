/*
 * Draws the IV cosmos in place of the panorama on any screen that calls Screen.renderPanorama,
 * unless the other mods were found. Unlike the menu backdrop hook, there is no screen-class filter
 * here. require = 0 makes the injection optional, so a missing target method does not stop the
 * game from loading.
 */
package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.ui.VrrwCosmos;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Paints the IV cosmos instead of the panorama. */
@Mixin(Screen.class)
public abstract class TitlePanoramaMixin {

    /**
     * Null until the mod list is read without throwing, then fixed for the session.
     */
    private static Boolean iv$titleDeferCache;

    @Inject(method = "renderPanorama", at = @At("HEAD"), cancellable = true, require = 0)
    private void iv$cosmosInsteadOfPanorama(GuiGraphics graphics, float partialTick, CallbackInfo ci) {
        if (iv$titleDefer()) {
            return;
        }
        Screen self = (Screen) (Object) this;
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
                return false;
            }
            iv$titleDeferCache = v;
        }
        return v;
    }
}
