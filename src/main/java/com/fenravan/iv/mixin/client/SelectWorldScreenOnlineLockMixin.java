/*
 * Stops single-player worlds that ClientOnlineWorldLoadGuard reports as blocked from being opened:
 * after vanilla updates the select button for the chosen entry, the hook disables that button and
 * relabels it with a lock caption.
 */
package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.onlinemode.ClientOnlineWorldLoadGuard;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SelectWorldScreen.class)
public abstract class SelectWorldScreenOnlineLockMixin {
    @Shadow private Button selectButton;

    @Inject(method = "updateButtonStatus", at = @At("TAIL"))
    private void vrrw$disableOnlineLockedOfflineWorld(LevelSummary levelSummary, CallbackInfo ci) {
        // With no summary there is nothing to check, and vanilla's button state stands.
        if (levelSummary == null) {
            return;
        }
        // Running at TAIL means this overrides whatever active state vanilla just set.
        if (ClientOnlineWorldLoadGuard.isBlocked(levelSummary)) {
            selectButton.active = false;
            selectButton.setMessage(Component.literal("🔒 Offline spielen"));
        }
    }
}
