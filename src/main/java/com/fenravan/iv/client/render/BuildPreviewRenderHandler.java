package com.fenravan.iv.client.render;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Hands the level render stage to the build preview, which draws its ghost blocks. */
public class BuildPreviewRenderHandler {
    public static void dispatchRender(RenderLevelStageEvent event) {
        // Hands on the frame's partial tick so the ghost blocks move smoothly between game ticks.
        BuildPreviewRenderer.getInstance().render(event.getPoseStack(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }
}
