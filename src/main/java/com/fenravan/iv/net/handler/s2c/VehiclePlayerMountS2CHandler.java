package com.fenravan.iv.net.handler.s2c;

import com.fenravan.iv.client.data.ClientVehicleTracker;
import com.fenravan.iv.net.s2c.VehiclePlayerMountS2C;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side handler for {@link VehiclePlayerMountS2C}.
 * Records in {@link ClientVehicleTracker} which player is riding which vehicle,
 * or clears the entry when the player dismounts.
 */
public final class VehiclePlayerMountS2CHandler {

    private VehiclePlayerMountS2CHandler() {}

    /**
     * The mounting flag selects the update: record the player-to-vehicle pair, or remove the
     * player's entry.
     */
    public static void handle(VehiclePlayerMountS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (packet.isMounting()) {
                ClientVehicleTracker.mountVehicle(
                        packet.getPlayerUUID(),
                        packet.getVehicleId()
                );
            } else {
                // Dismounting needs only the player UUID; the packet's vehicle id is not read on
                // this path.
                ClientVehicleTracker.dismountVehicle(packet.getPlayerUUID());
            }
        });
    }
}
