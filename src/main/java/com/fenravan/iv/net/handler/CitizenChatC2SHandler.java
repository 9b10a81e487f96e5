package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.CitizenChatManager;
import com.fenravan.iv.citizen.blueprint.BlueprintConfirmationManager;
import com.fenravan.iv.net.c2s.CitizenChatC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

/**
 * Handles citizen chat from server-side.
 *
 * If the message starts with "citizen", it is handled as a query-mode message
 * instead of regular chat.
 */
public class CitizenChatC2SHandler extends PacketHandlerBase<CitizenChatC2S> {
    @Override
    protected String getHandlerName() {
        return "CitizenChat";
    }

    /**
     * Blank messages are dropped silently. Every other rejection tells the player why.
     */
    @Override
    protected boolean validate(CitizenChatC2S msg) {
        // Validate message is not empty
        if (msg.message() == null || msg.message().trim().isEmpty()) {
            return false;
        }

        // Validate message length to prevent abuse
        if (msg.message().length() > 256) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.citizen.message_too_long");
            return false;
        }

        // Validate citizen exists and is close enough to player
        Entity entity = level.getEntity(msg.citizenId());
        if (entity instanceof CitizenEntity citizen) {
            // Check distance (prevent chatting with citizens from far away)
            double distance = player.distanceTo(entity);
            // Straight-line distance between the player and the citizen, in blocks.
            if (distance > 16.0) { // Max 16 blocks distance
                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.citizen.too_far");
                return false;
            }

            // Validate ownership
            UUID ownerUuid = citizen.getOwnerUUID();
            // Citizens with no owner accept chat from anyone. Owned citizens accept chat only from
            // their owner.
            if (ownerUuid != null && !ownerUuid.equals(player.getUUID())) {
                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.citizen.not_owner");
                return false;
            }

            return true;
        } else {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.citizen.not_found");
            return false;
        }
    }

    @Override
    protected void execute(CitizenChatC2S msg) throws Exception {
        // Looked up again at execution time. If the citizen is gone, this throws instead of
        // sending a message.
        Entity entity = level.getEntity(msg.citizenId());

        if (entity instanceof CitizenEntity citizen) {
            // Check if player is confirming a blueprint selection
            if (BlueprintConfirmationManager.processChatMessage(player, msg.message())) {
                // Message was consumed by blueprint confirmation
                return;
            }

            // Check if citizen is in build phase - block LLM communication
            if (citizen.isInBuildPhase()) {
                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.citizen.building", citizen.getCitizenName());
                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.citizen.ollama_disabled");
                MessageUtil.sendTranslatableInfo(player, "message.intelligentvillagers.citizen.wait_build");
                return;
            }

            // Lower-cased only for matching. The query text itself is cut from the original
            // message, so its case is kept.
            String messageLower = msg.message().toLowerCase().trim();

            // Check for query mode trigger ("citizen" as first word OR alone)
            // Only trigger query mode if message starts with "citizen" or IS "citizen"
            // This prevents false triggers from messages like "Can I citizen?"
            if (messageLower.startsWith("citizen ") || messageLower.equals("citizen")) {
                // Enter query mode or handle query
                String queryMessage;
                if (messageLower.equals("citizen")) {
                    // Just "citizen" alone - enter query mode with greeting
                    queryMessage = "Hi! I'm in query mode now. What would you like to ask me?";
                    MessageUtil.sendTranslatableInfo(player, "message.intelligentvillagers.citizen.query_mode", citizen.getCitizenName());
                } else {
                    // Extract query after "citizen " prefix
                    queryMessage = msg.message().trim().substring(8); // length of "citizen "
                }

                CitizenChatManager chatManager = CitizenChatManager.getInstance();
                if (chatManager != null) {
                    chatManager.handleQueryChatMessage(player, citizen, queryMessage);
                } else {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.citizen.chat_unavailable");
                }
                return;
            }

            // Send to AI chat manager (regular chat mode)
            CitizenChatManager chatManager = CitizenChatManager.getInstance();
            if (chatManager != null) {
                chatManager.handleChatMessage(player, citizen, msg.message());
            } else {
                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.citizen.chat_unavailable");
            }
        } else {
            throw new IllegalStateException("Citizen not found");
        }
    }
}
