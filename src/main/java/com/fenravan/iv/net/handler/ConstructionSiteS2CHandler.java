/*
 * Applies a construction-site preview packet on the client. It passes the packet to
 * ConstructionSitePreviewRenderer on the main thread, and only when running on the client
 * distribution.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.render.ConstructionSitePreviewRenderer;
import com.fenravan.iv.net.s2c.ConstructionSiteS2C;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ConstructionSiteS2CHandler {
    private ConstructionSiteS2CHandler() {}

    public static void handle(ConstructionSiteS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The distribution check keeps the client-only renderer from being called on a
            // dedicated server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                Client.apply(packet);
            }
        });
    }

    /**
     * Only this nested holder refers to the renderer class, so the renderer is touched only when
     * the client branch runs.
     */
    private static final class Client {
        static void apply(ConstructionSiteS2C packet) {
            ConstructionSitePreviewRenderer.apply(packet);
        }
    }
}
