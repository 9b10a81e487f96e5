/*
 * Handles a client request to accept a refugee citizen into the settlement. The static entry point
 * creates a fresh handler and passes the packet to the inherited handle method. validate refuses
 * any id that does not resolve to a CitizenEntity carrying the refugee_fleeing_to key. execute
 * passes the refugee to RefugeeAcceptanceSystem, stamps acceptance data on it and raises
 * reputation at the player's position. Both methods resolve the id through the inherited level,
 * and messages go to the inherited player.
 */
package com.fenravan.iv.net.handler.refugee;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.refugee.AcceptRefugeeC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.raid.RefugeeAcceptanceSystem;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for AcceptRefugeeC2S packet.
 * Processes player accepting a refugee into their settlement.
 */
public class AcceptRefugeeC2SHandler extends PacketHandlerBase<AcceptRefugeeC2S> {

    /**
     * Handle AcceptRefugeeC2S packet from client.
     *
     * @param msg Packet data
     * @param ctx Payload context
     */
    public static void handlePacket(AcceptRefugeeC2S msg, IPayloadContext ctx) {
        // Each packet gets its own handler instance.
        new AcceptRefugeeC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "AcceptRefugeeC2S";
    }

    @Override
    protected boolean validate(AcceptRefugeeC2S msg) {
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_found");
            return false;
        }

        // Only the presence of refugee_fleeing_to is checked, not its value, so a citizen without
        // that key is reported as not a refugee.
        if (!refugee.getPersistentData().contains("refugee_fleeing_to")) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_a_refugee");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(AcceptRefugeeC2S msg) throws Exception {
        // The entity is looked up again instead of being carried over from validate. A missing or
        // non-citizen entity here becomes an IllegalStateException rather than a player message.
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            throw new IllegalStateException("Refugee validation passed but entity not found at execution time");
        }

        // The player's current block position is used as the settlement centre for both the
        // acceptance call and the reputation change.
        BlockPos settlementCenter = player.blockPosition();

        // Accept refugee using RefugeeAcceptanceSystem
        RefugeeAcceptanceSystem.acceptRefugee(refugee, settlementCenter, level);

        // Mark as accepted
        refugee.getPersistentData().putBoolean("accepted_refugee", true);
        // These keys are written after acceptRefugee returns, so if that call throws, none of them
        // are set.
        refugee.getPersistentData().putLong("accepted_time", System.currentTimeMillis());
        refugee.getPersistentData().putString("accepted_by_player", player.getName().getString());

        // Award reputation for accepting refugee
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        // When the level has no reputation system, the bonus and the log line are both skipped,
        // but the player still gets the success message.
        if (reputationSystem != null) {
            // The value logged is read back after the change rather than computed here, so it
            // reflects however modifyReputation applied the +10.0.
            reputationSystem.modifyReputation(settlementCenter, 10.0); // Increase reputation
            double newReputation = reputationSystem.getReputation(settlementCenter);

            PacketLogger.logPacketSuccess(handlerName, player,
                "Refugee accepted into settlement: reputation bonus +10.0 (now: " + String.format("%.2f", newReputation) + "%)");
        }

        // Send success message to player
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.refugee.accepted");
    }
}
