/*
 * Removes the requesting player from their current alliance. validate only requires that the
 * sender belongs to an alliance and has no leader check, so a leader passes too. execute tells the
 * other online members, calls leaveAlliance, confirms to the sender with the alliance name, and
 * saves level data through VRealismSavedData.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.LeaveAllianceC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles leaving alliances.
 */
public class LeaveAllianceC2SHandler extends PacketHandlerBase<LeaveAllianceC2S> {
    
    public static void handlePacket(LeaveAllianceC2S msg, IPayloadContext ctx) {
        new LeaveAllianceC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "LeaveAllianceC2S";
    }

    @Override
    protected boolean validate(LeaveAllianceC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());
                
                if (alliance == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.no_alliance");
                    return false;
                }
                
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(LeaveAllianceC2S msg) throws Exception {
        UUID playerUUID = player.getUUID();
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        
        AllianceManager.Alliance alliance = allianceManager.getAlliance(playerUUID);
        // The name is captured before leaveAlliance runs, so the confirmation still names the
        // alliance the player belonged to.
        String allianceName = alliance.getName();
        
        // Notify the other members before leaving
        for (UUID memberUUID : alliance.getMembers()) {
            // The leaving player is skipped, so only the remaining members get member_left. They
            // are messaged before leaveAlliance, so the member list still reflects the alliance as
            // it was. Members who are not online are passed over.
            if (!memberUUID.equals(playerUUID)) {
                ServerPlayer member = player.server.getPlayerList().getPlayer(memberUUID);
                if (member != null) {
                    String playerName = DiplomacyManager.getPlayerName(playerUUID);
                    MessageUtil.sendTranslatableInfo(member, "message.intelligentvillagers.alliance.member_left", playerName);
                }
            }
        }
        
        allianceManager.leaveAlliance(playerUUID);
        
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.alliance.left", allianceName);
        
        ServerLevel level = player.serverLevel();
        VRealismSavedData.saveAll(level);
    }
}
