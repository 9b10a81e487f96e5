/*
 * Flips an engine between on and off in response to a client packet, by one of two paths. If the
 * sender has a vehicle engine menu open at the same position and may control the vehicle, the flag
 * in that vehicle's VehicleData is inverted and the menu broadcasts the change. Otherwise the
 * EngineBlockEntity at the position is inverted, after validate has required it to be within
 * range.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.menu.EngineMenu;
import com.fenravan.iv.net.c2s.ToggleEngineC2S;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.level.block.entity.vehicle.EngineBlockEntity;
import com.fenravan.iv.world.vehicle.data.VehicleData;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ToggleEnginePacketHandler extends PacketHandlerBase<ToggleEngineC2S> {

    /**
     * A new handler instance is created for each packet, and the inherited handle method is called
     * on it.
     */
    public static void handlePacket(ToggleEngineC2S msg, IPayloadContext ctx) {
        new ToggleEnginePacketHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "ToggleEngineC2S";
    }

    @Override
    protected boolean validate(ToggleEngineC2S msg) {
        // Validate that the position is not null
        if (msg.pos() == null) {
            IntelligentVillagers.LOGGER.warn("ToggleEngineC2S received with null BlockPos from player {}",
                player.getName().getString());
            return false;
        }

        // If the player is in a vehicle engine menu, bypass distance and block entity checks
        if (player.containerMenu instanceof EngineMenu menu && menu.isVehicleMenu()) {
            // For a vehicle menu, the range and block-entity checks do not apply: the packet's
            // position must equal the menu's block position, and the player must be allowed to
            // control the vehicle.
            return msg.pos().equals(menu.getBlockPos()) && menu.canControlVehicle(player);
        }

        // Otherwise the engine block must be in range
        return new ValidationPipeline(player)
            .requireInRange(msg.pos())
            .requireBlockEntity(msg.pos(), EngineBlockEntity.class)
            .validate();
    }

    @Override
    protected void execute(ToggleEngineC2S msg) throws Exception {
        if (player.containerMenu instanceof EngineMenu menu && menu.isVehicleMenu()) {
            // execute checks the same menu conditions again; whenever a vehicle menu is open it
            // returns without touching any block entity, even if these conditions fail.
            if (msg.pos().equals(menu.getBlockPos()) && menu.canControlVehicle(player)) {
                VehicleData data = menu.getVehicleOwner().getData();
                data.setEngineOn(!data.isEngineOn());
                menu.broadcastChanges();
            }
            return;
        }

        // The cast matches the type that validate required at this position; a null result leaves
        // nothing to toggle.
        EngineBlockEntity engine = (EngineBlockEntity) level.getBlockEntity(msg.pos());
        if (engine != null) {
            engine.setEngineOn(!engine.isEngineOn());
        }
    }
}
