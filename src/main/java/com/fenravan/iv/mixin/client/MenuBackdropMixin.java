package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.ui.VrrwCosmos;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla menu backdrop with the IV cosmos on vanilla, Realms
 * and NeoForge menu screens: the pause menu, server list, multiplayer,
 * connect screens, options, death screen, etc.
 *
 * Inventories keep vanilla's plain background.
 */
@Mixin(Screen.class)
public abstract class MenuBackdropMixin {

    /**
     * Null until the first successful mod-list lookup, then fixed for the rest of the session; a
     * lookup that throws leaves it null so the next frame tries again.
     */
    private static Boolean iv$deferCache;

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void iv$cosmicMenuBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                         CallbackInfo ci) {
        if (iv$defer()) {
            return;
        }
        Screen self = (Screen) (Object) this;
        if (self instanceof AbstractContainerScreen) {
            return; // inventories keep the plain background
        }
        // Matching by class-name prefix means subclasses from other packages, including other mods
        // extending vanilla screens, fall outside the match.
        String name = self.getClass().getName();
        if (!name.startsWith("net.minecraft.client.gui.screens.")
                && !name.startsWith("com.mojang.realmsclient.gui.screens.")
                && !name.startsWith("net.neoforged.neoforge.client.gui.")) {
            return; // other mods' screens keep their own look
        }
        // Cancelling after drawing stops vanilla from painting its blur or dirt backdrop over the
        // cosmos.
        VrrwCosmos.draw(graphics, self.width, self.height);
        ci.cancel();
    }

    /** Defer to VRRW / ObjAnim when present — their backdrops stay theirs. */
    private static boolean iv$defer() {
        Boolean v = iv$deferCache;
        if (v == null) {
            try {
                ModList l = ModList.get();
                v = l != null && (l.isLoaded("vrrw_trees_and_landscape") || l.isLoaded("objanim"));
            } catch (Throwable startup) {
                // A throw here, such as the mod list not yet being ready early in startup, counts
                // as "no other mod" for this frame only, since nothing is cached.
                return false;
            }
            iv$deferCache = v;
        }
        return v;
    }
}
