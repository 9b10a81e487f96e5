/*
 * Runs a two-message vision chat between a player and a citizen mob. The first message that
 * matches a vision phrase opens a per-player session and sends the client a screenshot request
 * naming the citizen. The next matching message becomes the question and closes the session.
 * Answering reads the session's screenshot file, Base64-encodes it as an executor task, and sends
 * it with the question to an Ollama client for a vision model. Every reply goes back to the player
 * as a chat line with § colour codes, and the final answer is posted on the server thread.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.net.s2c.RequestScreenshotS2C;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles vision chat requests:
 * 1. Detects when player asks vision questions
 * 2. Requests a screenshot from the client
 * 3. Sends image to Ollama for vision analysis
 * 4. Returns AI response in chat
 */
public class VisionChatHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VisionChatHandler.class);
    /**
     * Created on the first getInstance call and returned by later calls.
     */
    private static VisionChatHandler instance;

    private final OllamaClient ollamaClient;
    /**
     * Holds one session per player, keyed by the player's UUID; a session lives from the first
     * vision message until the question message or endSession removes it.
     */
    private final Map<UUID, VisionChatSession> activeSessions = new ConcurrentHashMap<>();

    // Patterns for vision questions
    private static final Pattern[] VISION_PATTERNS = {
            Pattern.compile(".*wie findest du.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*was siehst du.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*schau mal.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*was denkst du.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*meinung.*", Pattern.CASE_INSENSITIVE),
    };

    private VisionChatHandler() {
        this.ollamaClient = new OllamaClient();
        ollamaClient.setModel("gemma4:cloud"); // Vision-capable model
        LOGGER.info("VisionChatHandler initialized with model: gemma4:cloud");
    }

    public static VisionChatHandler getInstance() {
        if (instance == null) {
            instance = new VisionChatHandler();
        }
        return instance;
    }

    /**
     * Check if message is a vision-related question
     */
    public boolean isVisionChatRequest(String message) {
        // matches() must match the whole message, so each pattern is wrapped in .* to find the
        // phrase anywhere; for example "Hey, was siehst du da?" matches the second pattern.
        // Without DOTALL the dot does not cross line breaks, so a phrase after a newline is not
        // found.
        for (Pattern pattern : VISION_PATTERNS) {
            if (pattern.matcher(message).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handle vision chat interaction
     */
    public boolean handleVisionChat(
            ServerPlayer player,
            PathfinderMob citizen,
            String message) {

        LOGGER.info("=== VISION CHAT REQUEST ===");
        LOGGER.info("Player: {}", player.getName().getString());
        LOGGER.info("Citizen: {}", citizen.getId());
        LOGGER.info("Message: '{}'", message);

        // Check if this is a vision question
        if (!isVisionChatRequest(message)) {
            // A non-matching message returns false and leaves any open session untouched.
            LOGGER.info("Not a vision chat request");
            return false;
        }

        LOGGER.info("✓ Vision chat request detected!");

        // Check if we already have a session for this player
        UUID sessionId = player.getUUID();
        // The player's UUID is the session key, so a player has at most one open session,
        // whichever citizen they talk to.
        VisionChatSession session = activeSessions.get(sessionId);

        if (session == null) {
            // New session - take screenshot
            LOGGER.info("Creating new vision chat session");
            // The first vision message only opens the session and asks for a screenshot; its text
            // is not sent for analysis.
            session = new VisionChatSession(player, citizen);
            activeSessions.put(sessionId, session);

            // Send message to player
            sendMessage(player, "§a✓ Screenshot wird aufgenommen...");
            // §a and §7 are Minecraft formatting codes for green and grey text; §c, used below, is
            // red.
            sendMessage(player, "§7Bitte stelle deine Frage!");

            // Take screenshot
            takeScreenshot(player, session);

            return true;
        } else {
            // Existing session - process the question
            LOGGER.info("Processing question for existing session");

            // The second message only gets here if it also matches a vision pattern; a plain
            // follow-up such as "das Haus" returns false above and keeps the session open.
            String question = message;
            // Only starts the asynchronous analysis, which has already captured the player and the
            // screenshot path, so removing the session right after does not affect it.
            processVisionQuestion(session, question);

            // Clean up session
            activeSessions.remove(sessionId);

            return true;
        }
    }

    /**
     * Closes the player's session once the client has sent its screenshot with the question, so
     * the next vision message asks for a new screenshot.
     */
    public void endSession(UUID playerId) {
        activeSessions.remove(playerId);
    }

    /**
     * Ask the client to take a screenshot
     */
    private void takeScreenshot(ServerPlayer player, VisionChatSession session) {
        LOGGER.info("Taking screenshot for player: {}", player.getName().getString());

        // Send screenshot request to client
        RequestScreenshotS2C packet = new RequestScreenshotS2C(session.getCitizen().getId());
        // The packet carries only the citizen's entity id, and this method does not wait for the
        // client's reply.
        PacketDistributor.sendToPlayer(player, packet);

        LOGGER.info("Screenshot request sent to client");
    }

    /**
     * Process the vision question with Ollama using the captured screenshot
     */
    private void processVisionQuestion(
            VisionChatSession session,
            String question) {

        ServerPlayer player = session.getPlayer();
        LOGGER.info("Processing vision question: '{}'", question);

        sendMessage(player, "§a✓ Analysiere Screenshot...");

        String screenshotPath = session.getScreenshotPath();

        // A null or empty path ends the request with a red message before Ollama is contacted.
        if (screenshotPath == null || screenshotPath.isEmpty()) {
            sendMessage(player, "§cKein Screenshot-Pfad gefunden. Bitte mache zuerst einen Screenshot.");
            return;
        }

        // Try Ollama for vision analysis
        OllamaClient client = OllamaClient.getInstance();
        if (client == null) {
            sendMessage(player, "§cOllama ist nicht verfügbar. Starte Ollama lokal für Vision-Analyse.");
            return;
        }

        // isAvailable resolves to a Boolean; anything other than TRUE, including null, yields the
        // unavailable message as a normal result rather than an error.
        client.isAvailable()
                .thenCompose(ollamaReachable -> {
                    if (!Boolean.TRUE.equals(ollamaReachable)) {
                        return CompletableFuture
                                .completedFuture("§cOllama ist nicht verfügbar. Starte Ollama lokal für Vision-Analyse.");
                    }

                    // File reading and encoding are submitted to AIHttpExecutors on the
                    // LOCAL_CONTROL lane under the label vision-image-read.
                    return AIHttpExecutors.submit(
                            AIHttpExecutors.Lane.LOCAL_CONTROL,
                            "vision-image-read",
                            () -> {
                                try {
                                    File screenshotFile = new File(screenshotPath);
                                    // A missing path or a directory yields null, which the next
                                    // stage turns into the "file not found" message rather than an
                                    // error.
                                    if (!screenshotFile.isFile()) {
                                        return null;
                                    }

                                    byte[] imageBytes = Files.readAllBytes(screenshotFile.toPath());
                                    return Base64.getEncoder().encodeToString(imageBytes);
                                } catch (IOException e) {
                                    // IOException is wrapped in the unchecked CompletionException
                                    // so it can leave the lambda; it then reaches the
                                    // exceptionally handler below.
                                    throw new CompletionException(e);
                                }
                            })
                            .thenCompose(base64 -> {
                                if (base64 == null || base64.isEmpty()) {
                                    return CompletableFuture
                                            .completedFuture("§cScreenshot-Datei nicht gefunden: " + screenshotPath);
                                }

                                return client.chatVision(base64, question)
                                        .thenApply(response -> {
                                            // A real reply is prefixed with §a so it shows green;
                                            // a null or empty reply gives a red hint instead.
                                            if (response != null && !response.isEmpty()) {
                                                return "§a" + response;
                                            }
                                            return "§cVision-Analyse lieferte keine Antwort. Ist ein Vision-Modell (z.B. llava) geladen?";
                                        });
                            });
                })
                .exceptionally(ex -> {
                    // Catches a failure from any earlier stage; a full executor queue, as
                    // isQueueFull recognises it, gets a retry hint, and anything else shows the
                    // exception message.
                    LOGGER.error("Vision analysis failed", ex);
                    return AIHttpExecutors.isQueueFull(ex)
                            ? "§cDie KI ist gerade ausgelastet. Bitte versuche es gleich erneut."
                            : "§cVision-Analyse fehlgeschlagen: " + ex.getMessage();

                })
                .thenAccept(response -> {
                    // Chat is sent through server.execute so it runs on the server thread, since
                    // the future may complete on another thread; with no running server the reply
                    // is dropped.
                    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                    if (server != null) {
                        server.execute(() -> sendMessage(player, response));
                    }
                });
    }

    /**
     * Send message to player
     */
    private void sendMessage(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message));
    }

    /**
     * Vision chat session
     */
    private static class VisionChatSession {
        private final ServerPlayer player;
        private final PathfinderMob citizen;
        /**
         * The only mutable field: null until setScreenshotPath is called, and read once when the
         * question is processed.
         */
        private String screenshotPath;
        private final long createdAt;

        public VisionChatSession(ServerPlayer player, PathfinderMob citizen) {
            this.player = player;
            this.citizen = citizen;
            this.createdAt = System.currentTimeMillis();
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public PathfinderMob getCitizen() {
            return citizen;
        }

        public String getScreenshotPath() {
            return screenshotPath;
        }

        public void setScreenshotPath(String path) {
            this.screenshotPath = path;
        }

        public long getCreatedAt() {
            return createdAt;
        }
    }
}
