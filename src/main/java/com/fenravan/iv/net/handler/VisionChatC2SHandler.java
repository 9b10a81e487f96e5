/*
 * Handles a client request to have a citizen answer a question about a screenshot. validate checks
 * the image bytes and the question text, and checks that a PathfinderMob with the given id is
 * within 16 blocks; each rejection sends the player a translated error. execute ends the player's
 * open vision session in VisionChatHandler and stops with a notice when OllamaClient reports
 * dedicated-server mode. Otherwise it Base64-encodes the screenshot and passes it to
 * processVisionRequest. That method sends the image and question to a new OllamaClient set to the
 * gemma4:cloud model. When the answer arrives, it prints it line by line to the asking player and
 * sends it as a chat bubble over the citizen to every online player. The player and level fields
 * used throughout are inherited from PacketHandlerBase.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.OllamaClient;
import com.fenravan.iv.citizen.VisionChatHandler;
import com.fenravan.iv.net.c2s.VisionChatC2S;
import com.fenravan.iv.net.s2c.ChatBubbleS2C;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import java.util.Base64;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for Vision Chat packets.
 */
public class VisionChatC2SHandler extends PacketHandlerBase<VisionChatC2S> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VisionChatC2SHandler.class);

    // Security constants
    private static final int MAX_SCREENSHOT_SIZE = 10 * 1024 * 1024; // 10 MB
    /**
     * The limit counts Java chars on the untrimmed question, so surrounding spaces count toward
     * it. The same value is passed to the too_long message as its argument.
     */
    private static final int MAX_QUESTION_LENGTH = 500;

    /**
     * Payload entry point; delegates to a fresh handler instance.
     */
    public static void handlePacket(VisionChatC2S msg, IPayloadContext ctx) {
        new VisionChatC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "VisionChatC2S";
    }

    @Override
    protected boolean validate(VisionChatC2S msg) {
        // Three custom checks run in turn: screenshot bytes, question text, then the target
        // citizen. Each check sends its own translated error before returning false, so the player
        // learns which condition failed.
        return new ValidationPipeline(player)
                .custom(() -> {
                    // Check screenshot data exists
                    if (msg.screenshotData() == null || msg.screenshotData().length == 0) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.vision.screenshot_empty");
                        return false;
                    }

                    // Check screenshot size
                    if (msg.screenshotData().length > MAX_SCREENSHOT_SIZE) {
                        // Reached when the raw byte array is longer than 10 * 1024 * 1024 =
                        // 10,485,760 bytes; an array of exactly that length still passes.
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.vision.screenshot_too_large");
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    // Check question exists
                    if (msg.question() == null || msg.question().trim().isEmpty()) {
                        // A question made only of spaces is empty after trim and is rejected here,
                        // before its length is ever checked.
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.vision.question_empty");
                        return false;
                    }

                    // Check question length
                    if (msg.question().length() > MAX_QUESTION_LENGTH) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.vision.question_too_long", MAX_QUESTION_LENGTH);
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    // Check citizen exists and is in range
                    var entity = level.getEntity(msg.citizenId());
                    // Any PathfinderMob passes, not only one particular citizen class. An unknown
                    // or unloaded id gives null, which also fails this instanceof test.
                    if (!(entity instanceof PathfinderMob)) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.vision.citizen_not_found");
                        return false;
                    }

                    // Compares squared distances against 16² = 256 to avoid a square root. A
                    // citizen 15 blocks away gives 225 and passes; one 17 blocks away gives 289
                    // and is rejected.
                    if (player.distanceToSqr(entity) > 256.0) { // 16 blocks range
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.vision.citizen_too_far");
                        return false;
                    }
                    return true;
                })
                .validate();
    }

    @Override
    protected void execute(VisionChatC2S msg) throws Exception {
        LOGGER.info("=== VISION CHAT REQUEST RECEIVED ===");
        LOGGER.info("Citizen ID: {}", msg.citizenId());
        LOGGER.info("Screenshot size: {} bytes", msg.screenshotData().length);
        // The null guard keeps this log line from throwing; only the length of the question is
        // logged, never its text.
        LOGGER.info("Question length: {}", msg.question() == null ? 0 : msg.question().length());
        // The question answers the session the screenshot request opened.
        VisionChatHandler.getInstance().endSession(player.getUUID());

        // Auf dedizierten Servern sind KI-Aufgaben deaktiviert
        if (OllamaClient.DEDICATED_SERVER_DISABLED) {
            // The player's vision session has already been ended above, so in dedicated-server
            // mode the request stops with only this notice and nothing reaches the model.
            player.sendSystemMessage(Component.literal(
                    "§e[Vision] §7Bildanalyse läuft auf deinem Client — der Dedicated Server macht keine KI-Aufgaben."));
            return;
        }

        // Looks the citizen up again instead of reusing the entity from validate; if it vanished
        // in between, the else branch throws.
        var entity = level.getEntity(msg.citizenId());
        // Base64 grows the data by a third: a 10,485,760-byte screenshot becomes ceil(10485760 /
        // 3) * 4 = 13,981,016 characters in the string passed on.
        if (entity instanceof PathfinderMob citizen) {
            // Send initial status to player
            player.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.vision.analyzing"));

            // Convert screenshot to base64
            String screenshotBase64 = Base64.getEncoder().encodeToString(msg.screenshotData());

            // Use vision model directly
            processVisionRequest(player, citizen, screenshotBase64, msg.question());
        } else {
            // Thrown when the id no longer resolves to a PathfinderMob at execution time, for
            // example after the citizen was removed since validation.
            throw new IllegalStateException("Citizen not found");
        }
    }

    /**
     * Starts the asynchronous vision call and returns at once; the answer or error reaches the
     * player later from the future's callbacks, not from this method.
     */
    private void processVisionRequest(ServerPlayer player,
                                     PathfinderMob citizen,
                                     String screenshotBase64,
                                     String question) {
        LOGGER.info("Processing vision request with gemma4:cloud");

        try {
            // Each request builds its own client and sets the model on it just before the call.
            OllamaClient ollamaClient = new OllamaClient();
            ollamaClient.setModel("gemma4:cloud");

            // Call vision chat API
            LOGGER.info("Calling vision API...");
            // The surrounding try only covers creating the client and starting the call; failures
            // during the request itself arrive in exceptionally, not in the catch below.
            ollamaClient.chatVision(screenshotBase64, question)
                .thenAccept(response -> {
                    LOGGER.info("Vision response received: {}", response);

                    // Send response directly to player
                    player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.vision.analysis_complete"));
                    player.sendSystemMessage(Component.literal("§7─────────────────────────"));

                    // Send each non-empty line as its own message
                    String[] lines = response.split("\n");
                    // split on \n drops trailing empty strings, and the trim test also skips blank
                    // or whitespace-only lines in between. For example, "Yes\n\nA tree\n" yields
                    // two chat lines.
                    for (String line : lines) {
                        if (!line.trim().isEmpty()) {
                            player.sendSystemMessage(Component.literal(
                                    "§f" + line));
                        }
                    }

                    player.sendSystemMessage(Component.literal("§7─────────────────────────"));

                    // Send chat bubble to show response near citizen
                    var chatPacket = new ChatBubbleS2C(citizen.getId(), response);
                    // The bubble carries the full unsplit response and goes to every player in the
                    // server's player list, whatever their distance or dimension.
                    for (var serverPlayer : player.server.getPlayerList().getPlayers()) {
                        PacketDistributor.sendToPlayer(serverPlayer, chatPacket);
                    }
                })
                .exceptionally(error -> {
                    // Catches both a failed API call and any exception thrown inside the
                    // thenAccept block. The throwable is typically a CompletionException wrapping
                    // the cause, so getMessage can begin with the wrapped exception's class name.
                    LOGGER.error("Error in vision API call", error);
                    player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.vision.error", error.getMessage()));
                    // Returning null completes the resulting stage normally, so the error ends
                    // here after being logged and reported.
                    return null;
                });
        } catch (Exception e) {
            // Only reached for exceptions thrown synchronously while creating the client, setting
            // its model or starting the call.
            LOGGER.error("Error processing vision request", e);
            player.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.vision.error", e.getMessage()));
        }
    }
}
