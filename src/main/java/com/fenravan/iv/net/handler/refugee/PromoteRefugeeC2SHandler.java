/*
 * Promotes a refugee to full citizen on a client request. It removes the citizen's refugee keys
 * and records a promoted_citizen flag, the promotion time and the promoting player's name.
 * validate accepts a citizen that still has refugee_fleeing_to or was flagged accepted_refugee by
 * AcceptRefugeeC2SHandler. It refuses one already flagged promoted_citizen, so a citizen is
 * promoted only once while that flag remains. A promotion adds 5.0 reputation at the player's
 * position when a reputation system exists.
 */
package com.fenravan.iv.net.handler.refugee;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.refugee.PromoteRefugeeC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for PromoteRefugeeC2S packet.
 * Promotes a refugee to full citizen status.
 */
public class PromoteRefugeeC2SHandler extends PacketHandlerBase<PromoteRefugeeC2S> {

    /**
     * Handle PromoteRefugeeC2S packet from client.
     *
     * @param msg Packet data
     * @param ctx Payload context
     */
    public static void handlePacket(PromoteRefugeeC2S msg, IPayloadContext ctx) {
        new PromoteRefugeeC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "PromoteRefugeeC2S";
    }

    @Override
    protected boolean validate(PromoteRefugeeC2S msg) {
        Entity entity = level.getEntity(msg.refugeeId());
        // The pattern variable refugee is used by the refugee-key check that follows.
        if (!(entity instanceof CitizenEntity refugee)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_found");
            return false;
        }

        // Verify it's actually a refugee
        if ((!refugee.getPersistentData().contains("refugee_fleeing_to") &&
            !refugee.getPersistentData().getBoolean("accepted_refugee")) ||
            refugee.getPersistentData().getBoolean("promoted_citizen")) {
            // Example: an accepted refugee whose refugee_fleeing_to key is gone still passes
            // through accepted_refugee. Any citizen with promoted_citizen set to true lands here
            // regardless of the other keys.
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_a_refugee");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(PromoteRefugeeC2S msg) throws Exception {
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            throw new IllegalStateException("Refugee validation passed but entity not found at execution time");
        }

        // Promote refugee to full citizen
        refugee.getPersistentData().remove("refugee_fleeing_to");
        // refugee_fleeing_to is removed as well. After promotion, the accept, reject and send-back
        // handlers, which all require that key, refuse this citizen. Removing an absent key leaves
        // the compound unchanged.
        refugee.getPersistentData().remove("refugee_from_city");
        refugee.getPersistentData().remove("refugee_target");

        // Mark as promoted
        refugee.getPersistentData().putBoolean("promoted_citizen", true);
        // accepted_refugee is left in place; promoted_citizen is what blocks a second promotion in
        // validate.
        refugee.getPersistentData().putLong("promotion_time", System.currentTimeMillis());
        refugee.getPersistentData().putString("promotion_by_player", player.getName().getString());

        // Award reputation for successful promotion
        BlockPos settlementCenter = player.blockPosition();
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        if (reputationSystem != null) {
            // A flat 5.0 is added, and the logged value is read back afterwards.
            reputationSystem.modifyReputation(settlementCenter, 5.0); // Bonus for successful integration
            double newReputation = reputationSystem.getReputation(settlementCenter);
            PacketLogger.logPacketSuccess(handlerName, player,
                "Refugee promoted to citizen: reputation bonus +5.0 (now: " + String.format("%.2f", newReputation) + "%)");
        }

        // Send success message to player
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.refugee.promoted");
    }
}
