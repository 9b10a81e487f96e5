/*
 * Handles a player's answer to a pending war declaration against msg.targetPlayer(), using the
 * validate and execute steps of PacketHandlerBase. The inherited player and level are used in both
 * steps. A confirmation activates the war through the war manager, tells the sender, sends a
 * WAR_DECLARATION diplomatic message to the target and broadcasts the news to every other online
 * player. A cancellation rejects the pending declaration. Both paths end by saving
 * VRealismSavedData.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.ConfirmWarDeclarationC2S;
import com.fenravan.iv.util.MessageUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for player confirmation/cancellation of a war declaration.
 */
public class ConfirmWarDeclarationC2SHandler extends PacketHandlerBase<ConfirmWarDeclarationC2S> {

    public static void handlePacket(ConfirmWarDeclarationC2S msg, IPayloadContext ctx) {
        new ConfirmWarDeclarationC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "ConfirmWarDeclarationC2S";
    }

    @Override
    protected boolean validate(ConfirmWarDeclarationC2S msg) {
        // Checks apply only when confirming; a cancellation always passes validation.
        return new com.fenravan.iv.validation.ValidationPipeline(player)
            .custom(() -> {
                if (msg.confirm()) {
                    // On confirm, the target must be online right now, not merely known by name.
                    ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(msg.targetPlayer());
                    if (targetPlayer == null) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.target_not_found");
                        return false;
                    }

                    if (msg.targetPlayer().equals(player.getUUID())) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.cannot_self");
                        return false;
                    }
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(ConfirmWarDeclarationC2S msg) throws Exception {
        // The war is activated first, so the messages below go out only after
        // confirmWarDeclaration has been called.
        if (msg.confirm()) {
            // Player confirmed the war declaration - activate the war
            com.fenravan.iv.diplomacy.DiplomacyManager.getWarManager().confirmWarDeclaration(player.getUUID(), msg.targetPlayer());

            // Get the target player's name
            String targetName = com.fenravan.iv.diplomacy.DiplomacyManager.getPlayerName(msg.targetPlayer());

            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.war.confirmed", targetName), false);

            // Send a diplomatic message to notify the target
            com.fenravan.iv.diplomacy.DiplomacyManager.getMessageManager().sendMessage(
                player.getUUID(),
                msg.targetPlayer(),
                "War Declaration",
                player.getName().getString() + " [WAR_DECLARATION]",
                com.fenravan.iv.diplomacy.MessageManager.MessageType.WAR_DECLARATION
            );

            // Broadcast the news to all other online players
            player.getServer().getPlayerList().getPlayers().forEach(p -> {
                // The sender and the target are skipped here, because each already got their own
                // message above.
                if (!p.getUUID().equals(player.getUUID()) && !p.getUUID().equals(msg.targetPlayer())) {
                    p.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable(
                            "message.intelligentvillagers.war.confirmed_broadcast",
                            player.getName().getString(), targetName), false);
                }
            });

        } else {
            // Rejection is keyed by the sender's UUID alone; the target UUID in the message is not
            // used on this path.
            com.fenravan.iv.diplomacy.DiplomacyManager.getWarManager().rejectWarDeclaration(player.getUUID());
            MessageUtil.sendTranslatableInfo(player, "message.intelligentvillagers.war.cancelled");
        }
        // Saving runs after both branches, so a confirmation and a cancellation are both
        // persisted.
        ServerLevel level = player.serverLevel();
        VRealismSavedData.saveAll(level);
    }
}
