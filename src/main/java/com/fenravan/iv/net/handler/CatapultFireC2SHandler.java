package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.CatapultFireC2S;
import com.fenravan.iv.world.entity.CatapultEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Fires the catapult the sending player rides.
 */
public class CatapultFireC2SHandler {
    /**
     * Queued onto the server thread; a player on no catapult, or on another one, gets no effect
     * and no message.
     */
    public static void handle(CatapultFireC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Only the catapult the player actually sits on may be fired.
            if (player.getVehicle() instanceof CatapultEntity catapult && catapult.getId() == packet.entityId()) {
                catapult.fireFromPlayer(player);
            }
        });
    }
}
