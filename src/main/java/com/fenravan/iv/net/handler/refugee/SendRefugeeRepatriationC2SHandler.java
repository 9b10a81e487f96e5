/*
 * Marks a citizen for later repatriation instead of acting at once. execute sets being_repatriated
 * along with the start time and the initiating player's name. BulkRepatriationC2SHandler later
 * denies each marked citizen within 256 blocks of whoever sends the bulk request. No reputation
 * changes here; the 5.0 penalty is applied per citizen when the bulk pass runs.
 */
package com.fenravan.iv.net.handler.refugee;

import com.fenravan.iv.net.c2s.refugee.SendRefugeeRepatriationC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for SendRefugeeRepatriationC2S packet.
 * Marks a refugee for repatriation (deferred processing).
 */
public class SendRefugeeRepatriationC2SHandler extends PacketHandlerBase<SendRefugeeRepatriationC2S> {

    /**
     * Handle SendRefugeeRepatriationC2S packet from client.
     *
     * @param msg Packet data
     * @param ctx Payload context
     */
    public static void handlePacket(SendRefugeeRepatriationC2S msg, IPayloadContext ctx) {
        new SendRefugeeRepatriationC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "SendRefugeeRepatriationC2S";
    }

    @Override
    protected boolean validate(SendRefugeeRepatriationC2S msg) {
        Entity entity = level.getEntity(msg.refugeeId());
        // The pattern variable refugee is used by the being_repatriated check that follows.
        if (!(entity instanceof CitizenEntity refugee)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_found");
            return false;
        }

        // Check if already marked
        if (refugee.getPersistentData().getBoolean("being_repatriated")) {
            // Already marked - idempotent, still valid
            return true;
        }

        // Any CitizenEntity passes, marked or not, with or without refugee_fleeing_to.
        return true;
    }

    @Override
    protected void execute(SendRefugeeRepatriationC2S msg) throws Exception {
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            throw new IllegalStateException("Refugee validation passed but entity not found at execution time");
        }

        // Mark refugee for repatriation (deferred processing)
        refugee.getPersistentData().putBoolean("being_repatriated", true);
        // Marking an already-marked citizen overwrites the start time and initiator with the
        // latest request's values.
        refugee.getPersistentData().putLong("repatriation_start", System.currentTimeMillis());
        refugee.getPersistentData().putString("repatriation_initiated_by_player", player.getName().getString());

        // The log names the citizen by its display name rather than its entity id.
        PacketLogger.logPacketSuccess(handlerName, player,
            "Refugee " + refugee.getName().getString() + " marked for repatriation");

        // Send success message to player
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.refugee.repatriation_initiated");
    }
}
