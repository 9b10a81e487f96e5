/*
 * Applies authoritative vehicle state on the client. On the main thread it validates the packet
 * and its vehicle id, finds the client vehicle through VehicleRegistry, and checks that all four
 * motion vectors are present. It then hands those vectors to syncFromServer. An unknown vehicle
 * only produces a warning and the packet is dropped. Malformed packets raise
 * NetworkPacketException, which is caught and logged here. Null pointers and other unexpected
 * exceptions are logged and then rethrown, wrapped in NetworkPacketException.
 */
package com.fenravan.iv.net.handler.vehicle;

import com.fenravan.iv.net.exception.NetworkPacketException;
import com.fenravan.iv.net.s2c.vehicle.VehicleStateS2C;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;

import java.util.UUID;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleStateS2CHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(VehicleStateS2CHandler.class);

   public static void handle(VehicleStateS2C packet, IPayloadContext context) {
      context.enqueueWork(
         () -> {
            try {
               if (packet == null) {
                  throw new NetworkPacketException("VehicleStateS2C", "Received null packet");
               }

               UUID vehicleId = packet.getVehicleId();
               if (vehicleId == null) {
                  throw new NetworkPacketException("VehicleStateS2C", "Packet contains null vehicle ID");
               }

               VehicleObjectClient vehicle = VehicleRegistry.getInstance().getClientVehicle(vehicleId);
               // This is a skip, not an error: the packet is dropped, and nothing here retries it
               // or queues it for later.
               if (vehicle == null) {
                  LOGGER.warn("Received state sync for unknown vehicle: {}", vehicleId);
                  return;
               }

               if (packet.getPosition() == null
                  || packet.getVelocity() == null
                  || packet.getRotation() == null
                  || packet.getAngularVelocity() == null) {
                  throw new NetworkPacketException("VehicleStateS2C", "Packet missing required data for vehicle " + vehicleId);
               }

               // Only the four motion vectors reach the client vehicle. This handler does not read
               // the driver, engine, throttle or steering fields the packet also carries.
               vehicle.syncFromServer(packet.getPosition(), packet.getVelocity(), packet.getRotation(), packet.getAngularVelocity());
               LOGGER.debug("✅ Synced vehicle {} state: pos={}, vel={}", vehicleId, packet.getPosition(), packet.getVelocity());
            } catch (NetworkPacketException e) {
               LOGGER.error("🔴 Network packet error in VehicleStateS2C: {}", e.getMessage());
               LOGGER.debug("Packet error details:", e);
            } catch (NullPointerException e) {
               LOGGER.error("🔴 Null pointer in VehicleStateS2C handler", e);
               // This is rethrown from inside the queued task, so the failure escapes the task
               // instead of being swallowed like the validation errors above.
               throw new NetworkPacketException("VehicleStateS2C", "Null pointer during sync", e);
            } catch (Exception e) {
               LOGGER.error("🔴 Unexpected error handling VehicleStateS2C: {}", e.getMessage(), e);
               throw new NetworkPacketException("VehicleStateS2C", "Unexpected error: " + e.getMessage(), e);
            }
         }
      );
   }
}
