package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.JoinAllianceC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Lets a player with no alliance join an existing alliance by its id.
 */
public class JoinAllianceC2SHandler extends PacketHandlerBase<JoinAllianceC2S> {

    public static void handlePacket(JoinAllianceC2S msg, IPayloadContext ctx) {
        new JoinAllianceC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "JoinAllianceC2S";
    }

    @Override
    protected boolean validate(JoinAllianceC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                // Check if already in alliance
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                // A player already in an alliance must leave before joining another.
                if (allianceManager.getAlliance(player.getUUID()) != null) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.already_in_alliance");
                    return false;
                }
                return true;
            })
            .custom(() -> {
                // Check if alliance exists
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                AllianceManager.Alliance alliance = allianceManager.getAllianceById(msg.allianceId());

                if (alliance == null) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.not_found");
                    return false;
                }

                return true;
            })
            .validate();
    }

    @Override
    protected void execute(JoinAllianceC2S msg) throws Exception {
        UUID playerUUID = player.getUUID();
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();

        // Try to join alliance
        boolean success = allianceManager.joinAlliance(playerUUID, msg.allianceId());

        if (success) {
            // Get alliance for notification
            AllianceManager.Alliance alliance = allianceManager.getAllianceById(msg.allianceId());

            // When the alliance cannot be read back after a successful join, no notices are sent,
            // but the data is still saved.
            if (alliance != null) {
                // Notify player
                MessageUtil.sendTranslatableSuccess(player,
                    "message.intelligentvillagers.alliance.joined",
                    alliance.getName());

                // Notify all other members
                for (UUID memberUUID : alliance.getMembers()) {
                    // The joining player is skipped because they already received their own
                    // confirmation.
                    if (!memberUUID.equals(playerUUID)) {
                        ServerPlayer member = player.server.getPlayerList().getPlayer(memberUUID);
                        if (member != null) {
                            String playerName = DiplomacyManager.getPlayerName(playerUUID);
                            MessageUtil.sendTranslatableInfo(member,
                                "message.intelligentvillagers.alliance.member_joined",
                                playerName);
                        }
                    }
                }
            }

            // Save data
            ServerLevel level = player.serverLevel();
            // Saving runs only after a successful join.
            VRealismSavedData.saveAll(level);
        } else {
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.alliance.join_error");
        }
    }
}
