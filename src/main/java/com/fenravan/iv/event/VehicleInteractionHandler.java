/*
 * Sends server-side player clicks on a VehicleEntity to the vehicle's own interact method, and
 * cancels the event when the vehicle reports the action as consumed.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public class VehicleInteractionHandler {

    @SubscribeEvent
    public static void onPlayerInteractWithEntity(PlayerInteractEvent.EntityInteract event) {
        // Client-side events are skipped, so the vehicle decides only on the server.
        if (event.getLevel().isClientSide) return;
        
        if (event.getTarget() instanceof VehicleEntity vehicle) {
            InteractionResult result = vehicle.interact(event.getEntity(), event.getHand());
            if (result.consumesAction()) {
                // If the action is not consumed, the event continues unchanged.
                event.setCanceled(true);
            }
        }
    }
}
