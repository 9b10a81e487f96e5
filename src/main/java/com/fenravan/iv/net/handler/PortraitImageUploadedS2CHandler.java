/*
 * Handles the server's answer to a portrait upload on the client's main thread. On success, the
 * pending upload for that upload id is completed with the image hash. On failure, the player sees
 * a German chat message chosen from the error code, if a local player exists, and the pending
 * upload is marked as failed in every case.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.net.s2c.PortraitImageUploadedS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** CLIENT-only handler. Fulfils or fails the pending upload and reports errors in chat. */
public final class PortraitImageUploadedS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PortraitImageUploadedS2CHandler.class);

    public static void handle(PortraitImageUploadedS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The hash is shortened to 12 characters plus an ellipsis for logging. A null or empty
            // hash is logged as an empty string.
            LOGGER.info("[PortraitUpload] result uploadId={} success={} hash={} err={}",
                    msg.uploadId(), msg.success(),
                    msg.imageHash() == null ? "" : (msg.imageHash().isEmpty() ? "" : msg.imageHash().substring(0, Math.min(12, msg.imageHash().length())) + "…"),
                    msg.error());
            if (msg.success()) {
                PortraitImageLibrary.getInstance()
                        .fulfilPendingUpload(msg.uploadId(), msg.imageHash());
            } else {
                // Chat-feedback for player + fail pending upload.
                Minecraft mc = Minecraft.getInstance();
                // Without a local player the chat message is skipped. failPendingUpload below
                // still runs, so the pending upload is resolved either way.
                if (mc.player != null) {
                    String err = msg.error();
                    // A null error is mapped to "" because a switch on a null String throws
                    // NullPointerException. Unknown codes fall to the default message. That
                    // message shows "unbekannt" only when the error was null.
                    String human = switch (err == null ? "" : err) {
                        case "rate_limited"   -> "§eZu viele Uploads — bitte warte eine Minute.";
                        case "too_large"      -> "§cBild zu groß (max 1 MB).";
                        case "bad_magic"      -> "§cUngültiges Bild-Format (nur JPEG/PNG).";
                        case "quota_exceeded" -> "§eMaximale Bildzahl pro Spieler erreicht.";
                        default               -> "§cUpload fehlgeschlagen: " + (err == null ? "unbekannt" : err);
                    };
                    mc.player.sendSystemMessage(Component.literal(human));
                }
                // This runs on every failure, even when no chat message was sent.
                PortraitImageLibrary.getInstance()
                        .failPendingUpload(msg.uploadId());
            }
        });
    }
}
