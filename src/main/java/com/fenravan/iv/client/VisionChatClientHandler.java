package com.fenravan.iv.client;

import com.fenravan.iv.net.handler.RequestImageGenS2CHandler;
import com.fenravan.iv.net.handler.RequestScreenshotS2CHandler;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for intercepting chat messages for vision questions.
 * 
 * Listens for ClientChatEvent and forwards the message to
 * RequestScreenshotS2CHandler if a screenshot is pending.
 * 
 * Also handles image generation prompts when one is pending.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class VisionChatClientHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VisionChatClientHandler.class);

    /**
     * Intercepts chat messages before they're sent to check for vision questions or image gen prompts.
     * 
     * Priority order:
     * 1. If screenshot is pending -> treat message as vision question
     * 2. If image gen request is pending -> treat message as image generation prompt
     * 
     * @param event ClientChatEvent containing the user's message
     */
    @SubscribeEvent
    public static void onClientChat(ClientChatEvent event) {
        // Check if a screenshot is pending for vision question
        if (RequestScreenshotS2CHandler.hasPendingScreenshot()) {
            // Pending screenshot is checked first, so it wins when both requests are pending.
            String message = event.getMessage();

            // The full chat text is written to the log at info level.
            LOGGER.info("Intercepting chat message for vision question: '{}'", message);

            // Send the vision question with the screenshot
            RequestScreenshotS2CHandler.sendVisionQuestion(message);

            // Cancel the event so the message is NOT sent to the chat/server
            event.setCanceled(true);
            // Returning keeps one message from serving both the vision question and image
            // generation.
            return;
        }

        // Check if an image generation prompt is pending
        if (RequestImageGenS2CHandler.hasPendingImageGenRequest()) {
            // Runs only when no screenshot is pending.
            String message = event.getMessage();

            LOGGER.info("Intercepting chat message for image generation prompt: '{}'", message);

            // Send the image generation request
            RequestImageGenS2CHandler.sendImageGenRequest(message);

            // Cancel the event so the message is NOT sent to the chat/server
            event.setCanceled(true);
        }
    }
}
