package com.fenravan.iv.client.minimap;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Draws the minimap on the HUD after the vanilla GUI, through one shared renderer that keeps the
 * terrain buffers between frames.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class MinimapRenderHandler {
    private static MinimapRenderer renderer;

    private MinimapRenderHandler() {}

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (Minecraft.getInstance().player == null) return;
        // Created on the first frame with a player, so nothing is built on the title screen. It is
        // kept afterwards so its terrain buffers survive between frames.
        if (renderer == null) renderer = new MinimapRenderer();
        renderer.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /** Drops the GPU buffers and cache keys, e.g. on login and logout, so the next frame rebuilds them. */
    public static void clearRenderCaches() {
        // Does nothing until a frame has created the renderer.
        if (renderer != null) renderer.clearGpuCaches();
    }
}
