/*
 * Flips a drill vehicle's drill on or off at the request of the player riding it, then shows the
 * new state in the action bar. The packet carries only an entity id and no desired state, so the
 * server inverts whatever the drill currently holds. The work is queued onto the main thread.
 * There the sender must be a live ServerPlayer and must be riding the resolved drill and listed
 * among its passengers. The drill must also be within 20 blocks. If the drill has an owner, the
 * sender must be that owner or hold permission level 2.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.DrillVehicleControlC2S;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DrillVehicleControlC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrillVehicleControlC2SHandler.class);

    /**
     * The private constructor allows no instances, because handlePacket is static.
     */
    private DrillVehicleControlC2SHandler() {}

    public static void handlePacket(DrillVehicleControlC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive()) {
                return;
            }
            Entity resolved = player.serverLevel().getEntity(packet.entityId());
            // Squared distances are compared to avoid a square root. For example, a rider 15
            // blocks away gives 225, which is within 400 and passes, while 21 blocks gives 441 and
            // is rejected.
            if (!(resolved instanceof DrillVehicleEntity drill)
                    || player.getVehicle() != drill
                    || !drill.getPassengers().contains(player)
                    || player.distanceToSqr(drill) > 20.0D * 20.0D) {
                LOGGER.warn("Rejected drill control from {} for entity {}", player.getGameProfile().getName(), packet.entityId());
                return;
            }
            // A drill with a null owner accepts any rider that passed the checks above.
            if (drill.getOwnerUUID() != null && !drill.isOwnedBy(player.getUUID()) && !player.hasPermissions(2)) {
                LOGGER.warn("Rejected non-owner drill control from {}", player.getGameProfile().getName());
                return;
            }

            boolean enabled = !drill.isDrillEnabled();
            drill.setDrillEnabled(enabled);
            // The true argument sends the text to the action bar overlay rather than to chat.
            player.displayClientMessage(Component.translatable(enabled
                            ? "message.iv.drill_vehicle.enabled"
                            : "message.iv.drill_vehicle.disabled"),
                    true);
        });
    }
}
