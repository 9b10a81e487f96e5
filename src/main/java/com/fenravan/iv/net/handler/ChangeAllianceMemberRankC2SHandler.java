/*
 * Lets an alliance's KING set another member's rank. validate chains four checks in a
 * ValidationPipeline: the sender has an alliance, the sender is KING, the target is in the same
 * alliance, and KING is neither granted to a non-leader nor taken from the leader. execute stores
 * the rank and tries to push it to the rank sync service by Minecraft username. It then messages
 * the sender, the target if online and every other online member, and saves all data.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceMemberRankC2S;
import com.fenravan.iv.server.WixRankSyncService;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ChangeAllianceMemberRankC2SHandler extends PacketHandlerBase<ChangeAllianceMemberRankC2S> {

    public static void handlePacket(ChangeAllianceMemberRankC2S msg, IPayloadContext ctx) {
        new ChangeAllianceMemberRankC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "ChangeAllianceMemberRankC2S";
    }

    @Override
    protected boolean validate(ChangeAllianceMemberRankC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                var alliance = allianceManager.getAlliance(player.getUUID());

                if (alliance == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.no_alliance");
                    return false;
                }
                return true;
            })
            .custom(() -> {
                // Only King can change ranks
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                var alliance = allianceManager.getAlliance(player.getUUID());

                // Only KING passes; any other rank, including a null one, gets the
                // only_king_can_change_rank error.
                AllianceRank rank = alliance.getMemberRank(player.getUUID());
                if (rank != AllianceRank.KING) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.only_king_can_change_rank");
                    return false;
                }
                return true;
            })
            .custom(() -> {
                // Validate member is in alliance
                UUID targetUUID = msg.memberUUID();
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                var targetAlliance = allianceManager.getAlliance(targetUUID);
                var playerAlliance = allianceManager.getAlliance(player.getUUID());

                // Alliances are matched by getId rather than by object identity; a target with no
                // alliance, or one in a different alliance, is rejected.
                if (targetAlliance == null || !targetAlliance.getId().equals(playerAlliance.getId())) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.member_not_in_alliance");
                    return false;
                }

                return true;
            })
            .custom(() -> {
                // Cannot change King's rank or promote someone to King
                UUID targetUUID = msg.memberUUID();
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                var alliance = allianceManager.getAlliance(player.getUUID());

                // Cannot promote to King
                if (msg.newRank() == AllianceRank.KING && !alliance.getLeader().equals(targetUUID)) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.cannot_promote_king");
                    return false;
                }

                // Cannot change King's own rank
                if (alliance.getLeader().equals(targetUUID) && msg.newRank() != AllianceRank.KING) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.cannot_demote_king");
                    return false;
                }

                return true;
            })
            .validate();
    }

    @Override
    protected void execute(ChangeAllianceMemberRankC2S msg) throws Exception {
        UUID playerUUID = player.getUUID();
        UUID targetUUID = msg.memberUUID();

        // Get the alliance
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        var alliance = allianceManager.getAlliance(playerUUID);
        // The alliance is fetched again here, and the method does nothing if the sender no longer
        // has one.
        if (alliance == null) return;

        // Set new rank in-game
        alliance.setMemberRank(targetUUID, msg.newRank());

        // Sync member rank to Wix (best-effort)
        try {
            if (WixRankSyncService.isEnabled()) {
                ServerPlayer target = player.getServer().getPlayerList().getPlayer(targetUUID);
                // The username comes from the online player first, then from the server's profile
                // cache; the sync is skipped when neither gives a non-empty name.
                String mcUsername = target != null ? target.getGameProfile().getName() : null;
                if (mcUsername == null || mcUsername.isEmpty()) {
                    GameProfileCache cache = player.getServer().getProfileCache();
                    // With no profile cache an offline target gets no name and therefore no sync.
                    if (cache != null) {
                        mcUsername = cache.get(targetUUID)
                            .map(GameProfile::getName)
                            .orElse(null);
                    }
                }
                if (mcUsername != null && !mcUsername.isEmpty()) {
                    WixRankSyncService.syncRank(mcUsername, msg.newRank());
                }
            }
        } catch (Exception ignored) {}

        // Notify King
        String rankEmoji = msg.newRank().getEmoji();
        MessageUtil.sendTranslatableSuccess(player,
            "message.intelligentvillagers.alliance.rank_changed",
            rankEmoji,
            msg.newRank().getDisplayName()
        );

        // Notify target player if online
        ServerPlayer targetPlayer = player.getServer().getPlayerList().getPlayer(targetUUID);
        if (targetPlayer != null) {
            MessageUtil.sendTranslatableInfo(targetPlayer,
                "message.intelligentvillagers.alliance.rank_changed_target",
                rankEmoji,
                msg.newRank().getDisplayName()
            );
        }

        // Broadcast to alliance members
        for (UUID memberUUID : alliance.getMembers()) {
            // The sender and the target already got their own messages above, so both are skipped
            // here.
            if (!memberUUID.equals(playerUUID) && !memberUUID.equals(targetUUID)) {
                ServerPlayer memberPlayer = player.getServer().getPlayerList().getPlayer(memberUUID);
                if (memberPlayer != null) {
                    // Without an online target the broadcast shows the literal "Player" instead of
                    // a name.
                    String targetName = targetPlayer != null ?
                        targetPlayer.getDisplayName().getString() : "Player";
                    MessageUtil.sendTranslatableInfo(memberPlayer,
                        "message.intelligentvillagers.alliance.rank_changed_broadcast",
                        targetName,
                        rankEmoji,
                        msg.newRank().getDisplayName()
                    );
                }
            }
        }

        // Save changes to disk
        ServerLevel level = player.serverLevel();
        // The save runs even when the sync was skipped or failed.
        VRealismSavedData.saveAll(level);
    }
}
