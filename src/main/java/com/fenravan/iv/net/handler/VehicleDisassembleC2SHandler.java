/*
 * Disassembles a vehicle for the requesting player through PacketHandlerBase, with a new instance
 * per packet. validate picks the vehicle and stores it in an instance field that execute then
 * disassembles. If the player rides a VehicleMountingEntity, that mount's vehicle is chosen.
 * Otherwise a raycast hit on a vehicle block is used, and only if the player may edit it. The
 * request is refused unless VehicleDisassembler permits this player; on success the player gets a
 * confirmation message.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.VehicleDisassembleC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.assembly.VehicleDisassembler;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.interaction.VehicleBlockInteraction;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class VehicleDisassembleC2SHandler extends PacketHandlerBase<VehicleDisassembleC2S> {
    /**
     * Set only by validate and read by execute; since each packet gets its own instance, a value
     * never carries over between requests.
     */
    private VehicleObjectServer selected;

    public static void handlePacket(VehicleDisassembleC2S packet, IPayloadContext context) {
        new VehicleDisassembleC2SHandler().handle(packet, context);
    }

    @Override
    protected String getHandlerName() {
        return "VehicleDisassembleC2S";
    }

    @Override
    protected boolean validate(VehicleDisassembleC2S packet) {
        // Riding takes precedence over looking: while mounted, the raycast and its mayEdit check
        // are never consulted.
        if (player.getVehicle() instanceof VehicleMountingEntity mount) {
            selected = VehicleRegistry.getInstance().getServerVehicle(mount.getVehicleId());
        } else {
            VehicleBlockInteraction.VehicleBlockHitResult hit =
                VehicleBlockInteraction.raycastVehicleBlock(player, level);
            if (hit != null && VehicleBlockInteraction.mayEdit(hit, player)) {
                selected = hit.getVehicle();
            }
        }
        if (selected == null || !VehicleDisassembler.mayDisassemble(player, selected)) {
            // A missing vehicle and a denied disassembly produce the same "not found" message.
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.vehicle.not_found");
            return false;
        }
        return true;
    }

    @Override
    protected void execute(VehicleDisassembleC2S packet) {
        VehicleDisassembler.disassemble(player, selected);
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.vehicle.disassembled");
    }
}
