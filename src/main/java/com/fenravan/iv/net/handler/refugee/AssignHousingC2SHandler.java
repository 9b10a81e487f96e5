/*
 * Assigns a home position to a citizen on a client request. validate requires the id to resolve to
 * a CitizenEntity and the target position to be loaded and hold a block entity. execute sets the
 * home, records who assigned it and when, and may grant a reputation bonus. The has_housing flag
 * in the citizen's persistent data makes the bonus one-time: it is read before being set, so
 * reassigning a housed citizen moves the home but adds no reputation.
 */
package com.fenravan.iv.net.handler.refugee;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.refugee.AssignHousingC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for AssignHousingC2S packet.
 * Assigns housing to a refugee.
 */
public class AssignHousingC2SHandler extends PacketHandlerBase<AssignHousingC2S> {

    /**
     * Handle AssignHousingC2S packet from client.
     *
     * @param msg Packet data
     * @param ctx Payload context
     */
    public static void handlePacket(AssignHousingC2S msg, IPayloadContext ctx) {
        new AssignHousingC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "AssignHousingC2S";
    }

    @Override
    protected boolean validate(AssignHousingC2S msg) {
        // Any CitizenEntity passes; no refugee key is required for housing.
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_found");
            return false;
        }

        // isLoaded is tested first, so the short-circuit keeps getBlockEntity from being asked
        // about an unloaded position. Any block entity at all counts as a house.
        if (!level.isLoaded(msg.housePos()) || level.getBlockEntity(msg.housePos()) == null) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.house_not_found");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(AssignHousingC2S msg) throws Exception {
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            throw new IllegalStateException("Refugee validation passed but entity not found at execution time");
        }

        // This is read before the flag is written below. getBoolean yields false for an absent
        // key, so a first assignment counts as not yet housed.
        boolean alreadyHoused = refugee.getPersistentData().getBoolean("has_housing");

        // Assign housing to refugee using CitizenEntity API
        refugee.setHome(msg.housePos());

        // Mark as assigned
        refugee.getPersistentData().putLong("assigned_house_time", System.currentTimeMillis());
        refugee.getPersistentData().putString("housing_assigned_by_player", player.getName().getString());
        // The flag is set last, so a second request for the same citizen sees true at the read
        // above.
        refugee.getPersistentData().putBoolean("has_housing", true);

        // Update reputation for housing assignment
        BlockPos settlementCenter = player.blockPosition();
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        // Example: the first request adds 1.0. A second request for the same citizen still updates
        // the home and timestamps but skips the bonus and the log line.
        if (reputationSystem != null && !alreadyHoused) {
            reputationSystem.modifyReputation(settlementCenter, 1.0); // Small bonus for housing
            double newReputation = reputationSystem.getReputation(settlementCenter);
            PacketLogger.logPacketSuccess(handlerName, player,
                "Housing assigned to refugee: home=" + msg.housePos() + ", reputation bonus +1.0 (now: " + String.format("%.2f", newReputation) + "%)");
        }

        // Send success message to player
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.refugee.housing_assigned");
    }
}
