/*
 * Lets a player come to an ally's aid in a war through the shared packet handler base. Validation
 * requires the named ally to be online, allied with the sender and not the sender, and sends a
 * translated error for the first check that fails. Execution records the help through the
 * diplomacy manager, saves the realism data for the sender's level and confirms success.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.HelpAllyC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for C2S help ally packet
 */
public class HelpAllyC2SHandler extends PacketHandlerBase<HelpAllyC2S> {

    /**
     * Static entry point that delegates to a new handler instance
     */
    public static void handlePacket(HelpAllyC2S msg, IPayloadContext ctx) {
        // Each packet gets a new handler instance, whose inherited handle method receives the
        // packet and its context.
        new HelpAllyC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "HelpAllyC2S";
    }

    @Override
    protected boolean validate(HelpAllyC2S msg) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    // Ally must be online
                    ServerPlayer allyPlayer = level.getServer().getPlayerList().getPlayer(msg.allyPlayer());
                    if (allyPlayer == null) {
                        MessageUtil.sendTranslatableError(player,
                                "message.intelligentvillagers.war.ally_not_found");
                        return false;
                    }

                    // Must be allied
                    if (!DiplomacyManager.getAllianceManager().areAllied(
                            player.getUUID(), msg.allyPlayer())) {
                        MessageUtil.sendTranslatableError(player,
                                "message.intelligentvillagers.war.not_allied");
                        return false;
                    }

                    // Cannot help self
                    if (msg.allyPlayer().equals(player.getUUID())) {
                        MessageUtil.sendTranslatableError(player,
                                "message.intelligentvillagers.war.cannot_help_self");
                        return false;
                    }

                    return true;
                })
                .validate();
    }

    @Override
    protected void execute(HelpAllyC2S msg) throws Exception {
        // Saving follows helpAlly so the saved data includes its result; saveAll is given the
        // sender's own server level.
        DiplomacyManager.helpAlly(player, msg.allyPlayer());

        ServerLevel level = player.serverLevel();
        VRealismSavedData.saveAll(level);

        MessageUtil.sendTranslatableSuccess(player,
                "message.intelligentvillagers.war.helping_ally");
    }
}
