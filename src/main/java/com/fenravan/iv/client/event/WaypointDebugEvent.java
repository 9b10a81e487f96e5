package com.fenravan.iv.client.event;

import com.fenravan.iv.client.renderer.WaypointDebugRenderer;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Draws the path waypoints of nearby mobs after the entities while the waypoint debug view is on. */
public class WaypointDebugEvent {
    public static void register() {
        // No-op: ConsolidatedRenderDispatcher calls dispatchRender.
    }

    /**
     * The buffer source is not flushed here, so drawing finishes when the caller ends the batch.
     */
    public static void dispatchRender(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        WaypointDebugRenderer.render(event.getPoseStack(), mc.renderBuffers().bufferSource(),
                mc.gameRenderer.getMainCamera().getPosition());
    }
}
