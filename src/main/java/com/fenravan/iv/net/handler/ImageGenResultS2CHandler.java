package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.client.screen.GeneratedImageScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageGenResultS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageGenResultS2CHandler.class);

    /**
     * Runs on the client thread; without a local player the result is dropped.
     */
    public static void handle(com.fenravan.iv.net.s2c.ImageGenResultS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }

            LOGGER.info("=== IMAGE GENERATION RESULT RECEIVED ===");
            LOGGER.info("Success: {}", msg.success());
            LOGGER.info("Image size: {} bytes", msg.imageData() != null ? msg.imageData().length : 0);
            LOGGER.info("Prompt: '{}'", msg.prompt());

            // Only a success flag with non-empty bytes is saved and shown; anything else counts as
            // a failure.
            if (msg.success() && msg.imageData() != null && msg.imageData().length > 0) {
                // Save image to portrait library
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timestamp = sdf.format(new java.util.Date());
                String imageName = "AI Generated " + timestamp;
                String description = "Prompt: " + msg.prompt();

                // A null id means saving failed; the image screen is still opened.
                String savedId = PortraitImageLibrary.getInstance().saveImage(msg.imageData(), imageName, description);
                if (savedId != null) {
                    LOGGER.info("AI image saved to portrait library: {}", savedId);
                    mc.player.sendSystemMessage(Component.literal("§a✓ AI-Bild zur Portrait-Bibliothek hinzugefuegt!"));
                }

                // Open screen to show the image
                mc.setScreen(new GeneratedImageScreen(msg.imageData(), msg.prompt()));
            } else {
                // An empty or null error message falls back to a fixed text.
                String errorMsg = (msg.errorMessage() != null && !msg.errorMessage().isEmpty())
                    ? msg.errorMessage()
                    : "Unbekannter Fehler";
                mc.player.sendSystemMessage(Component.literal("§c✗ Bildgenerierung fehlgeschlagen: " + errorMsg));
            }
        });
    }
}
