/*
 * Intercepts two client-side world-opening entry points and cancels them before vanilla code runs.
 * World creation is stopped when the create-world screen has flagged the new world for online mode
 * and its settings ask for Creative, Spectator or commands. In that case an alert replaces the
 * current screen. Opening an existing world is stopped whenever ClientOnlineWorldLoadGuard reports
 * its name as blocked. Both hooks read state that is set elsewhere and keep none of their own.
 */
package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.onlinemode.ClientOnlineWorldLoadGuard;
import com.fenravan.iv.event.CreateWorldScreenHandler;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sperrt direkt am WorldOpenFlows-Einstiegspunkt Creative/Spectator/Commands
 * fuer Welten, die im Online Mode erstellt werden, sowie das Oeffnen blockierter Welten.
 */
@Mixin(WorldOpenFlows.class)
public abstract class WorldOpenFlowsOnlineLockMixin {

    /**
     * Mixin binds this to the target's own Minecraft field, which is used to swap screens.
     */
    @Shadow
    @Final
    private Minecraft minecraft;

    @Inject(
            method = "createFreshLevel",
            at = @At("HEAD"),
            cancellable = true
    )
    private void vrrw$blockCreativeOnlineWorldCreation(
            String levelName,
            LevelSettings levelSettings,
            WorldOptions worldOptions,
            Function<RegistryAccess, WorldDimensions> dimensionGetter,
            Screen lastScreen,
            CallbackInfo ci
    ) {
        // There is nothing to lock unless the pending online-mode flag is set, and null settings
        // also let vanilla continue unchanged.
        if (!CreateWorldScreenHandler.pendingOnlineModeForWorld || levelSettings == null) {
            return;
        }

        GameType mode = levelSettings.gameType();
        // Commands count on their own, so a Survival world with commands enabled is blocked just
        // like a Creative one.
        if (mode == GameType.CREATIVE || mode == GameType.SPECTATOR || levelSettings.allowCommands()) {
            // The alert's back action restores the screen the player came from, so they can change
            // their settings and try again.
            this.minecraft.setScreen(new AlertScreen(
                    () -> this.minecraft.setScreen(lastScreen),
                    Component.literal("🔒 Online Mode: Creative gesperrt"),
                    Component.literal("Diese Welt soll im Online Mode erstellt werden. Creative, Spectator und Commands sind dafuer blockiert.\n\n"
                            + "Schalte im Create-World-Screen Online Wallet/Market auf AUS, wenn du eine Creative-Offline-Welt erstellen willst."),
                    CommonComponents.GUI_BACK,
                    true
            ));
            // Cancelling at HEAD means createFreshLevel never builds the world, and cancellable =
            // true is what permits this.
            ci.cancel();
        }
    }

    @Inject(
            method = "openWorld",
            at = @At("HEAD"),
            cancellable = true
    )
    private void vrrw$blockOpeningOfflineWorldWhileOnlineMode(
            String worldName,
            Runnable onFail,
            CallbackInfo ci
    ) {
        if (ClientOnlineWorldLoadGuard.isBlocked(worldName)) {
            // The current screen and the world name go to the guard's screen, and cancelling stops
            // vanilla from loading the world or calling onFail.
            ClientOnlineWorldLoadGuard.showBlockedScreen(this.minecraft.screen, worldName);
            ci.cancel();
        }
    }

}
