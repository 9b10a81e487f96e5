package com.fenravan.iv.event;

import com.fenravan.iv.client.input.ModKeyMappings;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles dismounting from VehicleMountingEntity.
 *
 * Shift is used for braking instead of dismounting. On the client this handler
 * cancels Shift dismounts and allows dismounting via the X key (or an explicit
 * dismount request).
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class VehicleDismountHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-VehicleDismountHandler");

    // Set when a dismount has been explicitly requested
    private static boolean dismountRequested = false;

    /**
     * Marks an explicit dismount request so the next dismount is allowed.
     */
    @OnlyIn(Dist.CLIENT)
    public static void requestDismount() {
        // The flag stays set until a dismount consumes it or resetDismountRequest is called, so
        // one request allows exactly one later dismount.
        dismountRequested = true;
    }

    /**
     * Clears the dismount request.
     */
    public static void resetDismountRequest() {
        dismountRequested = false;
    }

    /**
     * Check if dismount was explicitly requested (via X key).
     */
    public static boolean isDismountRequested() {
        return dismountRequested;
    }

    /**
     * Uses HIGHEST priority so the dismount can be cancelled before other handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityMount(EntityMountEvent event) {
        // Mount events pass straight through; only the dismount direction is intercepted.
        if (event.isMounting()) {
            return; // Only handle dismounting
        }

        Entity mountedEntity = event.getEntityBeingMounted();
        Entity dismountingEntity = event.getEntityMounting();

        // Only handle dismounts from a vehicle mounting entity
        if (!(mountedEntity instanceof VehicleMountingEntity)) {
            return;
        }

        // Only handle player dismounts
        if (!(dismountingEntity instanceof Player player)) {
            return;
        }

        // On server: nothing to do here
        if (!player.level().isClientSide) {
            // Server-side dismounts are never cancelled here; the Shift check below reads client
            // key state, which exists only on the client.
            return;
        }

        // CLIENT SIDE
        var mc = Minecraft.getInstance();

        // Either the key being held now or an earlier request is enough; both paths clear the
        // request so it cannot allow a second dismount.
        boolean xKeyPressed = ModKeyMappings.VEHICLE_DISMOUNT.isDown();

        // If X key is pressed or we've requested dismount, allow it
        if (xKeyPressed || dismountRequested) {
            LOGGER.info("Player {} requested dismount via X key", player.getName().getString());
            // Reset for next time
            resetDismountRequest();
            return; // Allow dismount to proceed
        }

        // Player didn't press X - check if they pressed Shift (braking key)
        boolean shiftHeld = mc.options.keyShift.isDown();

        // Shift is held but X wasn't pressed - cancel automatic dismount
        if (shiftHeld) {
            // Cancelling only when Shift is held means dismounts with neither X nor Shift down
            // still go through.
            event.setCanceled(true);
            LOGGER.debug("Cancelled automatic Shift dismount - player is braking, not dismounting");
        }

        // Otherwise the dismount proceeds
    }
}
