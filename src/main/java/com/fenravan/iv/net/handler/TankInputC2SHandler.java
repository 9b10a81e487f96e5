/*
 * Applies a tank driver's turret, fire and hatch input on the server. The queued task looks up the
 * entity id from the packet and ignores anything that is not a TankEntity or is not the vehicle
 * the sender is riding. For a valid tank it always aims the turret, and fires or toggles the hatch
 * only when those flags are set.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.TankInputC2S;
import com.fenravan.iv.world.entity.vehicle.TankEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TankInputC2SHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(
        TankInputC2SHandler.class
    );

    /**
     * Empfängt Panzer-Input vom Client und leitet ihn an die Entity weiter
     */
    public static void handlePacket(
        TankInputC2S packet,
        IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            try {
                ServerPlayer player = (ServerPlayer) context.player();
                if (player == null) return;

                // Entity holen
                Entity entity = player
                    .level()
                    .getEntity(packet.entityId());
                // An unknown id or an entity of another type is dropped without any log message.
                if (!(entity instanceof TankEntity tank)) return;

                // Sicherheitscheck: Fahrer muss im Panzer sitzen
                if (player.getVehicle() != tank) {
                    LOGGER.warn(
                        "Player {} tried to control tank {} without riding it",
                        player.getName().getString(),
                        packet.entityId()
                    );
                    return;
                }

                // Input an Entity weiterleiten
                tank.aimTurret(
                    packet.turretTargetYaw(),
                    packet.gunTargetPitch()
                );

                // Fire and the hatch toggle are separate flags, so one packet can trigger both
                // after aiming.
                if (packet.fire()) {
                    tank.fire();
                }

                if (packet.toggleHatch()) {
                    tank.toggleHatch();
                }
            } catch (Exception e) {
                // Exceptions are logged with their message only, so a failing packet stops here
                // and goes no further.
                LOGGER.error("Error handling TankInputC2S: {}", e.getMessage());
            }
        });
    }
}
