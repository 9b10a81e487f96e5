package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.OllamaClient;
import com.fenravan.iv.net.c2s.ImageGenC2S;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for ImageGenC2S packet.
 * Generates AI images and sends result back.
 */
public class ImageGenC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageGenC2SHandler.class);
    private static final int MAX_PROMPT_LEN = 500;
    private static final int MAX_IMG_BYTES  = 4 * 1024 * 1024;   // 4 MiB raw
    private static final long COOLDOWN_MS   = 15_000;             // 15s per player
    private static final Map<UUID, Long> lastRequestAt = new ConcurrentHashMap<>();

    /**
     * Checks and rate-limits an image request on the server thread, then starts generation
     * asynchronously and answers with a result packet.
     */
    public static void handlePacket(ImageGenC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Object sender = ctx.player();
            // Only a server player can send this; any other sender is ignored.
            if (!(sender instanceof net.minecraft.server.level.ServerPlayer player)) return;

            // Block on dedicated servers — image generation runs client-side
            if (com.fenravan.iv.citizen.OllamaClient.DEDICATED_SERVER_DISABLED) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "§e[ImageGen] §7Bildgenerierung läuft auf deinem Client — der Dedicated Server macht keine KI-Aufgaben."));
                return;
            }

            // The prompt must be 1 to 500 characters; the same message is shown for empty and too
            // long.
            if (msg.prompt() == null || msg.prompt().isEmpty() || msg.prompt().length() > MAX_PROMPT_LEN) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cPrompt zu lang oder leer."));
                return;
            }
            // No source image is allowed; a source image over 4 MiB (4,194,304 bytes) is refused.
            if (msg.sourceImageData() != null && msg.sourceImageData().length > MAX_IMG_BYTES) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cQuellbild zu groß (max 4 MiB)."));
                return;
            }

            // Rate limit per player
            long now = System.currentTimeMillis();
            Long last = lastRequestAt.get(player.getUUID());
            // One request per 15 seconds per player. Example: a request 6,500 ms after the last
            // gives (15,000 - 6,500) / 1,000 + 1 = 9 seconds to wait; the + 1 rounds the truncated
            // value up.
            if (last != null && (now - last) < COOLDOWN_MS) {
                long waitSec = (COOLDOWN_MS - (now - last)) / 1000 + 1;
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "§eBitte warte " + waitSec + "s zwischen Bildanfragen."));
                return;
            }
            // The timestamp is stored before generation starts, so a request that later fails
            // still counts against the cooldown.
            lastRequestAt.put(player.getUUID(), now);

            LOGGER.info("=== IMAGE GENERATION REQUEST ===");
            LOGGER.info("Player: {}", player.getName().getString());
            LOGGER.info("Type: {}", msg.genType() == 0 ? "img2img" : "text2img");
            LOGGER.info("Prompt length: {} chars", msg.prompt().length());
            LOGGER.info("Source image size: {} bytes", msg.sourceImageData() != null ? msg.sourceImageData().length : 0);

            // Send progress message
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§a✓ Bildgenerierung gestartet..."));
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§7Prompt: " + msg.prompt()));

            // Perform image generation asynchronously
            OllamaClient ollamaClient = new OllamaClient();

            // genType 0 means img2img; every other value is treated as text2img.
            if (msg.genType() == 0) { // img2img
                // A missing or zero-length source image is passed as null rather than as an empty
                // Base64 string.
                String sourceBase64 = msg.sourceImageData() != null && msg.sourceImageData().length > 0
                    ? Base64.getEncoder().encodeToString(msg.sourceImageData())
                    : null;

                // The callbacks run when generation completes, not inside the enqueued server
                // task.
                ollamaClient.generateImageFromImage(sourceBase64, msg.prompt())
                    .thenAccept(imageData -> handleImageResult(player, imageData, msg.prompt()))
                    .exceptionally(error -> {
                        handleError(player, error);
                        return null;
                    });
            } else { // text2img
                ollamaClient.generateImageFromText(msg.prompt())
                    .thenAccept(imageData -> handleImageResult(player, imageData, msg.prompt()))
                    .exceptionally(error -> {
                        handleError(player, error);
                        return null;
                    });
            }
        });
    }

    /**
     * Sends the image back when it has bytes; a null or empty result becomes a failure packet with
     * the prompt kept.
     */
    private static void handleImageResult(net.minecraft.server.level.ServerPlayer player, byte[] imageData, String prompt) {
        if (imageData != null && imageData.length > 0) {
            LOGGER.info("Image generated successfully: {} bytes", imageData.length);

            // Notify the player
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§a✓ Bild erfolgreich generiert!"));

            // Send the generated image back to the client to save in portrait library
            com.fenravan.iv.net.s2c.ImageGenResultS2C resultPacket =
                new com.fenravan.iv.net.s2c.ImageGenResultS2C(imageData, prompt, true, "");
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, resultPacket);

        } else {
            LOGGER.error("Image generation returned empty result");
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§c✗ Bildgenerierung fehlgeschlagen: Leeres Ergebnis"));

            // Send failure packet
            com.fenravan.iv.net.s2c.ImageGenResultS2C resultPacket =
                new com.fenravan.iv.net.s2c.ImageGenResultS2C(new byte[0], prompt, false, "Leeres Ergebnis");
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, resultPacket);
        }
    }

    /**
     * A null exception message is replaced with a fixed text so the player message and packet
     * always carry one. The failure packet carries an empty prompt.
     */
    private static void handleError(net.minecraft.server.level.ServerPlayer player, Throwable error) {
        LOGGER.error("Image generation failed", error);
        String errorMsg = error.getMessage() != null ? error.getMessage() : "Unbekannter Fehler";
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§c✗ Bildgenerierung fehlgeschlagen: " + errorMsg));

        // Send failure packet
        com.fenravan.iv.net.s2c.ImageGenResultS2C resultPacket =
            new com.fenravan.iv.net.s2c.ImageGenResultS2C(new byte[0], "", false, errorMsg);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, resultPacket);
    }
}
