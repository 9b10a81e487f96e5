/*
 * Renames the sender's alliance after checking the proposed name, the sender's membership and the
 * sender's rank in a ValidationPipeline. execute re-reads the alliance and stores the trimmed
 * name. It then tells the sender the old and new names, tells other online members the new one,
 * and saves all data.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceNameC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ChangeAllianceNameC2SHandler extends PacketHandlerBase<ChangeAllianceNameC2S> {

    public static void handlePacket(ChangeAllianceNameC2S msg, IPayloadContext ctx) {
        new ChangeAllianceNameC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "ChangeAllianceNameC2S";
    }

    @Override
    protected boolean validate(ChangeAllianceNameC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                // Validate name is not empty and not too long
                if (msg.newName() == null || msg.newName().trim().isEmpty()) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.name_empty");
                    return false;
                }
                // The 32-character limit is measured before trimming, so spaces count toward it;
                // 30 letters plus 3 spaces is rejected even though the trimmed name has 30.
                if (msg.newName().length() > 32) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.name_max_length");
                    return false;
                }
                return true;
            })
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
                // Only King or Landsherr can change name
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                var alliance = allianceManager.getAlliance(player.getUUID());
                // Returns false silently because the previous check already reports the missing
                // alliance.
                if (alliance == null) return false;

                AllianceRank rank = alliance.getMemberRank(player.getUUID());
                // Permission comes from the rank's own canManageAlliance rather than from a list
                // of ranks in this handler.
                if (!rank.canManageAlliance()) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.only_king_or_landsherr_name");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(ChangeAllianceNameC2S msg) throws Exception {
        UUID playerUUID = player.getUUID();

        // Get the alliance
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        var alliance = allianceManager.getAlliance(playerUUID);
        // Re-reads the alliance and does nothing if the sender no longer has one.
        if (alliance == null) return;

        // Change the alliance name
        String oldName = alliance.getName();
        // Only the stored name is trimmed; the messages below pass msg.newName() as received.
        alliance.setName(msg.newName().trim());

        // Notify
        MessageUtil.sendTranslatableSuccess(player,
            "message.intelligentvillagers.alliance.renamed",
            oldName,
            msg.newName()
        );

        // Broadcast to alliance members
        for (UUID memberUUID : alliance.getMembers()) {
            // The sender is skipped because they already got the success message; offline members
            // come back null from getPlayer and are skipped as well.
            if (!memberUUID.equals(playerUUID)) {
                ServerPlayer memberPlayer = player.getServer().getPlayerList().getPlayer(memberUUID);
                if (memberPlayer != null) {
                    MessageUtil.sendTranslatableInfo(memberPlayer,
                        "message.intelligentvillagers.alliance.renamed_broadcast",
                        msg.newName());
                }
            }
        }

        // Save changes to disk
        ServerLevel level = player.serverLevel();
        // All saved data is written right away so the new name is on disk.
        VRealismSavedData.saveAll(level);
    }
}
