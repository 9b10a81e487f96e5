/*
 * Applies a server state update to a client vehicle that has already spawned. Work is queued on
 * the main thread: it reads position, rotation and linear and angular velocity from the packet,
 * finds the vehicle in the VehicleRegistry by id and passes the values on. Updates for an unknown
 * vehicle, or with no level loaded, are logged and dropped. Other failures are logged and rethrown
 * as NetworkPacketException, unlike the spawn handler, which swallows them.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.exception.NetworkPacketException;
import com.fenravan.iv.net.s2c.VehicleSyncS2C;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleSyncS2CHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleSyncS2CHandler.class);

    public static void handle(VehicleSyncS2C pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Minecraft mc = Minecraft.getInstance();
                ClientLevel level = mc.level;
                if (level == null) {
                    LOGGER.warn("Received VehicleSync packet without level context");
                    return;
                }

                UUID vehicleId = pkt.getVehicleId();
                Vector3d position = pkt.getPosition();
                Quaterniond rotation = pkt.getRotation();
                Vector3d velocity = pkt.getVelocity();
                Vector3d angularVelocity = pkt.getAngularVelocity();

                VehicleRegistry registry = VehicleRegistry.getInstance();
                // A sync that arrives before its matching spawn finds nothing here and is
                // discarded, not buffered.
                VehicleObjectClient clientVehicle = registry.getClientVehicle(vehicleId);

                if (clientVehicle == null) {
                    LOGGER.warn("Received sync for unknown vehicle {}, cannot update", vehicleId);
                    return;
                }

                // The argument order is position, velocity, rotation, angular velocity, which is
                // not the order the values were read in.
                clientVehicle.syncFromServerWithQuaternion(position, velocity, rotation, angularVelocity);

                LOGGER.debug("Vehicle {} synced: pos={}, vel={}", vehicleId, position, velocity);

            } catch (NullPointerException e) {
                LOGGER.error("🔴 Null pointer in VehicleSyncS2CHandler: {}", e.getMessage());
                // Rethrowing sends the failure out of the queued task after it has been logged.
                throw new NetworkPacketException("VehicleSyncS2C", "Null pointer during vehicle sync", e);
            } catch (Exception e) {
                LOGGER.error("🔴 Error handling VehicleSyncS2C: {}", e.getMessage(), e);
                throw new NetworkPacketException("VehicleSyncS2C", "Vehicle sync error: " + e.getMessage(), e);
            }
        });
    }
}
