/*
 * Marks one of the sending player's diplomacy messages as read, then saves the economy and
 * diplomacy data for the player's level.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.diplomacy.MarkMessageReadC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for {@link MarkMessageReadC2S}.
 * 
 * <p>Marks a diplomacy message as read for the player.</p>
 */
public class MarkMessageReadC2SHandler extends PacketHandlerBase<MarkMessageReadC2S> {

    /**
     * Creates a new handler for every packet and passes the packet and context to the inherited
     * handle method.
     */
    public static void handlePacket(final MarkMessageReadC2S msg, final IPayloadContext ctx) {
        new MarkMessageReadC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "MarkMessageReadC2S";
    }

    @Override
    protected boolean validate(MarkMessageReadC2S msg) {
        // Only an id found among the sender's own messages passes, so a player can mark only their
        // own messages. An unknown id gets a not-found error.
        return new ValidationPipeline(player)
            .custom(() -> {
                // Check if message exists
                boolean messageExists = DiplomacyManager.getMessageManager()
                    .getMessages(player.getUUID())
                    .stream()
                    .anyMatch(m -> m.getId().equals(msg.messageId()));
                
                if (!messageExists) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.diplomacy.message_not_found");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(MarkMessageReadC2S msg) throws Exception {
        DiplomacyManager.getMessageManager().markAsRead(player.getUUID(), msg.messageId());
        
        // Persist the read state
        ServerLevel level = player.serverLevel();
        // saveAll runs straight after markAsRead, so the read flag is saved along with the rest of
        // the data held there.
        VRealismSavedData.saveAll(level);
    }
}
