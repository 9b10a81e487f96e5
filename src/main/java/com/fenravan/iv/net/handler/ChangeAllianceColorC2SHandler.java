/*
 * Handles a client request to recolour the sender's alliance on the server. The static
 * handlePacket reaches the inherited handle entry point. The overridden validate checks channel
 * range, membership and rank in a ValidationPipeline. execute re-reads the alliance, stores the
 * colour, reports it as a hex string to the sender and online members, and writes all saved data
 * to disk.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceColorC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ChangeAllianceColorC2SHandler extends PacketHandlerBase<ChangeAllianceColorC2S> {

    /**
     * Static entry point with the (payload, context) handler shape; each packet gets a fresh
     * handler instance.
     */
    public static void handlePacket(ChangeAllianceColorC2S msg, IPayloadContext ctx) {
        new ChangeAllianceColorC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "ChangeAllianceColorC2S";
    }

    @Override
    protected boolean validate(ChangeAllianceColorC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                // Each channel must lie in 0..255 inclusive, so red 256 or blue -1 fails this
                // check with the rgb_range error.
                if (msg.red() < 0 || msg.red() > 255 ||
                    msg.green() < 0 || msg.green() > 255 ||
                    msg.blue() < 0 || msg.blue() > 255) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.rgb_range");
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
                // Only King or Landsherr can change alliance color
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                var alliance = allianceManager.getAlliance(player.getUUID());
                // Returns false silently because the previous check already sends the no_alliance
                // error for this case.
                if (alliance == null) return false;

                var rank = alliance.getMemberRank(player.getUUID());
                // Only KING and LANDSHERR pass; any other rank, including a null one, gets the
                // colour-permission error.
                if (rank != AllianceRank.KING && rank != AllianceRank.LANDSHERR) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.only_king_or_landsherr_color");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(ChangeAllianceColorC2S msg) throws Exception {
        UUID playerUUID = player.getUUID();

        // Get the alliance
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        var alliance = allianceManager.getAlliance(playerUUID);
        // execute looks the alliance up again rather than reusing anything from validate, and does
        // nothing if the sender no longer has one.
        if (alliance == null) return;

        // Set the alliance color
        int rgbColor = msg.getRGB();
        alliance.setAllianceColor(rgbColor);

        // %06X zero-pads to six uppercase hex digits, so 255 becomes #0000FF and 16744448 becomes
        // #FF8000.
        String hexColor = String.format("#%06X", rgbColor);
        MessageUtil.sendTranslatableSuccess(player,
            "message.intelligentvillagers.alliance.color_changed",
            hexColor
        );

        // Broadcast to alliance members
        for (UUID memberUUID : alliance.getMembers()) {
            ServerPlayer memberPlayer = player.getServer().getPlayerList().getPlayer(memberUUID);
            if (memberPlayer != null) {
                MessageUtil.sendTranslatableInfo(memberPlayer,
                    "message.intelligentvillagers.alliance.color_changed_broadcast",
                    hexColor);
            }
        }

        // Save changes to disk
        ServerLevel level = player.serverLevel();
        VRealismSavedData.saveAll(level);
    }
}
