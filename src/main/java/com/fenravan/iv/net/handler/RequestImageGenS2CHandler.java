package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.client.screen.GeneratedImageScreen;
import com.fenravan.iv.client.screen.ImageGenClient;
import com.fenravan.iv.net.s2c.RequestImageGenS2C;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for RequestImageGenS2C packets.
 * Arms a pending image-generation request and generates the image
 * client-side — server bandwidth never sees the bytes.
 */
public class RequestImageGenS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestImageGenS2CHandler.class);

    /**
     * -1 means no request is pending; any other value is the id of the citizen that asked for an
     * image.
     */
    private static int pendingCitizenId = -1;

    /**
     * True when the vanilla connection points at a REMOTE (dedicated) server,
     * false in singleplayer / integrated-server LAN. We use this to refuse
     * server→client image-gen requests on networked servers.
     *
     * The check is fail-safe: an unknown error counts as "remote".
     */
    private static boolean isOnRemoteServer(Minecraft mc) {
        try {
            // hasSingleplayerServer() returns true for both real singleplayer
            // and LAN; for a remote MP server it returns false.
            return !mc.hasSingleplayerServer() && mc.getConnection() != null;
        } catch (Throwable t) {
            // Any error counts as remote, so the request is refused whenever the side can't be
            // determined.
            return true; // fail-safe: refuse if we can't tell which side we're on
        }
    }

    public static void handle(RequestImageGenS2C msg, IPayloadContext ctx) {
        // Runs on the client main thread, because it touches mc.player and shared static state.
        ctx.enqueueWork(() -> {
            LOGGER.info("=== IMAGE GEN REQUEST RECEIVED === citizen={}", msg.citizenId());
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;

            if (isOnRemoteServer(mc)) {
                LOGGER.warn("[ImageGen] dropped request — remote server cannot request client image-gen");
                mc.player.sendSystemMessage(Component.literal(
                    "§c⚠ Bildgenerierungs-Anfrage blockiert: Dedicated-Server darf keine Client-AI-Calls anfordern."));
                return;
            }

            // Only one request can be pending; a new one replaces an older one that hasn't been
            // used.
            pendingCitizenId = msg.citizenId();

            // Show notification to player
            mc.player.sendSystemMessage(Component.literal("§a✓ Bildgenerierung aktiviert!"));
            mc.player.sendSystemMessage(Component.literal("§7Beschreibe dein gewünschtes Bild im Chat!"));
            mc.player.sendSystemMessage(Component.literal("§7(z. B. \"a red dragon flying over a castle\")"));
        });
    }

    /**
     * Generates an image for the pending request from the given prompt.
     * Does nothing if no request is pending.
     */
    public static void sendImageGenRequest(String prompt) {
        if (pendingCitizenId == -1) {
            LOGGER.warn("No pending image generation request!");
            return;
        }
        // The pending id is cleared before generation starts, so a second prompt can't start a
        // second generation for the same request.
        int citizenId = pendingCitizenId;
        pendingCitizenId = -1;

        LOGGER.info("[ImageGen] client-side generation for citizen {} with {} char prompt",
            citizenId, prompt == null ? 0 : prompt.length());

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("§e⏳ Generiere Bild... (kann 20-40s dauern)"));
        }

        // Generate image client-side — server bandwidth never sees the bytes.
        ImageGenClient.text2image(prompt).thenAccept(imageBytes -> {
            Minecraft mc2 = Minecraft.getInstance();
            // The future may complete off the main thread, so all player and screen work is handed
            // back with execute.
            mc2.execute(() -> {
                if (mc2.player == null) return;
                // A null or empty result is shown as a failure, and nothing is saved.
                if (imageBytes == null || imageBytes.length == 0) {
                    mc2.player.sendSystemMessage(Component.literal("§c✗ Bildgenerierung fehlgeschlagen. Versuche es später erneut."));
                    return;
                }

                // Auto-save to portrait library
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timestamp = sdf.format(new Date());
                String imageName = "AI Generated " + timestamp;
                String description = "Prompt: " + (prompt == null ? "" : prompt);

                String savedId = PortraitImageLibrary.getInstance().saveImage(imageBytes, imageName, description);
                // A null id means the save did not succeed; the result screen still opens.
                if (savedId != null) {
                    LOGGER.info("[ImageGen] saved to portrait library: {}", savedId);
                    mc2.player.sendSystemMessage(Component.literal("§a✓ Bild zur Portrait-Bibliothek hinzugefügt!"));
                }

                // Show the result screen.
                mc2.setScreen(new GeneratedImageScreen(imageBytes, prompt == null ? "" : prompt));
            });
        }).exceptionally(err -> {
            LOGGER.warn("[ImageGen] client-side generation threw: {}", err.getMessage());
            Minecraft.getInstance().execute(() -> {
                Minecraft mc2 = Minecraft.getInstance();
                if (mc2.player != null) {
                    mc2.player.sendSystemMessage(Component.literal("§c✗ Bildgenerierung-Fehler. Siehe Log für Details."));
                }
            });
            // Returns null so that the exceptionally stage completes normally after the failure
            // has been reported.
            return null;
        });
    }

    public static boolean hasPendingImageGenRequest() {
        return pendingCitizenId != -1;
    }
}
