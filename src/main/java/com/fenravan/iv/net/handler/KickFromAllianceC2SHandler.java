/*
 * Lets an alliance leader remove another member from their alliance when a client asks. The static
 * entry point wraps each packet in a new handler instance and hands it to the inherited handle
 * method. validate sends a translated error and rejects the request when the sender has no
 * alliance, is not its leader, targets themselves, or names someone who is not a member. execute
 * then notifies online members, removes the target through the alliance manager and saves the
 * level's data.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.KickFromAllianceC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles kicking members from alliances (leader only).
 */
public class KickFromAllianceC2SHandler extends PacketHandlerBase<KickFromAllianceC2S> {
    
    public static void handlePacket(KickFromAllianceC2S msg, IPayloadContext ctx) {
        new KickFromAllianceC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "KickFromAllianceC2S";
    }

    @Override
    protected boolean validate(KickFromAllianceC2S msg) {
        // The checks run in a fixed order and return at the first failure, so the sender sees only
        // one error. For example, a leader who names themselves gets cannot_kick_self, even though
        // they are a member.
        return new ValidationPipeline(player)
            .custom(() -> {
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());
                
                if (alliance == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.no_alliance");
                    return false;
                }
                
                // Only leader can kick members
                if (!alliance.getLeader().equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.only_leader_can_kick");
                    return false;
                }
                
                // Cannot kick yourself
                if (msg.targetPlayer().equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.cannot_kick_self");
                    return false;
                }
                
                if (!alliance.isMember(msg.targetPlayer())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.member_not_in_alliance");
                    return false;
                }
                
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(KickFromAllianceC2S msg) throws Exception {
        UUID playerUUID = player.getUUID();
        UUID targetUUID = msg.targetPlayer();
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        
        AllianceManager.Alliance alliance = allianceManager.getAlliance(playerUUID);
        String targetName = DiplomacyManager.getPlayerName(targetUUID);
        
        // Send messages to all members
        for (UUID memberUUID : alliance.getMembers()) {
            // Members are messaged before leaveAlliance runs, while the target is still in
            // getMembers. The kicked player gets the error-styled kicked notice with the alliance
            // name, and everyone else gets the broadcast with the target's name. Offline members,
            // for whom getPlayer returns null, get nothing.
            ServerPlayer member = player.server.getPlayerList().getPlayer(memberUUID);
            if (member != null) {
                if (memberUUID.equals(targetUUID)) {
                    MessageUtil.sendTranslatableError(member, "message.intelligentvillagers.alliance.kicked", alliance.getName());
                } else {
                    MessageUtil.sendTranslatableInfo(member, "message.intelligentvillagers.alliance.kicked_broadcast", targetName);
                }
            }
        }
        
        allianceManager.leaveAlliance(targetUUID);
        
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.alliance.kicked_success", targetName);
        
        ServerLevel level = player.serverLevel();
        // Saves through VRealismSavedData only after the membership change, so the removal is
        // written along with the rest of that data.
        VRealismSavedData.saveAll(level);
    }
}
