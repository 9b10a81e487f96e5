/*
 * Client handler that, on the main client thread, logs the received position and scale at debug
 * level and passes them to the MushroomCloudManager singleton to spawn the cloud effect there.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.fx.MushroomCloudManager;
import com.fenravan.iv.net.s2c.MushroomCloudS2C;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for MushroomCloudS2C packets.
 * Spawns client-side mushroom cloud particle effects.
 */
public class MushroomCloudS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(MushroomCloudS2CHandler.class);

    public static void handle(MushroomCloudS2C msg, IPayloadContext ctx) {
        // Deferred to the client main thread, where the effect manager is used.
        ctx.enqueueWork(() -> {
            LOGGER.debug("Spawning mushroom cloud at ({}, {}, {}) with scale {}", 
                msg.x(), msg.y(), msg.z(), msg.scale());
            MushroomCloudManager.getInstance()
                .spawnCloud(msg.x(), msg.y(), msg.z(), msg.scale());
        });
    }
}
