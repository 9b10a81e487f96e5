/*
 * Draws client-side vehicles for the current dimension during level rendering. dispatchRender
 * receives each RenderLevelStageEvent. renderLayer maps block stages to a chunk render type, the
 * after-block-entities stage draws vehicle block entities instead, and every other stage returns
 * at once. Vehicles come from the registry's client world for the level's dimension. They are
 * culled beyond 512 blocks from the camera and sorted far to near for the translucent and tripwire
 * layers, then passed one by one to VehicleChunkRenderer. Exceptions are caught per vehicle and
 * around the whole pass, so one failing vehicle does not stop the others.
 */
package com.fenravan.iv.client.event;

import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.render.VehicleChunkRenderer;
import com.fenravan.iv.world.vehicle.world.ClientVehicleWorld;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleRenderEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleRenderEventHandler.class);

    // Render distance (in blocks) and its square
    private static final double MAX_RENDER_DISTANCE = 512.0;
    /**
     * 512 squared is 262144; comparing squared distances avoids a square root for each vehicle.
     */
    private static final double MAX_RENDER_DISTANCE_SQ = MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;

    // Reusable camera position Vector3d to reduce allocations during sorting
    // Allocated once at class load, reused every frame to avoid per-frame allocation
    private static final Vector3d reusableCameraPos = new Vector3d();

    /**
     * Main entry point for rendering NeoForge RenderLevelStageEvent hooks.
     * Called during specific stages of level rendering.
     */
    public static void dispatchRender(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        // Render vehicle chunks
        try {
            // Any exception from the pass is logged here, so the rest of the level still renders.
            renderAllVehicles(event);
        } catch (Exception e) {
            LOGGER.error("Error rendering vehicles", e);
        }
    }

    /**
     * Render all vehicles using chunk-based batched rendering
     */
    private static void renderAllVehicles(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        // This is non-null only for the five block layer stages; the block-entity stage gives null
        // and is detected on the next line instead.
        RenderType layer = renderLayer(event.getStage());
        boolean blockEntityStage = event.getStage() == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES;
        if (layer == null && !blockEntityStage) {
            return;
        }
        // Called on every block-entity stage before the level, registry and world checks, so it
        // runs even when no vehicle ends up drawn.
        if (blockEntityStage) {
            VehicleChunkRenderer.beginBlockEntityFrame();
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) {
            return;
        }

        ClientVehicleWorld vehicleWorld = registry.getClientWorld(level.dimension());
        if (vehicleWorld == null) {
            return;
        }

        // Get all vehicles in current dimension
        Collection<VehicleObjectClient> vehicles = vehicleWorld.getAllVehicles();
        if (vehicles.isEmpty()) {
            return;
        }

        // Get camera for distance calculations and sorting (reuse allocated Vector3d to avoid per-frame allocation)
        Camera camera = mc.gameRenderer.getMainCamera();
        // set() changes the shared static vector and returns it, so cameraPos is that same object,
        // and both the sort comparator and the loop read it.
        Vector3d cameraPos = reusableCameraPos.set(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);

        // For translucent/tripwire layers, sort by distance (far to near for correct blending)
        // Create a copy of the collection sorted correctly by this layer's requirements
        ArrayList<VehicleObjectClient> orderedVehicles = new ArrayList<>(vehicles);
        // comparingDouble sorts by rising squared distance and reversed() flips that order, so a
        // vehicle 30 blocks away draws before one 10 blocks away. Vehicles missing data get key 0
        // and land last. All other layers keep the collection's order.
        if (layer == RenderType.translucent() || layer == RenderType.tripwire()) {
            orderedVehicles.sort(Comparator.comparingDouble((VehicleObjectClient v) ->
                (v == null || v.getData() == null || v.getData().getTransform() == null) ? 0 :
                    v.getData().getTransform().getPosition().distanceSquared(cameraPos)
            ).reversed());
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        int packedLight = mc.getEntityRenderDispatcher().getPackedLightCoords(mc.player, partialTick);

        boolean isPlayerMounted = false;
        if (mc.player != null && mc.player.getVehicle() != null) {
            Entity vehicle = mc.player.getVehicle();
            isPlayerMounted = vehicle instanceof net.minecraft.world.entity.vehicle.VehicleEntity
                || vehicle instanceof VehicleMountingEntity;
        }
        int renderedCount = 0;

        for (VehicleObjectClient vehicle : orderedVehicles) {
            // Null vehicles or null data are skipped here; the sort above tolerates them as well.
            if (vehicle == null || vehicle.getData() == null) {
                continue;
            }

            try {
                Vector3d vehiclePos = vehicle.getData().getTransform().getPosition();
                double distanceSq = cameraPos.distanceSquared(vehiclePos);

                // Skip far away vehicles
                if (distanceSq > MAX_RENDER_DISTANCE_SQ) {
                    continue;
                }

                // The block-entity stage draws block entities without a layer; the block stages
                // draw chunk geometry for the mapped layer and also pass the projection matrix.
                if (blockEntityStage) {
                    VehicleChunkRenderer.renderVehicleBlockEntities(
                        vehicle,
                        poseStack,
                        cameraPos.x, cameraPos.y, cameraPos.z,
                        mc, partialTick
                    );
                } else {
                    VehicleChunkRenderer.renderVehicleChunks(
                        vehicle,
                        layer,
                        poseStack,
                        cameraPos.x, cameraPos.y, cameraPos.z,
                        event.getProjectionMatrix(),
                        mc, partialTick
                    );
                }

                renderedCount++;

            } catch (Exception e) {
                // The error is logged per vehicle, and the loop moves on to the next one.
                LOGGER.error("Error rendering vehicle {}", vehicle.getData().getName(), e);
            }
        }

        // Only the block-entity pass flushes the shared buffer source, and it does so after every
        // vehicle has been queued into it.
        if (blockEntityStage) {
            mc.renderBuffers().bufferSource().endBatch();
        }
    }

    /**
     * Maps each block stage to its layer, for example AFTER_CUTOUT_BLOCKS to cutout(); any other
     * stage, including AFTER_BLOCK_ENTITIES, gives null.
     */
    public static RenderType renderLayer(net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage stage) {
        if (stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            return RenderType.solid();
        }
        if (stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS) {
            return RenderType.cutoutMipped();
        }
        if (stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            return RenderType.cutout();
        }
        if (stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return RenderType.translucent();
        }
        if (stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS) {
            return RenderType.tripwire();
        }
        return null;
    }
}
