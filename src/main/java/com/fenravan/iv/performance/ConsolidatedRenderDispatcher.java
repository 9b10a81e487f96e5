package com.fenravan.iv.performance;

import com.fenravan.iv.client.event.ConstructionRenderEvent;
import com.fenravan.iv.client.event.VehicleCollisionDebugEvent;
import com.fenravan.iv.client.event.VehicleRenderEventHandler;
import com.fenravan.iv.client.event.WaypointDebugEvent;
import com.fenravan.iv.client.render.BuildPreviewRenderHandler;
import com.fenravan.iv.client.render.BuildPreviewRenderer;
import com.fenravan.iv.client.renderer.CameraMiniRenderer;
import com.fenravan.iv.client.renderer.VehicleCollisionDebugRenderer;
import com.fenravan.iv.client.renderer.WaypointDebugRenderer;
import com.fenravan.iv.world.vehicle.VehicleRegistry;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consolidated render dispatcher — single GAME-bus listener for the
 * client-side RenderLevelStageEvent handlers.
 *
 * <p>Routes each stage to:
 * <ol>
 *   <li>{@link VehicleRenderEventHandler} — its render layer stages and AFTER_BLOCK_ENTITIES</li>
 *   <li>{@link BuildPreviewRenderHandler} — AFTER_TRANSLUCENT_BLOCKS stage</li>
 *   <li>{@link ConstructionRenderEvent} — AFTER_ENTITIES stage</li>
 *   <li>{@link WaypointDebugEvent} — AFTER_ENTITIES stage (only when toggled)</li>
 *   <li>{@link VehicleCollisionDebugEvent} — AFTER_ENTITIES stage (only when toggled)</li>
 *   <li>{@link CameraMiniRenderer} — AFTER_LEVEL stage, the security cameras' views</li>
 * </ol>
 *
 * <p>Each renderer call is isolated so that an error in one does not stop the others.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class ConsolidatedRenderDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsolidatedRenderDispatcher.class);

    private ConsolidatedRenderDispatcher() {}

    /**
     * Routes the single RenderLevelStageEvent to all relevant renderers
     * based on the stage.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();

        // ── Security camera feeds (AFTER_LEVEL, once a frame) ──
        if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            try {
                CameraMiniRenderer.captureAll(event.getPartialTick());
            } catch (Exception e) {
                LOGGER.error("Camera capture error", e);
            }
            return;
        }

        // ── Vehicle rendering ──
        if (VehicleRenderEventHandler.renderLayer(stage) != null
                || stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            // Only run vehicle renderers if we're in a level
            // and the registry has client vehicles in this dimension.
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && VehicleRegistry.getInstance().hasClientVehicles(mc.level.dimension())) {
                try {
                    VehicleRenderEventHandler.dispatchRender(event);
                } catch (Exception e) {
                    LOGGER.error("Vehicle render error", e);
                }
            }
            // Without this return, vehicle stages would fall through to the checks below; only
            // AFTER_TRANSLUCENT_BLOCKS needs to continue.
            if (stage != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        }

        // ── Build preview rendering (AFTER_TRANSLUCENT_BLOCKS) ──
        if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // A disabled preview returns before any other stage work, which is fine because
            // AFTER_TRANSLUCENT_BLOCKS has no later handler here.
            if (!BuildPreviewRenderer.getInstance().isEnabled()) return;
            try {
                BuildPreviewRenderHandler.dispatchRender(event);
            } catch (Exception e) {
                LOGGER.error("Build preview render error", e);
            }
            return;
        }

        // ── Entity debug rendering (AFTER_ENTITIES) ──
        if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            Minecraft mc = Minecraft.getInstance();
            // All AFTER_ENTITIES renderers are skipped until both level and player exist.
            if (mc.level == null || mc.player == null) return;

            // Construction markers
            try {
                ConstructionRenderEvent.dispatchRender(event);
            } catch (Exception e) {
                LOGGER.error("Construction render error", e);
            }

            // Waypoint debug overlay — only when toggled
            if (WaypointDebugRenderer.isEnabled()) {
                try {
                    WaypointDebugEvent.dispatchRender(event);
                } catch (Exception e) {
                    LOGGER.error("Waypoint debug render error", e);
                }
            }

            // Vehicle collision debug overlay — only when toggled
            if (VehicleCollisionDebugRenderer.isEnabled()) {
                try {
                    VehicleCollisionDebugEvent.dispatchRender(event);
                } catch (Exception e) {
                    LOGGER.error("Collision debug render error", e);
                }
            }
        }
    }
}
