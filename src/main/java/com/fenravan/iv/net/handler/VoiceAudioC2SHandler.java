/*
 * Turns a player's recorded voice clip into an NPC reply. validate refuses the clip when no
 * SessionManager exists, when the player is on cooldown, or when the reported duration or byte
 * size is over its limit, each time with a German chat message. execute restarts the cooldown,
 * picks the closest allowed NPC in range and hands off to processVoiceInteraction. That method
 * chains speech-to-text, a reply from the shared AIGatewayClient built from the stored
 * conversation history, and delivery. The reply text goes to the speaker as an NPCTextResponseS2C,
 * and when TTS is enabled an NPCTextToSpeakS2C goes to every player near the NPC so their clients
 * synthesize the voice.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.language.PersonaLanguageHelper;
import com.fenravan.iv.net.c2s.voicechat.VoiceAudioC2S;
import com.fenravan.iv.net.s2c.voicechat.NPCTextResponseS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;
import com.fenravan.iv.voicechat.AIGatewayClient;
import com.fenravan.iv.voicechat.ConversationSession;
import com.fenravan.iv.voicechat.SessionManager;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Handler for voice audio packets from client.
 * Processes audio through AI Gateway and returns NPC response.
 */
public class VoiceAudioC2SHandler extends PacketHandlerBase<VoiceAudioC2S> {

    /**
     * Static, so a single client serves every handler instance and every concurrent voice request.
     */
    private static final AIGatewayClient AI_CLIENT = new AIGatewayClient();

    @Override
    protected String getHandlerName() {
        return "VoiceAudio";
    }

    @Override
    protected boolean validate(VoiceAudioC2S msg) {
        // Check rate limiting
        SessionManager sessionManager = SessionManager.getInstance();
        // Without a SessionManager there are neither cooldowns nor conversation history, so the
        // clip is refused outright.
        if (sessionManager == null) {
            player.sendSystemMessage(Component.literal("§cSession Manager nicht verfügbar."));
            return false;
        }

        if (sessionManager.isOnCooldown(player.getUUID())) {
            // Remaining time is shown with fractions: 2500 ms prints as 2.5 seconds.
            long remainingMs = sessionManager.getRemainingCooldown(player.getUUID());
            player.sendSystemMessage(Component.literal(
                    "§cBitte warte noch " + (remainingMs / 1000.0) + " Sekunden."));
            return false;
        }

        // Check audio duration limit
        int maxDuration = VoiceChatConfig.MAX_AUDIO_DURATION_MS.get();
        // durationMs is the length the client reports, not one measured from the audio bytes. The
        // message uses integer division, so a 30000 ms limit shows as 30 and a 1500 ms limit as 1.
        if (msg.durationMs() > maxDuration) {
            player.sendSystemMessage(Component.literal(
                    "§cAudio zu lang (max " + (maxDuration / 1000) + " Sekunden)."));
            return false;
        }

        // Check audio data size
        if (msg.audioData().length > 5 * 1024 * 1024) { // 5MB max
            // Triggered above 5 * 1024 * 1024 = 5,242,880 bytes; unlike the duration limit, this
            // cap is fixed in code rather than read from config.
            player.sendSystemMessage(Component.literal("§cAudio-Datei zu groß."));
            return false;
        }

        return true;
    }

    @Override
    protected void execute(VoiceAudioC2S msg) throws Exception {
        SessionManager sessionManager = SessionManager.getInstance();

        // Update cooldown
        if (sessionManager != null) {
            // The cooldown restarts before any NPC is searched, so a clip that finds no NPC nearby
            // still costs the player a cooldown period. A null manager just skips this step.
            sessionManager.updateCooldown(player.getUUID());
        }

        // Find nearest NPC
        PathfinderMob nearestNPC = findNearestNPC();
        if (nearestNPC == null) {
            player.sendSystemMessage(Component.literal("§eKein NPC in der Nähe."));
            return;
        }

        if (VoiceChatConfig.DEBUG_MODE.get()) {
            IntelligentVillagers.LOGGER.info(
                    "[VoiceChat] Processing audio from player {} to NPC {} ({})",
                    player.getName().getString(),
                    nearestNPC.getId(),
                    nearestNPC.getName().getString()
            );
        }

        // Process asynchronously
        processVoiceInteraction(msg, nearestNPC);
    }

    /**
     * Returns the allowed NPC with the smallest squared distance to the player, or null when none
     * qualifies.
     */
    private PathfinderMob findNearestNPC() {
        double radius = VoiceChatConfig.NPC_RADIUS.get();
        // inflate grows the box by radius on every side, so the search area is a cube rather than
        // a sphere. With radius 8, an NPC near a corner can be about 8 * sqrt(3) ≈ 13.9 blocks
        // away and still be found.
        AABB searchBox = player.getBoundingBox().inflate(radius);

        // Passing player as the entity to exclude keeps the speaker out of the candidate list.
        List<Entity> nearbyEntities = level.getEntities(player, searchBox);
        PathfinderMob nearest = null;
        // Starting at Double.MAX_VALUE lets the first qualifying NPC win the comparison.
        double nearestDist = Double.MAX_VALUE;

        for (Entity entity : nearbyEntities) {
            // Check allowed types
            if (!isAllowedNPCType(entity)) continue;

            // The cast is only reached for entities that isAllowedNPCType accepted, and that
            // method accepts CitizenEntity alone.
            PathfinderMob npc = (PathfinderMob) entity;
            double dist = player.distanceToSqr(npc);

            // Line of sight is tested only for an NPC closer than the current best, and a failure
            // skips just that NPC. With A at squared distance 9 but hidden and B at 25 in view, B
            // is returned whichever order they come in.
            if (dist < nearestDist) {
                // Check line of sight if configured
                if (VoiceChatConfig.REQUIRE_LINE_OF_SIGHT.get()) {
                    if (!player.hasLineOfSight(npc)) continue;
                }
                nearest = npc;
                nearestDist = dist;
            }
        }

        return nearest;
    }

    private boolean isAllowedNPCType(Entity entity) {
        // A substring test on the config string, so a value such as "citizen,villager", or any
        // text containing citizen, enables citizens. Every other entity type is rejected whatever
        // the setting says.
        String allowedTypes = VoiceChatConfig.ALLOWED_ENTITY_TYPES.get();

        if (entity instanceof CitizenEntity) {
            return allowedTypes.contains("citizen");
        }

        return false;
    }

    /**
     * Builds one future chain of speech-to-text, session lookup, reply generation and delivery,
     * then returns at once. A failure in any stage skips the remaining stages and lands in
     * whenComplete.
     */
    private void processVoiceInteraction(VoiceAudioC2S msg, PathfinderMob npc) {
        // Taken before speech-to-text starts, so the logged duration covers the whole chain
        // including both AI calls.
        long startTime = System.currentTimeMillis();

        // Step 1: Speech-to-Text
        AI_CLIENT.speechToText(msg.audioData(), msg.sampleRate(), msg.channels(), msg.codec())
                .thenCompose(transcript -> {
                    if (VoiceChatConfig.LOG_TRANSCRIPTS.get()) {
                        IntelligentVillagers.LOGGER.info("[VoiceChat] Transcript from {}: {}",
                                player.getName().getString(), transcript);
                    }

                    // Send debug transcript to player if enabled
                    if (VoiceChatConfig.SHOW_PLAYER_TRANSCRIPT.get()) {
                        player.sendSystemMessage(Component.literal("§7Du: " + transcript));
                    }

                    // Step 2: Get/Create conversation session
                    SessionManager sessionManager = SessionManager.getInstance();
                    // A failed future skips the reply call and both delivery steps, and is
                    // reported to the player in whenComplete.
                    if (sessionManager == null) {
                        return CompletableFuture.failedFuture(
                                new Exception("SessionManager not available"));
                    }

                    // Sessions are keyed by the player UUID and the NPC's runtime entity id, the
                    // same id sent to the gateway as a string below.
                    ConversationSession session = sessionManager.getOrCreateSession(
                            player.getUUID(), npc.getId());

                    if (session == null) {
                        return CompletableFuture.failedFuture(
                                new Exception("Could not create conversation session"));
                    }

                    // Step 3: Get NPC response
                    String persona = PersonaLanguageHelper.getDefaultPersona();
                    // The history passed is the one from before this turn; the new transcript
                    // travels as its own argument.
                    return AI_CLIENT.getNPCResponse(
                            player.getUUID().toString(),
                            String.valueOf(npc.getId()),
                            npc.getName().getString(),
                            transcript,
                            session.getHistory(),
                            persona
                    ).thenApply(response -> {
                        // Update session history
                        session.addUserMessage(transcript);
                        // Both turns are stored only here, after a successful reply, so a failed
                        // gateway call leaves the history untouched.
                        session.addAssistantResponse(response);
                        return response;
                    });
                })
                .thenCompose(responseText -> {
                    // Send text response to show the NPC reply
                    sendTextResponse(npc, responseText);

                    // Step 4: Send text for local TTS if enabled
                    // With client TTS, we send the raw text and let the client generate audio locally
                    if (VoiceChatConfig.TTS_ENABLED.get()) {
                        String voice = VoiceChatConfig.TTS_VOICE.get();
                        IntelligentVillagers.LOGGER.info("[VoiceChat] Sending text to client for local TTS: {} chars with voice: {}",
                                responseText.length(), voice);
                        sendTextForTTS(npc, responseText, voice);
                    }

                    // Nothing further is awaited; the completed future only lets the chain reach
                    // whenComplete with a null result.
                    return CompletableFuture.completedFuture(null);
                })
                .whenComplete((result, error) -> {
                    // Calculate latency
                    long duration = System.currentTimeMillis() - startTime;
                    // error is the first failure from any stage, often wrapped in a
                    // CompletionException, so getMessage can show the wrapped exception's class
                    // name before its text.
                    if (error != null) {
                        IntelligentVillagers.LOGGER.error("[VoiceChat] Error processing voice interaction", error);
                        player.sendSystemMessage(Component.literal(
                                "§cFehler bei der Verarbeitung: " + error.getMessage()));
                    } else if (VoiceChatConfig.DEBUG_MODE.get()) {
                        IntelligentVillagers.LOGGER.info("[VoiceChat] Completed in {}ms", duration);
                    }
                });
    }

    /**
     * Sends the NPC's text response as a chat message/bubble.
     */
    private void sendTextResponse(PathfinderMob npc, String responseText) {
        // The client receives the display mode as the lower-cased name of the configured enum
        // constant.
        String displayMode = VoiceChatConfig.TEXT_DISPLAY_MODE.get().name().toLowerCase();

        var payload = new NPCTextResponseS2C(
                npc.getId(),
                npc.getName().getString(),
                responseText,
                displayMode
        );

        // Sent only to the speaking player over its own connection, unlike the TTS packet, which
        // reaches everyone nearby.
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    /**
     * Sends the TTS text to nearby players for client-side TTS processing.
     * Each client's TTS engine generates the audio from the raw text.
     */
    private void sendTextForTTS(PathfinderMob npc, String text, String voice) {
        // Prefer the custom name as speaker name
        String speakerName = npc.hasCustomName()
                ? npc.getCustomName().getString()
                : npc.getName().getString();

        // Create packet with TTS text - clients will generate audio locally
        var payload = new NPCTextToSpeakS2C(
                npc.getId(),
                npc.blockPosition(),
                text,
                voice,
                speakerName
        );

        // Send to all players within hearing distance (2x NPC radius)
        double radius = VoiceChatConfig.NPC_RADIUS.get() * 2.0;
        // The hearing area is the NPC's bounding box grown by twice the search radius on each
        // side. With a radius of 16, it extends 32 blocks in every direction.
        AABB hearingBox = npc.getBoundingBox().inflate(radius);
        // The speaking player is included whenever inside the box, so the speaker gets the speech
        // packet without a separate send.
        List<ServerPlayer> nearbyPlayers =
                level.getEntitiesOfClass(
                        ServerPlayer.class,
                        hearingBox
                );

        for (var nearbyPlayer : nearbyPlayers) {
            PacketDistributor.sendToPlayer(nearbyPlayer, payload);
        }

        IntelligentVillagers.LOGGER.debug(
                "[VoiceChat] Sent text packet ({} chars) to {} players for local TTS",
                text.length(), nearbyPlayers.size()
        );
    }
}
