/*
 * On client ticks, decides whether to open a notice screen about the selected Ollama model, at
 * most once every 20 ticks and only after the current screen has stayed unchanged for 40 ticks.
 * The model comes from config or, if that is blank, from OllamaInitHandler. A runtime problem
 * reason stored there takes precedence over the catalog status. OllamaModelNoticePolicy.claim
 * decides whether a notice is due, and the new screen receives the current screen.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.OllamaCloudCatalog;
import com.fenravan.iv.citizen.OllamaModelNoticePolicy;
import com.fenravan.iv.client.screen.OllamaModelNoticeScreen;
import com.fenravan.iv.config.LocalAIConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class OllamaModelNoticeHandler {
    private static final OllamaModelNoticePolicy NOTICES = new OllamaModelNoticePolicy();
    /**
     * Screen seen on the previous tick. A change resets stableTicks, so a notice waits for 40
     * ticks without a screen change.
     */
    private static Screen previousScreen;
    private static int stableTicks;
    private static int checkTicks;

    private OllamaModelNoticeHandler() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (previousScreen != mc.screen) {
            previousScreen = mc.screen;
            stableTicks = 0;
        }
        // Capped at 40, exactly the threshold tested below, so the counter stays bounded while a
        // screen remains open.
        stableTicks = Math.min(40, stableTicks + 1);
        // checkTicks advances even while the screen changes, so the full check happens every 20th
        // tick.
        if (++checkTicks < 20) return; // check once per second
        checkTicks = 0;
        // An active overlay also blocks the notice, as does a screen change within the last 40
        // ticks.
        if (!LocalAIConfig.isOllamaEnabled() || stableTicks < 40 || mc.getOverlay() != null) return;

        // Without a world, only the title screen qualifies. In a world, the player must be alive
        // and awake, and either on the pause screen or on the ground, not riding anything, with no
        // screen open.
        boolean safeScreen = mc.level == null
                ? mc.screen instanceof TitleScreen
                : mc.player != null && mc.player.isAlive() && !mc.player.isSleeping()
                        && (mc.screen instanceof PauseScreen
                        || mc.screen == null && mc.player.onGround() && !mc.player.isPassenger());
        if (!safeScreen) return;

        String model = LocalAIConfig.getSelectedChatModel();
        if (model.isBlank()) {
            // This can be null when no check has finished yet; status and getDetectedProblemReason
            // are then called with null.
            model = OllamaInitHandler.getDetectedModel();
        }
        OllamaCloudCatalog.Availability status = OllamaCloudCatalog.status(model);
        String runtimeReason = OllamaInitHandler.getDetectedProblemReason(model);
        // A runtime reason, when present, selects the claim and screen overloads that take the
        // reason string instead of the catalog status.
        boolean shouldShow = runtimeReason == null
                ? NOTICES.claim(true, model, status, safeScreen)
                : NOTICES.claim(true, model, runtimeReason, safeScreen);
        if (shouldShow) mc.setScreen(runtimeReason == null
                ? new OllamaModelNoticeScreen(mc.screen, model, status)
                : new OllamaModelNoticeScreen(mc.screen, model, runtimeReason));
    }
}
