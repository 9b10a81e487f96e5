/*
 * Shows a chat bubble over the entity with the received id, using the text carried by the packet.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.s2c.ChatBubbleS2C;
import com.fenravan.iv.util.ChatBubbleUtil;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatBubbleS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatBubbleS2CHandler.class);

    public static void handle(ChatBubbleS2C msg, IPayloadContext ctx) {
        // enqueueWork runs the display on the main thread rather than the network thread.
        ctx.enqueueWork(() -> {
            LOGGER.debug("Displaying chat bubble for entity {}: {}",
                msg.entityId(), msg.message());

            ChatBubbleUtil.getInstance().showBubble(msg.entityId(), msg.message());
        });
    }
}
