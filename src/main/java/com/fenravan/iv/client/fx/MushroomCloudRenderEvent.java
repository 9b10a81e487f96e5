/*
 * Adds two listeners to the NeoForge event bus that share the MushroomCloudManager singleton: one
 * ticks the clouds each client tick while a level is loaded and the game is not paused, the other
 * draws them. Each call to register adds another pair, so calling it twice would tick and draw
 * twice.
 */
package com.fenravan.iv.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Drives the mushroom clouds on the client: ticks the simulations every client tick and draws
 * them after the translucent blocks, camera-relative.
 */
public final class MushroomCloudRenderEvent {
    private MushroomCloudRenderEvent() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (Minecraft.getInstance().level != null && !Minecraft.getInstance().isPaused()) {
                MushroomCloudManager.getInstance().tick();
            }
        });
        NeoForge.EVENT_BUS.addListener(MushroomCloudRenderEvent::onRenderLevel);
    }

    private static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for every render stage, so all others return here.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || MushroomCloudManager.getInstance().getActiveCloudCount() == 0) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        MushroomCloudManager.getInstance().render(event.getPoseStack(), buffers,
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Flushes the cloud vertices now, within this stage.
        buffers.endBatch();
    }
}
