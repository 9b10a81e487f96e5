/*
 * On the end of each client tick, advances every client-side vehicle world through the
 * VehicleRegistry singleton, skipping the work when the registry is absent or has no client
 * vehicles. Every exception is logged and swallowed, so one failed tick does not stop later ticks.
 */
package com.fenravan.iv.world.vehicle.event;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.exception.VehicleException;
import com.fenravan.iv.world.vehicle.exception.VehicleRenderException;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleTickHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleTickHandler.class);

    /**
     * Subscribed for the client distribution only.
     */
    @EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
    public static class ClientEvents {

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            // VehicleRenderException is a VehicleException, so its handler must come first; render
            // and vehicle errors log only the message, while null pointers and other exceptions
            // log the full stack trace.
            try {
                VehicleRegistry registry = VehicleRegistry.getInstance();
                if (registry != null && registry.hasAnyClientVehicles()) {
                    registry.tickAllClientWorlds();
                }
            } catch (VehicleRenderException e) {
                LOGGER.warn("Render error during client vehicle tick: {}", e.getMessage());
            } catch (VehicleException e) {
                LOGGER.error("Vehicle error during client tick: {}", e.getMessage());
            } catch (NullPointerException e) {
                LOGGER.error("Null pointer during client vehicle tick (continuing)", e);
            } catch (Exception e) {
                LOGGER.error("Unexpected error during client vehicle tick (continuing)", e);
            }
        }
    }
}
