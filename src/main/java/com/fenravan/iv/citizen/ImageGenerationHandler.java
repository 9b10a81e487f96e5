package com.fenravan.iv.citizen;

import com.fenravan.iv.net.s2c.RequestImageGenS2C;

import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler für Bildgenerierungs-Anfragen von Dorfbewohnern.
 *
 * Erkennt Anfragen wie:
 * - "Mach ein screenshot und bearbeite"
 * - "Erstelle mir ein Bild von..."
 * - etc.
 */
public class ImageGenerationHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageGenerationHandler.class);
    /**
     * Lazy singleton without synchronization; concurrent first calls may create two instances.
     */
    private static ImageGenerationHandler instance;

    // Patterns für Bildgenerierungs-Anfragen
    private static final Pattern[] IMG2IMG_PATTERNS = {
        Pattern.compile(".*mache?.*screenshot.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*mach.*ein.*screenshot.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*nimm.*screenshot.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*screenshot.*machen.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*bild.*bearbeiten.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*bearbeite.*bild.*", Pattern.CASE_INSENSITIVE)
    };

    /**
     * Patterns like ".*zeichne?.*mir.*" are broad and match any message with "zeichn" before "mir".
     */
    private static final Pattern[] TEXT2IMG_PATTERNS = {
        Pattern.compile(".*erstelle?.*bild.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*erstell.*mir.*bild.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*generiere?.*bild.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*male?.*bild.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*\\bmale?\\s+mir\\b.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*zeichne?.*bild.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*zeichne?.*mir.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*kreiere?.*bild.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*mache?.*bild.*von.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*erschaffe?.*bild.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*erzeuge?.*bild.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*bild.*erstellen.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*bild.*generieren.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*bild.*malen.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*bild.*zeichnen.*", Pattern.CASE_INSENSITIVE),
        // Englische Versionen
        Pattern.compile(".*create.*image.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*generate.*image.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*draw.*picture.*", Pattern.CASE_INSENSITIVE),
        Pattern.compile(".*paint.*picture.*", Pattern.CASE_INSENSITIVE)
    };

    private ImageGenerationHandler() {
        LOGGER.info("ImageGenerationHandler initialized");
    }

    /**
     * Get singleton instance.
     */
    public static ImageGenerationHandler getInstance() {
        if (instance == null) {
            instance = new ImageGenerationHandler();
        }
        return instance;
    }

    /**
     * Prüft, ob eine Nachricht eine img2img Anfrage ist (Screenshot + Bearbeitung).
     *
     * @param message Die Spieler-Nachricht
     * @return true wenn img2img erkannt wurde
     */
    public boolean isImg2ImgRequest(String message) {
        for (Pattern pattern : IMG2IMG_PATTERNS) {
            if (pattern.matcher(message).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prüft, ob eine Nachricht eine text2img Anfrage ist (Bild aus Beschreibung).
     *
     * @param message Die Spieler-Nachricht
     * @return true wenn text2img erkannt wurde
     */
    public boolean isText2ImgRequest(String message) {
        for (Pattern pattern : TEXT2IMG_PATTERNS) {
            if (pattern.matcher(message).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prüft, ob eine Nachricht irgendeine Bildgenerierungs-Anfrage ist.
     *
     * @param message Die Spieler-Nachricht
     * @return true wenn Bildgenerierung erkannt wurde
     */
    public boolean isImageGenerationRequest(String message) {
        return isImg2ImgRequest(message) || isText2ImgRequest(message);
    }

    /**
     * Verarbeitet eine Bildgenerierungs-Anfrage vom Spieler.
     *
     * @param player Der Spieler
     * @param citizen Der Dorfbewohner
     * @param message Die Anfrage
     * @return true wenn die Anfrage verarbeitet wurde
     */
    public boolean handleImageGeneration(ServerPlayer player, PathfinderMob citizen, String message) {
        LOGGER.info("=== IMAGE GENERATION REQUEST ===");
        LOGGER.info("Player: {}", player.getName().getString());
        LOGGER.info("Citizen: {}", citizen.getId());
        LOGGER.info("Message: '{}'", message);

        // img2img is tested first, so a message matching both lists is handled as a screenshot
        // edit.
        if (isImg2ImgRequest(message)) {
            LOGGER.info("Detected: img2img request (screenshot + transformation)");
            handleImg2ImgRequest(player, citizen);
            return true;
        }

        if (isText2ImgRequest(message)) {
            LOGGER.info("Detected: text2img request (create from description)");
            handleText2ImgRequest(player, citizen);
            return true;
        }

        // False tells the caller that the message was not an image request and should go
        // elsewhere.
        return false;
    }

    /**
     * Verarbeitet img2img Anfrage (Screenshot bearbeiten).
     */
    private void handleImg2ImgRequest(ServerPlayer player, PathfinderMob citizen) {
        // Info-Nachricht an Spieler
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.image.screenshot_activated")
            .withStyle(ChatFormatting.GREEN));
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.image.taking_screenshot")
            .withStyle(ChatFormatting.GRAY));

        // Sende Request-Paket an Client
        RequestImageGenS2C packet = new RequestImageGenS2C(
            citizen.getId(),
            0  // 0 = img2img
        );
        // The server only asks the client; the screenshot and generation happen client-side.
        PacketDistributor.sendToPlayer(player, packet);
        LOGGER.info("Sent img2img request to client");
    }

    /**
     * Verarbeitet text2img Anfrage (Bild aus Beschreibung).
     */
    private void handleText2ImgRequest(ServerPlayer player, PathfinderMob citizen) {
        // Info-Nachricht an Spieler
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.image.generation_activated")
            .withStyle(ChatFormatting.GREEN));
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.image.describe_image")
            .withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.image.example")
            .withStyle(ChatFormatting.GRAY));

        // Sende Request-Paket an Client
        RequestImageGenS2C packet = new RequestImageGenS2C(
            citizen.getId(),
            1  // 1 = text2img
        );
        PacketDistributor.sendToPlayer(player, packet);
        LOGGER.info("Sent text2img request to client");
    }
}
