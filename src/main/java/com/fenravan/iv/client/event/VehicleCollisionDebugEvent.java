package com.fenravan.iv.client.event;

import com.fenravan.iv.client.renderer.VehicleCollisionDebugRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Draws the vehicle collision shapes after the entities while the collision debug view is on. */
public class VehicleCollisionDebugEvent {
    /**
     * Adds no listener. Calling it has no effect.
     */
    public static void register() {
        // No-op: ConsolidatedRenderDispatcher calls dispatchRender.
    }

    /**
     * Camera position and partial tick are passed so the shapes are drawn camera-relative between
     * ticks.
     */
    public static void dispatchRender(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        VehicleCollisionDebugRenderer.renderCollisionShapes(event.getPoseStack(), mc.renderBuffers().bufferSource(),
                cam.x, cam.y, cam.z, event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }
}
