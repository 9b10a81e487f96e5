/*
 * Shows a build preview on the client when the server sends one. On the main thread the packet is
 * converted to BuildBlockEntry objects. An empty list clears the current preview; otherwise the
 * entries replace the preview held by the BuildPreviewRenderer singleton. When no renderer
 * instance exists, only a warning is logged.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.client.render.BuildPreviewRenderer;
import com.fenravan.iv.net.s2c.ShowBuildPreviewS2C;

import java.util.List;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for build preview packets.
 */
public class ShowBuildPreviewS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShowBuildPreviewS2CHandler.class);

    public static void handle(ShowBuildPreviewS2C packet, IPayloadContext context) {
        // Logged as soon as the packet arrives, before the queued work runs.
        LOGGER.info("✓ Received ShowBuildPreviewS2C packet with {} blocks", packet.blocks().size());

        context.enqueueWork(() -> {
            List<BuildBlockEntry> buildBlocks = packet.toBuildBlocks();
            LOGGER.info("✓ Converted to {} BuildBlockEntry objects", buildBlocks.size());

            // An empty block list is how the server asks for the preview to be removed.
            if (buildBlocks.isEmpty()) {
                LOGGER.info("✓ Empty blocks list - CLEARING preview");
                BuildPreviewRenderer renderer = BuildPreviewRenderer.getInstance();
                if (renderer != null) {
                    renderer.clearPreview();
                    LOGGER.info("✓ Preview cleared successfully");
                } else {
                    LOGGER.warn("⚠ BuildPreviewRenderer not available!");
                }
                return;
            }

            // Log first few blocks
            LOGGER.info("✓ Preview blocks sample (first 5):");
            // Math.min keeps the sample loop inside lists shorter than five; a list of 3 logs
            // entries 0 to 2.
            for (int i = 0; i < Math.min(5, buildBlocks.size()); i++) {
                BuildBlockEntry entry = buildBlocks.get(i);
                LOGGER.info("  - Block {}: {} at {}",
                    i,
                    entry.getBlockState().getBlock().getName().getString(),
                    entry.getPosition());
            }

            // Always set preview in client
            BuildPreviewRenderer renderer = BuildPreviewRenderer.getInstance();
            if (renderer != null) {
                // Passes the whole converted list to the renderer, replacing whatever preview it
                // held before.
                renderer.setPreviewBlocks(buildBlocks);
                LOGGER.info("✓ Preview renderer updated with {} blocks", buildBlocks.size());
            } else {
                LOGGER.warn("⚠ BuildPreviewRenderer not available!");
            }
        });
    }
}
