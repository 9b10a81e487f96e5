/*
 * Draws the walk-mode video overlay each frame after the GUI renders, passing the GUI graphics and
 * the frame's partial tick to WalkModeVideoHud.render; it keeps no state of its own.
 */
package com.fenravan.iv.client.tutorial;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class WalkModeHudHandler {
    private WalkModeHudHandler() {}

    /**
     * LOWEST priority runs this after other listeners of the same post event, so the overlay is
     * painted over what they drew.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGui(RenderGuiEvent.Post event) {
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        WalkModeVideoHud.render(event.getGuiGraphics(), partialTick);
    }
}
