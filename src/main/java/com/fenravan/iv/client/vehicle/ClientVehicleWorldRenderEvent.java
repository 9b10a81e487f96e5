/*
 * Draws every active client-side vehicle each frame, during the level render stage that follows
 * translucent blocks. onWorldRender checks the stage and camera and returns early when the
 * registry holds no client vehicles. Otherwise it times the frame through VehicleDebugSystem and
 * passes the pose stack, buffer source and partial tick to renderAllVehicles. That method calls
 * renderVehicle for each active vehicle, which checks the vehicle's data and block map before
 * handing the whole vehicle to RotatedVehicleRenderer. The static initialized flag is only ever
 * set to true, never cleared, and exceptions are caught at each level so one failing vehicle does
 * not stop the frame.
 */
package com.fenravan.iv.client.vehicle;

import com.fenravan.iv.debug.VehicleDebugSystem;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.render.RotatedVehicleRenderer;

import java.util.Collection;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client Vehicle World Renderer
 * 
 * Aufgabe:
 * - Rendert alle Client-seitigen Fahrzeuge aus der VehicleRegistry
 * - Integriert RotatedVehicleRenderer für Y-Achsen-Rotation
 */
@OnlyIn(Dist.CLIENT)
public class ClientVehicleWorldRenderEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientVehicleWorldRenderEvent.class);
    
    // ========== RENDERING STATE ==========
    
    private static boolean initialized = false;
    
    /**
     * Event Handler for World Rendering
     */
    public static void onWorldRender(RenderLevelStageEvent event) {
        // Only render after translucent blocks are rendered
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        var camera = event.getCamera();
        // A missing camera or camera position skips the whole frame before any registry or debug
        // work is done.
        if (camera == null || camera.getPosition() == null) return;

        Collection<VehicleObjectClient> vehicles = VehicleRegistry.getInstance().getAllClientVehicles();
        // An empty registry returns before the debug timer starts, so frames without vehicles
        // record no render timing; the flag is still marked initialized.
        if (vehicles.isEmpty()) {
            if (!initialized) {
                initialized = true;
            }
            return;
        }
        
        // Performance monitoring only for mounted players (avoids spam)
        boolean isPlayerMounted = isLocalPlayerMounted();
        // Render events are reported to the debug system only while the local player rides a
        // vehicle, but the timer below runs either way.
        if (isPlayerMounted) {
            VehicleDebugSystem.onRenderEvent();
        }
        
        // The returned start value must reach endRenderTimer in the finally block, which runs on
        // every exit from the try, including the early return when render buffers are missing.
        long renderStartTime = VehicleDebugSystem.startRenderTimer("onWorldRender");
        
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.renderBuffers() == null) return;
            
            var poseStack = event.getPoseStack();
            var bufferSource = mc.renderBuffers().bufferSource();
            
            // The fraction of the current game tick that has elapsed, passed unchanged down to
            // RotatedVehicleRenderer.
            float partialTicks = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            
            // Render all active client vehicles
            renderAllVehicles(poseStack, bufferSource, partialTicks);
            
        } catch (Exception e) {
            // renderAllVehicles catches its own exceptions, so this handler mainly covers failures
            // while reading the buffers, pose stack or partial tick from the event.
            LOGGER.error("\ud83d\udd34 Error rendering vehicles", e);
            // Debug-Error für gemounteten Player
            if (isPlayerMounted) {
                // The critical-error path is only taken for a mounted player, matching the debug
                // reporting above.
                VehicleDebugSystem.logCriticalError("CRITICAL ERROR rendering vehicles", e);
            }
        } finally {
            // Ende des Performance-Monitorings mit Messwert
            VehicleDebugSystem.endRenderTimer("onWorldRender", renderStartTime);
        }
    }
    
    /**
     * Marks the render system as initialized once vehicles exist
     */
    private static void logVehicleRenderInfo() {
        Collection<VehicleObjectClient> vehicles = VehicleRegistry.getInstance().getAllClientVehicles();
        // Has no effect on an empty registry or once the flag is already set.
        if (!vehicles.isEmpty() && !initialized) {
            initialized = true;
        }
    }

    /**
     * Render all active client vehicles
     */
    private static void renderAllVehicles(
            com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource bufferSource,
            float partialTicks) {

        try {
            // Get all client vehicles from registry
            Collection<VehicleObjectClient> vehicles =
                VehicleRegistry.getInstance().getAllClientVehicles();

            // The registry is read again here; an empty result returns without touching the flag.
            if (vehicles.isEmpty()) {
                return; // Silent return
            }

            // Mounted state is read once per frame and passed to every vehicle rather than queried
            // per vehicle.
            boolean isPlayerMounted = isLocalPlayerMounted();
            int activeCount = 0;

            for (VehicleObjectClient vehicle : vehicles) {
                // Inactive vehicles are neither drawn nor counted; activeCount only decides
                // whether the flag below gets set.
                if (vehicle.isActive()) {
                    activeCount++;
                    renderVehicle(vehicle, poseStack, bufferSource, partialTicks, isPlayerMounted);
                }
            }

            if (!initialized && activeCount > 0) {
                initialized = true;
            }

        } catch (Exception e) {
            // Only the exception message is logged here, without the stack trace, unlike the
            // per-vehicle handler.
            LOGGER.error("Error rendering all vehicles: {}", e.getMessage());
        }
    }

    /**
     * Render single vehicle using our rotated renderer
     */
    private static void renderVehicle(
            VehicleObjectClient vehicle,
            com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource bufferSource,
            float partialTicks,
            boolean isPlayerMounted) {

        try {
            // Data validation
            if (vehicle.getData() == null) {
                return;
            }

            if (vehicle.getData().getChunkManager() == null) {
                return;
            }

            Map<BlockPos, BlockState> blockStructure = vehicle.getData().getChunkManager().getAllBlockStates();
            if (blockStructure == null || blockStructure.isEmpty()) {
                return;
            }

            Minecraft mc = Minecraft.getInstance();
            // The camera position comes from the game renderer's main camera, not from the event,
            // and is passed as separate x, y, z values.
            var camPos = mc.gameRenderer.getMainCamera().getPosition();
            
            RotatedVehicleRenderer.renderVehicle(
                vehicle, poseStack, bufferSource, 
                15728880, // full bright
                camPos.x, camPos.y, camPos.z, // camera position
                partialTicks, isPlayerMounted
            );

        } catch (Exception e) {
            // The name lookup guards against a null vehicle or data so that building the log
            // message cannot throw inside the catch.
            LOGGER.error("\ud83d\udd34 Error rendering vehicle {}",
                vehicle != null && vehicle.getData() != null ? vehicle.getData().getName() : "UNKNOWN", e);
        }
    }
    
    /**
     * Render a single block at given position
     */
    private static void renderBlock(BlockPos pos, BlockState blockState,
                                     com.mojang.blaze3d.vertex.PoseStack poseStack,
                                     net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                     float partialTicks) {
        try {
            Minecraft mc = Minecraft.getInstance();
            var blockRenderer = mc.getBlockRenderer();
            
            // Push matrix for this block
            poseStack.pushPose();
            
            // Translate to block position
            poseStack.translate(pos.getX(), pos.getY(), pos.getZ());
            
            // Uses a fixed full-bright light value with no overlay, so the world's actual light at
            // pos has no effect.
            blockRenderer.renderSingleBlock(
                blockState,
                poseStack,
                bufferSource,
                15728880, // full bright
                OverlayTexture.NO_OVERLAY
            );
            
            // Pop matrix
            poseStack.popPose();
        } catch (Exception e) {
            LOGGER.error("Error rendering block at {}", pos, e);
        }
    }

    /**
     * Get count of currently visible vehicles
     */
    public static int getVisibleVehicleCount() {
        // Counts every client vehicle in the registry, active or not, so it can be larger than the
        // number actually drawn.
        return VehicleRegistry.getInstance().getAllClientVehicles().size();
    }

    /**
     * Check if local player is mounted in any vehicle
     */
    private static boolean isLocalPlayerMounted() {
        return com.fenravan.iv.client.data.ClientVehicleTracker.isLocalPlayerMounted();
    }
}
