/*
 * Denies a refugee at once on a client request. validate requires a CitizenEntity that still
 * carries refugee_fleeing_to. execute calls RefugeeAcceptanceSystem.denyRefugee with the player's
 * position as the settlement centre and subtracts 5.0 reputation there. It writes no tracking keys
 * of its own, which sets it apart from RejectRefugeeC2SHandler. Its penalty matches what
 * BulkRepatriationC2SHandler charges per citizen for the deferred route.
 */
package com.fenravan.iv.net.handler.refugee;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.refugee.SendRefugeeBackC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.raid.RefugeeAcceptanceSystem;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for SendRefugeeBackC2S packet.
 * Sends a refugee back by denying them entry.
 */
public class SendRefugeeBackC2SHandler extends PacketHandlerBase<SendRefugeeBackC2S> {

    /**
     * Handle SendRefugeeBackC2S packet from client.
     *
     * @param msg Packet data
     * @param ctx Payload context
     */
    public static void handlePacket(SendRefugeeBackC2S msg, IPayloadContext ctx) {
        new SendRefugeeBackC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "SendRefugeeBackC2S";
    }

    @Override
    protected boolean validate(SendRefugeeBackC2S msg) {
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_found");
            return false;
        }

        // Only the presence of the key is checked; a promoted citizen has lost it and is refused.
        if (!refugee.getPersistentData().contains("refugee_fleeing_to")) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_a_refugee");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(SendRefugeeBackC2S msg) throws Exception {
        // The entity is fetched again, and its absence is raised as an IllegalStateException
        // instead of a player message.
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            throw new IllegalStateException("Refugee validation passed but entity not found at execution time");
        }

        // The player's block position is the settlement centre for both the denial and the
        // penalty.
        BlockPos settlementCenter = player.blockPosition();

        // Deny refugee using RefugeeAcceptanceSystem
        RefugeeAcceptanceSystem.denyRefugee(refugee, settlementCenter, level);

        // Reduce reputation for repatriation
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        if (reputationSystem != null) {
            // The penalty is applied only after denyRefugee returns, so a throwing denial costs no
            // reputation. The logged value is read back after the change.
            reputationSystem.modifyReputation(settlementCenter, -5.0);
            double newReputation = reputationSystem.getReputation(settlementCenter);
            PacketLogger.logPacketSuccess(handlerName, player,
                "Refugee repatriation: reputation penalty -5.0 (now: " + String.format("%.2f", newReputation) + "%)");
        }

        // Send success message to player
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.refugee.sent_back");
    }
}
