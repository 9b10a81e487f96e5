package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.OllamaClient;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates images on the player's own machine through the local Ollama service, so prompts and
 * image bytes never pass through the game server. Completes with the PNG bytes, or an empty
 * array when generation fails.
 */
public final class ImageGenClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageGenClient.class);

    private ImageGenClient() {}

    public static CompletableFuture<byte[]> text2image(String prompt) {
        // A blank prompt completes at once with no bytes, without contacting the service.
        if (prompt == null || prompt.isBlank()) return CompletableFuture.completedFuture(new byte[0]);
        return OllamaClient.getInstance().generateImageFromText(prompt.trim())
                .exceptionally(error -> {
                    LOGGER.warn("[ImageGen] generation failed: {}", error.toString());
                    return new byte[0];
                });
    }
}
