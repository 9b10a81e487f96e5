/*
 * Rejects a refugee on a client request. validate requires a CitizenEntity that still has
 * refugee_fleeing_to. execute records the rejecting player and the time, denies the refugee
 * through RefugeeAcceptanceSystem with the player's position as the settlement centre, and
 * subtracts 8.0 reputation there. Compared with SendRefugeeBackC2SHandler, it also writes
 * rejection keys and uses a larger penalty, 8.0 against 5.0.
 */
package com.fenravan.iv.net.handler.refugee;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.refugee.RejectRefugeeC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.raid.RefugeeAcceptanceSystem;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for RejectRefugeeC2S packet.
 * Processes player rejecting a refugee.
 */
public class RejectRefugeeC2SHandler extends PacketHandlerBase<RejectRefugeeC2S> {

    /**
     * Handle RejectRefugeeC2S packet from client.
     *
     * @param msg Packet data
     * @param ctx Payload context
     */
    public static void handlePacket(RejectRefugeeC2S msg, IPayloadContext ctx) {
        new RejectRefugeeC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "RejectRefugeeC2S";
    }

    @Override
    protected boolean validate(RejectRefugeeC2S msg) {
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_found");
            return false;
        }

        // A citizen without refugee_fleeing_to, such as one already promoted, is refused here.
        if (!refugee.getPersistentData().contains("refugee_fleeing_to")) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_a_refugee");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(RejectRefugeeC2S msg) throws Exception {
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            throw new IllegalStateException("Refugee validation passed but entity not found at execution time");
        }

        // The player's current block position is the centre passed to denyRefugee and to the
        // reputation change.
        BlockPos settlementCenter = player.blockPosition();

        // Mark refugee as rejected for tracking
        refugee.getPersistentData().putString("rejected_by_player", player.getName().getString());
        // These keys are written before denyRefugee runs, so they stay on the citizen even if the
        // denial throws.
        refugee.getPersistentData().putLong("rejection_time", System.currentTimeMillis());

        // Deny refugee using RefugeeAcceptanceSystem
        RefugeeAcceptanceSystem.denyRefugee(refugee, settlementCenter, level);

        // Reduce reputation for rejecting refugee
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        // Without a reputation system, the refugee is still denied and the player still gets the
        // success message.
        if (reputationSystem != null) {
            // Example: a refugee rejected here costs 8.0, while one sent back singly or through
            // bulk repatriation costs 5.0.
            reputationSystem.modifyReputation(settlementCenter, -8.0); // Harsh penalty for rejection
            double newReputation = reputationSystem.getReputation(settlementCenter);
            PacketLogger.logPacketSuccess(handlerName, player,
                "Refugee rejected: reputation penalty -8.0 (now: " + String.format("%.2f", newReputation) + "%)");
        }

        // Send success message to player
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.refugee.rejected");
    }
}
