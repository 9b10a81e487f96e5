/*
 * Skips drawing the LAN header row in the server list by cancelling its render method at its
 * start, so none of its body runs.
 */
package com.fenravan.iv.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides vanilla's LAN "Scanning for games…" header row in the server list.
 */
@Mixin(targets = "net.minecraft.client.gui.screens.multiplayer.ServerSelectionList$LANHeader")
public abstract class ServerSelectionListLanHeaderMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void intelligentVillagers$hideVanillaScanningRow(CallbackInfo ci) {
        // The cancel is unconditional, with no check for other installed mods.
        ci.cancel();
    }
}
