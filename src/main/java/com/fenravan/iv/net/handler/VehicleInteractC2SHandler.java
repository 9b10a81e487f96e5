/*
 * Server-side handling of a client's request to hit or use a block on a vehicle. The work runs on
 * the main thread through enqueueWork: it raycasts from the player onto vehicle blocks and checks
 * edit permission. An attack then breaks the hit block if the admission check passes, and any
 * other packet uses the block with the packet's hand. A per-player tick map limits this to one
 * raycast per game tick.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.event.VehicleBlockInteractionHandler;
import com.fenravan.iv.net.c2s.VehicleInteractC2S;
import com.fenravan.iv.world.vehicle.interaction.VehicleBlockInteraction;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class VehicleInteractC2SHandler {
    /**
     * Weak keys let an entry disappear once its player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Long> LAST_RAY_TICK = new WeakHashMap<>();

    private VehicleInteractC2SHandler() {}

    public static void handle(VehicleInteractC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player) || player.isSpectator()) return;
            long tick = player.serverLevel().getGameTime();
            // At most one raycast per player and game tick
            Long previous = LAST_RAY_TICK.put(player, tick);
            if (previous != null && previous == tick) return;
            VehicleBlockInteraction.VehicleBlockHitResult hit = VehicleBlockInteraction.raycastVehicleBlock(player,
                    player.level());
            if (hit == null || !VehicleBlockInteraction.mayEdit(hit, player)) return;
            if (packet.attack()) {
                if (VehicleBlockInteractionHandler.admitInteraction(player)) {
                    VehicleBlockInteraction.breakVehicleBlock(hit, player);
                }
            } else {
                VehicleBlockInteractionHandler.useVehicleBlock(player, hit, packet.hand());
            }
        });
    }
}
