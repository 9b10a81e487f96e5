/*
 * Handles a client's request to open a vehicle's inventory screen on the server. handlePacket
 * queues work on the server thread, resolves the sent entity id to a VehicleEntity in the player's
 * current level, and calls tryOpenInventory with the vehicle as its own access target, then logs
 * the outcome. tryOpenInventory checks the target, then distance, then ownership, in that order.
 * For drills and bulldozers it first halts their activity and joins the fuel container with the
 * cargo container. It then opens a VehicleInventoryMenu, and the client is sent the entity id and
 * cargo slot count so it can build the same layout.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.OpenVehicleInventoryC2S;
import com.fenravan.iv.world.entity.vehicle.BulldozerEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.DrillVehiclePart;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.inventory.VehicleInventoryMenu;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenVehicleInventoryC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenVehicleInventoryC2SHandler.class);
    /**
     * Measured with distanceTo, the straight-line distance between entities in blocks; a player 6
     * blocks from the target gets TOO_FAR unless riding the vehicle.
     */
    private static final double MAX_ACCESS_DISTANCE = 5.0D;

    /**
     * Returned so callers can tell which check stopped the open; handlePacket logs every value
     * except NOT_OWNER.
     */
    public enum OpenResult {
        OPENED,
        INVALID_TARGET,
        TOO_FAR,
        NOT_OWNER
    }
    
    public static void handlePacket(OpenVehicleInventoryC2S packet, IPayloadContext context) {
        // enqueueWork moves the lambda onto the main server thread, because entity lookup and menu
        // opening touch world state that the network thread must not use.
        context.enqueueWork(() -> {
            try {
                ServerPlayer player = (ServerPlayer)context.player();
                
                if (player == null) {
                    return; // Silently ignore if player is invalid
                }
                
                // The id comes from the client and is looked up only in the player's own level, so
                // a vehicle in another dimension resolves to null and is reported as a
                // non-vehicle.
                Entity requestedEntity = player.level().getEntity(packet.entityId());
                if (!(requestedEntity instanceof VehicleEntity vehicle)) {
                    LOGGER.warn("Player {} tried to open inventory of non-vehicle entity {}", 
                        player.getName().getString(), packet.entityId());
                    return;
                }

                // The vehicle is passed as both vehicle and access target, so the part branch in
                // tryOpenInventory never applies on this path.
                OpenResult result = tryOpenInventory(player, vehicle, vehicle);
                if (result == OpenResult.TOO_FAR) {
                    LOGGER.warn("Player {} is too far from vehicle {} to open inventory", 
                        player.getName().getString(), packet.entityId());
                } else if (result == OpenResult.INVALID_TARGET) {
                    LOGGER.warn("Player {} supplied an invalid inventory access target for vehicle {}", 
                        player.getName().getString(), packet.entityId());
                } else if (result == OpenResult.OPENED) {
                    LOGGER.debug("Opened vehicle inventory for player {} on vehicle {}", 
                        player.getName().getString(), packet.entityId());
                }
                
            } catch (Exception e) {
                // Only the message is logged, without a stack trace, and the exception is not
                // rethrown out of the queued task.
                LOGGER.error("Error handling OpenVehicleInventoryC2S: {}", e.getMessage());
            }
        });
    }

    /**
     * Also accepts a separate accessTarget, which lets a caller open the inventory through a drill
     * part instead of the vehicle body.
     */
    public static OpenResult tryOpenInventory(ServerPlayer player, VehicleEntity vehicle, Entity accessTarget) {
        if (player == null || vehicle == null || accessTarget == null
            || player.isRemoved() || vehicle.isRemoved()
            || player.level() != vehicle.level()
            || accessTarget.level() != vehicle.level()) {
            return OpenResult.INVALID_TARGET;
        }
        // A target other than the vehicle itself is valid only if it is a DrillVehiclePart whose
        // parent is this exact drill and which is flagged as fuel access; a part of another drill
        // or a non-fuel part gives INVALID_TARGET.
        boolean validAccessTarget = accessTarget == vehicle;
        if (accessTarget instanceof DrillVehiclePart part) {
            validAccessTarget = vehicle instanceof DrillVehicleEntity drill
                && part.getParent() == drill
                && part.isFuelAccess();
        }
        if (!validAccessTarget) {
            return OpenResult.INVALID_TARGET;
        }
        // Riders skip the range check. Distance is taken to the access target, so a fuel part can
        // count as in reach even when the vehicle's own position is more than 5 blocks away.
        if (player.getVehicle() != vehicle && player.distanceTo(accessTarget) > MAX_ACCESS_DISTANCE) {
            return OpenResult.TOO_FAR;
        }

        UUID owner = vehicle.getOwnerUUID();
        // Permission level 2 or higher bypasses ownership; a vehicle with no owner UUID can only
        // be opened by such players.
        if (!player.hasPermissions(2) && (owner == null || !owner.equals(player.getUUID()))) {
            return OpenResult.NOT_OWNER;
        }

        int cargoSlots = 0;
        Container fuelInventory = vehicle.getFuelInventory();
        // The drill is switched off, its target cleared and all six inputs released so it stops
        // acting while the menu is open. CompoundContainer lists fuel slots first and cargo after;
        // for example, with 2 fuel slots and 27 cargo slots, cargo occupies menu slots 2 to 28.
        if (vehicle instanceof DrillVehicleEntity drill) {
            drill.setDrillEnabled(false);
            drill.setTargetPos(null);
            drill.setInput(false, false, false, false, false, false);
            cargoSlots = drill.getDrillCargo().getContainerSize();
            fuelInventory = new CompoundContainer(vehicle.getFuelInventory(), drill.getDrillCargo());
        } else if (vehicle instanceof BulldozerEntity bulldozer) {
            // Bulldozers get the same fuel-then-cargo layout, with their own preparation step run
            // before the cargo is read.
            bulldozer.prepareForInventoryAccess();
            cargoSlots = bulldozer.getFragmentCargo().getContainerSize();
            fuelInventory = new CompoundContainer(vehicle.getFuelInventory(), bulldozer.getFragmentCargo());
        }
        // Lambdas below need effectively final copies of the values chosen in the branches above.
        int finalCargoSlots = cargoSlots;
        final Container finalFuelInventory = fuelInventory;

        // The server builds the menu over the real containers, while the buffer writer sends the
        // vehicle id and cargo slot count so the client can build its matching menu; the client
        // must read them in this same order.
        player.openMenu(
            new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new VehicleInventoryMenu(
                    containerId,
                    inventory,
                    finalFuelInventory,
                    vehicle.getId(),
                    finalCargoSlots
                ),
                Component.translatable("container.vehicle_inventory")
            ),
            buf -> {
                buf.writeVarInt(vehicle.getId());
                buf.writeVarInt(finalCargoSlots);
            }
        );

        return OpenResult.OPENED;
    }
}
