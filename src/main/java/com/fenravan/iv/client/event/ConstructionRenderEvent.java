package com.fenravan.iv.client.event;

import com.fenravan.iv.client.minimap.MapEntityTracker;
import com.fenravan.iv.client.renderer.ConstructionVisualizationRenderer;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders builder task visualization.
 *
 * Caches the list of nearby builders and rescans it every 10 render frames
 * while builders exist (every 120 frames otherwise). Builders further than
 * 128 blocks away are skipped.
 */
public class ConstructionRenderEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConstructionRenderEvent.class);

    public static void register() {
        // No-op
    }

    // Cache for builder scan results
    private static List<BuilderEntity> cachedBuilders = Collections.emptyList();
    private static int frameCounter = 0;
    private static final int QUERY_INTERVAL_ACTIVE = 10;   // When builders exist: scan every 10 frames
    private static final int QUERY_INTERVAL_IDLE = 120;  // When no builders: scan every 120 frames

    /**
     * Dispatch render event for builder visualization (NeoForge RenderLevelStageEvent).
     * Caches builder list between scans for smooth rendering.
     */
    public static void dispatchRender(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();

        // Safety checks
        if (mc.level == null || !mc.level.isClientSide || mc.player == null) {
            return;
        }

        try {
            Level level = mc.level;
            // Counts rendered frames, not game ticks, so scan frequency follows frame rate.
            frameCounter++;

            // Use longer interval when no builders exist, shorter when builders found
            int currentInterval = cachedBuilders.isEmpty() ? QUERY_INTERVAL_IDLE : QUERY_INTERVAL_ACTIVE;

            if (frameCounter >= currentInterval) {
                // Reset before scanning so a thrown scan still waits a full interval before
                // retrying.
                frameCounter = 0;

                // Scan builders from client entity tracker (16384 = 128 blocks squared)
                List<BuilderEntity> builders = new ArrayList<>();
                double maxDistSq = 128 * 128;  // 16384

                // Only entities the tracker lists as builders are considered; an id the level no
                // longer resolves gives null and fails the instanceof check.
                for (int entityId : MapEntityTracker.getInstance().getEntityIdsByType(MapEntityTracker.TrackedEntityType.BUILDER)) {
                    Entity entity = level.getEntity(entityId);
                    if (entity instanceof BuilderEntity builder) {
                        if (builder.isAlive() && builder.distanceToSqr(mc.player) <= maxDistSq) {
                            builders.add(builder);
                        }
                    }
                }

                // Replaced wholesale, so an empty scan result switches the next interval to the
                // idle value.
                cachedBuilders = builders;
            }

            if (cachedBuilders.isEmpty()) {
                return;  // Early exit if no builders
            }

            PoseStack poseStack = event.getPoseStack();
            Camera camera = mc.gameRenderer.getMainCamera();
            MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
            // Full-bright packed light, so markers look the same in darkness.
            int packedLight = 0xF000F0;

            boolean renderedAny = false;

            for (BuilderEntity builder : cachedBuilders) {
                try {
                    // Cached builders may have moved since last scan, so re-check distance every frame
                    if (builder.distanceToSqr(mc.player) > 128 * 128) {
                        continue;
                    }

                    // Skip if no task
                    if (!builder.hasActiveTask()) {
                        continue;
                    }

                    BlockPos targetBlock = builder.getTargetBlock();
                    // Task progress is read as a 0 to 100 value; for example 45 becomes 0.45.
                    float progress = builder.getTaskProgress() / 100.0f;
                    String taskName = builder.getCurrentTaskName();

                    if (targetBlock != null) {
                        // Calculate position relative to the camera
                        double renderX = targetBlock.getX() - camera.getPosition().x;
                        double renderY = targetBlock.getY() - camera.getPosition().y;
                        double renderZ = targetBlock.getZ() - camera.getPosition().z;

                        // Render progress marker
                        ConstructionVisualizationRenderer.renderConstructionMarker(
                            renderX, renderY + 1.5, renderZ,
                            0.8f,  // Scale
                            progress,
                            taskName != null ? taskName : "Building...",
                            poseStack,
                            bufferSource,
                            packedLight,
                            event.getPartialTick().getGameTimeDeltaTicks()
                        );

                        // Render block highlight
                        ConstructionVisualizationRenderer.renderBlockHighlight(
                            renderX, renderY, renderZ,
                            poseStack,
                            bufferSource,
                            progress
                        );

                        // Set only when something was drawn, so frames where every builder was
                        // skipped never flush the shared buffer.
                        renderedAny = true;
                    }
                } catch (Exception e) {
                    // Individual builder error - don't spam logs
                    LOGGER.warn("[ConstructionRender] Error processing builder: {}", e.getMessage());
                }
            }

            // Flush buffer if anything was rendered
            if (renderedAny) {
                // Draws the queued marker and highlight geometry now instead of leaving it to a
                // later flush of the shared buffer.
                bufferSource.endBatch();
            }

        } catch (Exception e) {
            // A failure anywhere outside a single builder skips the whole frame but leaves the
            // cached list and counter as they were.
            LOGGER.error("Error rendering builder visualizations", e);
        }
    }
}
