/*
 * Deletes one diplomacy message that the client names, after confirming the id is in the sending
 * player's own message list, then writes saved data. handlePacket passes the payload to a new
 * instance's inherited handle method. validate and execute both read the player field that
 * PacketHandlerBase supplies. The message manager reached through DiplomacyManager is the shared
 * state.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.DeleteMessageC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles message deletion requests from the client.
 */
public class DeleteMessageC2SHandler extends PacketHandlerBase<DeleteMessageC2S> {

    public static void handlePacket(DeleteMessageC2S msg, IPayloadContext ctx) {
        new DeleteMessageC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "DeleteMessageC2S";
    }

    @Override
    protected boolean validate(DeleteMessageC2S msg) {
        // The search covers only the messages listed under the sender's UUID. An id that exists
        // for another player fails here just like an unknown id, and the player gets the not-found
        // error.
        return new ValidationPipeline(player)
                .custom(() -> {
                    // Check if message exists and belongs to player
                    boolean messageExists = DiplomacyManager.getMessageManager()
                            .getMessages(player.getUUID())
                            .stream()
                            .anyMatch(m -> m.getId().equals(msg.messageId()));

                    if (!messageExists) {
                        MessageUtil.sendTranslatableError(player,
                                "message.intelligentvillagers.diplomacy.message_not_found");
                        return false;
                    }
                    return true;
                })
                .validate();
    }

    @Override
    protected void execute(DeleteMessageC2S msg) throws Exception {
        // Deletion is keyed by both the player's UUID and the message id, matching the list that
        // validate searched.
        DiplomacyManager.getMessageManager().deleteMessage(player.getUUID(), msg.messageId());

        ServerLevel level = player.serverLevel();
        // Saves all data for the player's server level right after the removal so the deletion is
        // persisted along with the rest.
        VRealismSavedData.saveAll(level);
    }
}
