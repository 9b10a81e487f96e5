/*
 * Handles an ally's answer to a soldier request identified by id. validate allows it only if the
 * request exists and is addressed to the answering player. On accept, execute moves melee, archer
 * and crossbow soldiers found near the responder to the position stored in the request, up to the
 * requested counts, and reports the counts returned. On reject it only notifies the requester. In
 * both cases the request is then removed and the saved data is marked dirty.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.MessageManager;
import com.fenravan.iv.diplomacy.SoldierRequestManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.RespondToSoldierRequestC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.SoldierUtils;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RespondToSoldierRequestC2SHandler extends PacketHandlerBase<RespondToSoldierRequestC2S> {

    public static void handlePacket(RespondToSoldierRequestC2S packet, IPayloadContext context) {
        new RespondToSoldierRequestC2SHandler().handle(packet, context);
    }

    @Override
    protected String getHandlerName() {
        return "RespondToSoldierRequestC2S";
    }

    @Override
    protected boolean validate(RespondToSoldierRequestC2S packet) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    // The request is looked up by the id sent from the client, so the recipient
                    // check below is what keeps other players from answering it.
                    SoldierRequestManager.SoldierRequest request = 
                            DiplomacyManager.getSoldierRequestManager().getRequest(packet.requestId());
                    
                    if (request == null) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.soldier_request.not_found");
                        return false;
                    }
                    
                    // Only the recipient named in the request may answer; the sender and third
                    // parties get the not_recipient error.
                    if (!request.getTo().equals(player.getUUID())) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.soldier_request.not_recipient");
                        return false;
                    }
                    
                    return true;
                })
                .validate();
    }

    @Override
    protected void execute(RespondToSoldierRequestC2S packet) throws Exception {
        // Looked up again by the same id that validate checked, and used without a null check.
        SoldierRequestManager.SoldierRequest request = 
                DiplomacyManager.getSoldierRequestManager().getRequest(packet.requestId());

        DiplomacyManager.getPlayerName(request.getFrom());
        
        if (packet.accept()) {
            ServerLevel level = player.serverLevel();
            // The search centre is the responder's own position, not the request's target;
            // soldiers farther than the radius from the responder are not considered.
            BlockPos playerPos = player.blockPosition();
            BlockPos targetPos = request.getTargetPos();
            double searchRadius = 100.0; // Soldaten suchen im 100-Block-Radius
            
            // The counts returned by these calls, not the requested counts, go into both messages,
            // so a request for 10 melee that yields 4 reports 4.
            int meleeSent = SoldierUtils.teleportMeleeSoldiers(
                    level, playerPos, searchRadius, 
                    player.getUUID(), targetPos, request.getMeleeCount());
            
            int archerSent = SoldierUtils.teleportArcherSoldiers(
                    level, playerPos, searchRadius, 
                    player.getUUID(), targetPos, request.getArcherCount());
            
            int crossbowSent = SoldierUtils.teleportCrossbowSoldiers(
                    level, playerPos, searchRadius, 
                    player.getUUID(), targetPos, request.getCrossbowCount());
            
            // Text of the mailbox message to the requester, e.g. "Soldaten-Hilfe erhalten: 4
            // Nahkampf, 0 Bogen, 2 Armbrust".
            String message = String.format("Soldaten-Hilfe erhalten: %d Nahkampf, %d Bogen, %d Armbrust", 
                    meleeSent, archerSent, crossbowSent);
            
            DiplomacyManager.getMessageManager().sendMessage(
                    player.getUUID(),
                    request.getFrom(),
                    "Soldaten-Hilfe gesendet",
                    message,
                    MessageManager.MessageType.GENERAL);
            
            MessageUtil.sendTranslatableSuccess(player,
                    "message.intelligentvillagers.soldier_request.soldiers_sent",
                    meleeSent, archerSent, crossbowSent);
        } else {
            DiplomacyManager.getMessageManager().sendMessage(
                    player.getUUID(),
                    request.getFrom(),
                    "Soldaten-Anfrage abgelehnt",
                    "Deine Soldaten-Anfrage wurde abgelehnt.",
                    MessageManager.MessageType.GENERAL);
            
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.soldier_request.rejected");
        }
        
        // Runs after either branch, so an answered request is gone and cannot be answered a second
        // time; removal is keyed by the responder's UUID and the request id.
        DiplomacyManager.getSoldierRequestManager().removeRequest(player.getUUID(), packet.requestId());
        
        // Marks the data dirty for the next save instead of calling saveAll as the peace handlers
        // do.
        VRealismSavedData.get(player.serverLevel()).setDirty();
    }

}
