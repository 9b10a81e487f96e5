package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.InviteToAllianceC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Lets an alliance member with manage rights invite another player who is not yet in any alliance.
 */
public class InviteToAllianceC2SHandler extends PacketHandlerBase<InviteToAllianceC2S> {

    public static void handlePacket(InviteToAllianceC2S msg, IPayloadContext ctx) {
        new InviteToAllianceC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "InviteToAllianceC2S";
    }

    @Override
    protected boolean validate(InviteToAllianceC2S msg) {
        // Checks run in order: the inviter's alliance and rights come first, then the invited
        // player. Each failing check sends its own error message.
        return new ValidationPipeline(player)
            .custom(() -> {
                // Check if player is in an alliance
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());

                if (alliance == null) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.no_alliance_create_first");
                    return false;
                }

                // Check if player can manage alliance
                if (!alliance.canManageAlliance(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.no_invite_permission");
                    return false;
                }

                return true;
            })
            .custom(() -> {
                // Validate invited player UUID
                if (msg.invitedPlayerUUID() == null) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.invalid_player");
                    return false;
                }

                // Check if inviting self
                if (msg.invitedPlayerUUID().equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.cannot_invite_self");
                    return false;
                }

                // Check if invited player is already in an alliance
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                // A player who already belongs to an alliance cannot be invited.
                AllianceManager.Alliance existingAlliance = allianceManager.getAlliance(msg.invitedPlayerUUID());

                if (existingAlliance != null) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.player_already_in_alliance");
                    return false;
                }

                return true;
            })
            .validate();
    }

    @Override
    protected void execute(InviteToAllianceC2S msg) throws Exception {
        UUID playerUUID = player.getUUID();
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();

        // Invite the player
        boolean success = allianceManager.invitePlayer(playerUUID, msg.invitedPlayerUUID());

        if (success) {
            // Get alliance for notification
            AllianceManager.Alliance alliance = allianceManager.getAlliance(playerUUID);
            // The alliance is read again after the invite; a missing alliance gives the name
            // "Unknown".
            String allianceName = (alliance != null) ? alliance.getName() : "Unknown";

            // Send confirmation
            MessageUtil.sendTranslatableSuccess(player,
                "message.intelligentvillagers.alliance.invite_sent");

            // Try to notify the invited player
            ServerPlayer invitedPlayer = player.server.getPlayerList()
                .getPlayer(msg.invitedPlayerUUID());
            if (invitedPlayer != null) {
                MessageUtil.sendTranslatableInfo(invitedPlayer,
                    "message.intelligentvillagers.alliance.invite_received",
                    allianceName);
            }
        } else {
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.alliance.invite_failed");
        }
    }
}
