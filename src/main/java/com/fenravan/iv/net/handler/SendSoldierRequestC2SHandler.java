/*
 * Sends a request for soldiers to an allied player. validate requires an alliance, non-negative
 * counts with at least one of them positive and a total of at most 100, and the target player
 * being online. execute stores the request with the sender's current block position as the target,
 * sends the ally a help-request message, confirms to the sender and marks the saved data dirty.
 * That stored position is where the ally's soldiers are moved if the ally accepts.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.MessageManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.SendSoldierRequestC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SendSoldierRequestC2SHandler extends PacketHandlerBase<SendSoldierRequestC2S> {

    public static void handlePacket(SendSoldierRequestC2S packet, IPayloadContext context) {
        new SendSoldierRequestC2SHandler().handle(packet, context);
    }

    @Override
    protected String getHandlerName() {
        return "SendSoldierRequestC2S";
    }

    @Override
    protected boolean validate(SendSoldierRequestC2S packet) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    if (!DiplomacyManager.getAllianceManager().areAllied(
                            player.getUUID(), packet.targetPlayer())) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.soldier_request.not_allied");
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    // This rejects the all-zero case; a mix such as 5, -2, 0 passes it and is
                    // caught by the negative check below.
                    if (packet.meleeCount() <= 0 && packet.archerCount() <= 0 && packet.crossbowCount() <= 0) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.soldier_request.at_least_one");
                        return false;
                    }
                    
                    if (packet.meleeCount() < 0 || packet.archerCount() < 0 || packet.crossbowCount() < 0) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.soldier_request.invalid_count");
                        return false;
                    }
                    
                    // The sum is taken as a long so huge counts cannot wrap around: three values
                    // of Integer.MAX_VALUE would overflow an int but here total well over 100 and
                    // fail.
                    long totalSoldiers = (long) packet.meleeCount() + packet.archerCount() + packet.crossbowCount();
                    if (totalSoldiers > 100) { // Maximalanzahl von Soldaten
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.soldier_request.too_many");
                        return false;
                    }
                    
                    return true;
                })
                .custom(() -> {
                    // The target must be online at the moment of sending; the alliance check above
                    // accepts offline players.
                    ServerPlayer targetPlayer = level.getServer().getPlayerList()
                            .getPlayer(packet.targetPlayer());
                    
                    if (targetPlayer == null) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.target_not_found");
                        return false;
                    }
                    
                    return true;
                })
                .validate();
    }

    @Override
    protected void execute(SendSoldierRequestC2S packet) throws Exception {
        // The request records the sender's current block position as its target position.
        DiplomacyManager.getSoldierRequestManager().createRequest(
                player.getUUID(),
                packet.targetPlayer(),
                packet.meleeCount(),
                packet.archerCount(),
                packet.crossbowCount(),
                player.blockPosition(),
                "Soldaten-Hilfe benötigt");

        String senderName = DiplomacyManager.getPlayerName(player.getUUID());
        // Message body for the ally, e.g. a request for 5 melee, 0 archers and 3 crossbowmen lists
        // exactly those three counts after the sender's name.
        String message = String.format("%s bittet um Soldaten-Hilfe: %d Nahkampf, %d Bogen, %d Armbrust", 
                senderName, packet.meleeCount(), packet.archerCount(), packet.crossbowCount());
        
        DiplomacyManager.getMessageManager().sendMessage(
                player.getUUID(),
                packet.targetPlayer(),
                "Soldaten-Hilfe-Anfrage",
                message,
                MessageManager.MessageType.ALLY_HELP_REQUEST);

        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.soldier_request.sent");

        // Mark data dirty so it gets saved
        VRealismSavedData.get(player.serverLevel()).setDirty();
    }

}
