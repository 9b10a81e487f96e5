/*
 * On the server thread, dismounts the sender only when its current vehicle is a seat entity whose
 * vehicle id equals the id in the packet. A null id or any other vehicle leaves the player riding.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.packet.VehicleDismountPacket;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Lets the player off the seat of the vehicle the dismount request names.
 */
public class VehicleDismountPacketHandler {
    public static void handlePacket(VehicleDismountPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (player.getVehicle() instanceof VehicleMountingEntity seat
                    && packet.vehicleId() != null && packet.vehicleId().equals(seat.getVehicleId())) {
                player.stopRiding();
            }
        });
    }
}
