/*
 * Creates an alliance led by the sending player. Validation first checks the name: it must not be
 * blank, must be 3 to 32 characters long, and may use only ASCII letters, digits, spaces,
 * underscores and hyphens. It then checks that the sender is not already in an alliance. Execution
 * asks AllianceManager to create the alliance and saves only if an alliance id comes back.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.CreateAllianceC2S;
import com.fenravan.iv.util.MessageUtil;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for creating alliances.
 * SECURITY: Validates name validity and that the player is not already in an alliance.
 */
public class CreateAllianceC2SHandler extends PacketHandlerBase<CreateAllianceC2S> {

    public static void handlePacket(CreateAllianceC2S msg, IPayloadContext ctx) {
        new CreateAllianceC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "CreateAllianceC2S";
    }

    @Override
    protected boolean validate(CreateAllianceC2S msg) {
        return new com.fenravan.iv.validation.ValidationPipeline(player)
            .custom(() -> {
                // A null name or one made only of whitespace is rejected before the length and
                // character checks use it.
                if (msg.allianceName() == null || msg.allianceName().trim().isEmpty()) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.name_empty");
                    return false;
                }
                // Length is measured on the untrimmed name, so leading and trailing spaces count
                // toward the 3 to 32 limit; for example "ab " has length 3 and passes.
                if (msg.allianceName().length() < 3 || msg.allianceName().length() > 32) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.name_length");
                    return false;
                }
                // The pattern covers the whole string, so one character outside letters, digits,
                // space, underscore or hyphen, such as an accented letter, fails the name.
                if (!msg.allianceName().matches("^[a-zA-Z0-9 _\\-]+$")) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.invalid_chars");
                    return false;
                }
                return true;
            })
            .custom(() -> {
                com.fenravan.iv.diplomacy.AllianceManager allianceManager = com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager();
                // A non-null alliance for the sender's UUID means they already belong to one.
                if (allianceManager.getAlliance(player.getUUID()) != null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.already_in_alliance");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(CreateAllianceC2S msg) throws Exception {
        UUID playerUUID = player.getUUID();
        com.fenravan.iv.diplomacy.AllianceManager allianceManager = com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager();

        // A null id signals that creation failed; in that case an error is shown and nothing is
        // saved.
        UUID allianceId = allianceManager.createAlliance(playerUUID, msg.allianceName());
        if (allianceId != null) {
            // Send success response back to client
            MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.alliance.created", msg.allianceName());
            ServerLevel level = player.serverLevel();
            VRealismSavedData.saveAll(level);
        } else {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.alliance.create_error");
        }
    }
}
