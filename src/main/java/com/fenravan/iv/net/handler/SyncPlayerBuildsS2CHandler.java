package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.render.PlayerBuildPreviewRenderer;
import com.fenravan.iv.net.s2c.SyncPlayerBuildsS2C;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side handler for {@link SyncPlayerBuildsS2C}.
 *
 * Forwards the project list to {@link PlayerBuildPreviewRenderer}.
 * The work is enqueued via ctx.enqueueWork and only done on the
 * client distribution.
 */
public class SyncPlayerBuildsS2CHandler {

    public static void handle(SyncPlayerBuildsS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // This check keeps PlayerBuildPreviewRenderer from being loaded on a dedicated server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientHandler.apply(msg);
            }
        });
    }

    /**
     * The nested class holds the client-only reference, so it is resolved only when apply is
     * actually called.
     */
    private static final class ClientHandler {
        static void apply(SyncPlayerBuildsS2C msg) {
            PlayerBuildPreviewRenderer.setProjects(msg.projects());
        }
    }
}
