package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.VisionChatC2S;
import com.fenravan.iv.net.s2c.RequestScreenshotS2C;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles screenshot request from server.
 * Takes WITHOUT hiding the GUI, then waits for chat input.
 */
public class RequestScreenshotS2CHandler {

    /**
     * Shared between the game thread and the async conversion task without synchronization; -1 and
     * null together mean "nothing pending".
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestScreenshotS2CHandler.class);
    private static int pendingCitizenId = -1;
    /**
     * Written by the async task only after the temp-file round trip, so a question sent before
     * that finishes finds nothing pending.
     */
    private static byte[] pendingScreenshotData = null;

    /**
     * Check if we're on a remote server (dedicated) vs. singleplayer/LAN.
     * Screenshot requests should ONLY work in singleplayer.
     */
    private static boolean isOnRemoteServer(Minecraft mc) {
        // Any failure in the check counts as remote, so an error blocks the screenshot rather than
        // allowing it.
        try {
            // Check if server is hosted locally (singleplayer/LAN)
            // If no local server but we have a connection = dedicated server
            return !mc.hasSingleplayerServer() && mc.getConnection() != null;
        } catch (Throwable t) {
            // If the check fails, assume remote and block the request
            return true;
        }
    }

    public static void handle(RequestScreenshotS2C msg, IPayloadContext ctx) {
        // Work runs on the client main thread, which the screenshot capture and the player checks
        // below rely on.
        ctx.enqueueWork(() -> {
            LOGGER.info("=== SCREENSHOT REQUEST RECEIVED ===");
            LOGGER.info("Citizen ID: {}", msg.citizenId());

            Minecraft mc = Minecraft.getInstance();
            // With no player there is no one to notify or ask a question, so the request is
            // dropped silently.
            if (mc.player == null) {
                return;
            }

            // Block screenshot requests on dedicated servers.
            if (isOnRemoteServer(mc)) {
                LOGGER.warn("[Vision] dropped screenshot request — remote server cannot request client screenshots");
                mc.player.sendSystemMessage(Component.literal("§c⚠ Screenshot-Anfrage blockiert: Dedicated-Server darf keine Client-Screenshots anfordern."));
                return;
            }

            // Screenshot WITHOUT closing GUI
            takeScreenshot(mc, msg.citizenId());
        });
    }

    /**
     * Captures on the calling thread, then moves PNG encoding and file I/O onto a background task
     * so the game thread does not stall.
     */
    private static void takeScreenshot(Minecraft mc, int citizenId) {
        try {
            LOGGER.info("Taking screenshot...");

            // Take screenshot WITHOUT hiding the screen
            NativeImage screenshot = Screenshot.takeScreenshot(mc.getMainRenderTarget());

            // Convert NativeImage to PNG bytes for uploading to server (async to avoid blocking game thread)
            CompletableFuture.runAsync(() -> {
                try {
                    // The PNG encoding goes through a temp file; deleteOnExit covers the case
                    // where an exception skips the explicit delete below.
                    java.io.File tempFile = java.io.File.createTempFile("vision_screenshot_", ".png");
                    tempFile.deleteOnExit();
                    screenshot.writeToFile(tempFile);
                    // The native image is closed only after it has been written; if writeToFile
                    // throws, this close is skipped.
                    screenshot.close();

                    byte[] imageBytes = java.nio.file.Files.readAllBytes(tempFile.toPath());
                    tempFile.delete();

                    LOGGER.info("Screenshot captured: {} bytes", imageBytes.length);

                // Store for later upload (will be uploaded when user sends question)
                pendingCitizenId = citizenId;
                // A newer screenshot replaces any earlier pending one, and its citizen id replaces
                // the earlier id as well.
                pendingScreenshotData = imageBytes;

                // Save screenshot to portrait library automatically
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timestamp = sdf.format(new java.util.Date());
                String imageName = "Vision Chat " + timestamp;
                // A null id means the library did not save the image; only the library message is
                // skipped, and the capture notice is still sent.
                String savedId = com.fenravan.iv.client.data.PortraitImageLibrary.getInstance()
                    .saveImage(imageBytes, imageName, "Screenshot von Vision Chat");

                // Switch back to main thread for UI updates
                mc.execute(() -> {
                    // The player may have left the world while the conversion was running.
                    if (mc.player == null) return;

                    if (savedId != null) {
                        LOGGER.info("Screenshot saved to portrait library: {}", savedId);
                        mc.player.sendSystemMessage(Component.literal(
                            "§a✓ Bild zur Portrait-Bibliothek hinzugefuegt!"
                        ));
                    }

                    // Notify user
                    mc.player.sendSystemMessage(Component.literal(
                        "§a✓ Screenshot aufgenommen!"
                    ));
                    mc.player.sendSystemMessage(Component.literal(
                        "§7Bitte stelle deine Frage im Chat!"
                    ));
                    mc.player.sendSystemMessage(Component.literal(
                        "§7(Schreibe einfach deine Frage)"
                    ));
                });
                    } catch (Exception ex) {
                        LOGGER.error("Error processing screenshot async", ex);
                        // The error is reported on the main thread, with the same player check as
                        // on success.
                        mc.execute(() -> {
                            if (mc.player != null) {
                                mc.player.sendSystemMessage(Component.literal(
                                    "§c✗ Fehler beim Screenshot: " + ex.getMessage()
                                ));
                            }
                        });
                    }
                });

            } catch (Exception e) {
                LOGGER.error("Error taking screenshot", e);
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component.literal(
                        "§c✗ Fehler beim Screenshot: " + e.getMessage()
                    ));
                }
            }
    }

    /**
     * Called when player sends a vision question.
     * Combines screenshot + question and sends to server.
     */
    public static void sendVisionQuestion(String question) {
        // Without a completed capture nothing is sent, and the question is only logged.
        if (pendingScreenshotData == null || pendingCitizenId == -1) {
            LOGGER.warn("No pending screenshot!");
            return;
        }

        LOGGER.info("Sending vision question: '{}'", question);

        // Create C2S packet with screenshot + question
        VisionChatC2S packet = new VisionChatC2S(
            pendingCitizenId,
            pendingScreenshotData,
            question
        );

        // Send to server
        PacketDistributor.sendToServer(packet);

        // Clear pending data
        pendingScreenshotData = null;
        // Pending state is cleared after sending, so each screenshot is used for one question
        // only.
        pendingCitizenId = -1;

        // Notify user
        Minecraft.getInstance().player.sendSystemMessage(Component.literal(
            "§a✓ Frage gesendet!"
        ));
    }

    public static boolean hasPendingScreenshot() {
        return pendingScreenshotData != null && pendingCitizenId != -1;
    }
}
