/*
 * Turns NPC speech packets into positional OpenAL playback on the client. Text packets pass
 * through cleaning, a per-NPC cooldown and a chain of synthesis attempts: cloud, then Piper, then
 * eSpeak when cloud TTS is enabled, otherwise Piper, then cloud, then eSpeak. Each engine's bytes
 * are decoded on one preparation worker and then played on the client thread, where each live
 * source is tracked until a 100 ms poll finds it stopped. A shared playback generation, a session
 * check and the microphone-capture flag are re-checked at every stage, so stale or interrupted
 * speech is dropped. Court callers get a future that is completed on every exit path.
 */
package com.fenravan.iv.client.tts;

import com.fenravan.iv.client.ai.CloudAIFallbackClient;
import com.fenravan.iv.client.voice.MicrophoneCapture;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.net.s2c.voicechat.NPCAudioS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;
import com.fenravan.iv.tts.TTSVoiceLanguageMapper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.openal.AL10;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side TTS handler that plays NPC speech through OpenAL.
 * 
 * Key features:
 * - Positional playback at the NPC with distance attenuation
 * - Volume control from config
 * - Cloud TTS, Piper and eSpeak-NG synthesis chains
 */
@OnlyIn(Dist.CLIENT)
public class ClientTTSHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientTTSHandler.class);
    /**
     * Matches the executor's capacity: one running worker plus a queue of
     * MAX_PENDING_AUDIO_PREPARATIONS - 1 = 3 waiting tasks, so 4 preparations can be held at once.
     */
    private static final int MAX_PENDING_AUDIO_PREPARATIONS = 4;
    /**
     * Checked on the client thread just before OpenAL buffers and sources are generated; speech
     * beyond this many live sources is dropped rather than queued.
     */
    private static final int MAX_ACTIVE_AUDIO_SOURCES = 8;
    
    // Cooldown tracking per speech key (entity + text hash + length).
    @SuppressWarnings("java:S5164") // Bounded by pruning and oldest-entry eviction under 512 entries
    private static final Map<SpeechKey, Long> speechCooldowns = new ConcurrentHashMap<>();
    /**
     * True while an eSpeak synthesis is running; claimed with compareAndSet and cleared in that
     * synthesis's completion callback.
     */
    private static final AtomicBoolean ESPEAK_IN_FLIGHT = new AtomicBoolean();
    /**
     * Each PlaybackRequest copies this value when captured; interruptForSpeechInput increments it,
     * which makes every earlier request fail isGenerationCurrent at its next check.
     */
    private static final AtomicLong PLAYBACK_GENERATION = new AtomicLong();
    /**
     * Counts a preparation from admission until its client-thread task finishes, not just while
     * the worker runs, so it can exceed the executor's own queue depth; every increment is paired
     * with exactly one decrement.
     */
    private static final AtomicInteger PENDING_AUDIO_PREPARATIONS = new AtomicInteger();
    /**
     * Single daemon worker with a bounded queue and AbortPolicy, so a full queue throws
     * RejectedExecutionException, which playPositionalAudio catches and treats as a dropped
     * speech.
     */
    private static final ThreadPoolExecutor AUDIO_PREPARATION = new ThreadPoolExecutor(
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(MAX_PENDING_AUDIO_PREPARATIONS - 1),
            runnable -> {
                // Daemon so this thread never keeps the JVM alive; priority is max(1, 5 - 1) = 4,
                // one step below normal so decoding yields to game threads.
                Thread thread = new Thread(runnable, "iv-tts-audio-prepare");
                thread.setDaemon(true);
                thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Keyed by OpenAL source id; an entry exists from alSourcePlay until ActiveAudio.release
     * removes it.
     */
    @SuppressWarnings("java:S5164") // Bounded by MAX_ACTIVE_AUDIO_SOURCES admission and terminal cleanup
    private static final Map<Integer, ActiveAudio> ACTIVE_AUDIO = new ConcurrentHashMap<>();
    /**
     * Only times the polls; each poll reposts to the client thread, where the OpenAL state query
     * and deletion happen.
     */
    private static final ScheduledExecutorService AUDIO_CLEANUP = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "iv-tts-cleanup-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Cooldown identity: two lines count as the same only if NPC id, String hash and length all
     * match, which narrows accidental hash collisions.
     */
    private record SpeechKey(int entityId, int textHash, int textLength) {}
    
    /**
     * Handle incoming text to speak from server.
     * 
     * @param packet The TTS packet from server
     */
    public static void handleTextToSpeak(NPCTextToSpeakS2C packet) {
        // A null ticket marks ordinary chat speech with no one awaiting completion.
        handleTextToSpeak(packet, null);
    }

    /**
     * Plays a court line and resolves once when playback finishes, is released
     * or cancelled, or cannot happen at all.
     */
    public static CompletableFuture<Void> speakCourtLine(NPCTextToSpeakS2C packet) {
        // The completion hook runs for any finish, including a caller's cancel or complete, and
        // stops sources still tied to this ticket; for a ticket already finished by release
        // itself, the loop finds nothing left to stop.
        CompletableFuture<Void> ticket = new CompletableFuture<>();
        var minecraft = net.minecraft.client.Minecraft.getInstance();
        ticket.whenComplete((unused, error) -> minecraft.execute(() -> {
            for (ActiveAudio active : ACTIVE_AUDIO.values()) {
                // Identity comparison, so only sources started for this exact ticket are released.
                if (active.playback.courtCompletion() == ticket) {
                    active.release(true);
                }
            }
        }));
        // Completion may already have happened synchronously here, for example when TTS is
        // disabled, before the caller receives the future.
        handleTextToSpeak(packet, ticket);
        return ticket;
    }

    /**
     * No-op for chat speech; since completing an already-done future has no effect, this can be
     * called from several exit paths of the same request.
     */
    private static void completeCourt(PlaybackRequest playback) {
        if (playback.courtCompletion() != null) {
            playback.courtCompletion().complete(null);
        }
    }
    
    /**
     * Handle incoming text to speak from server.
     * 
     * @param packet The TTS packet from server
     * @param ticket Optional completion ticket for court-managed speeches (null for normal chat speech)
     */
    private static void handleTextToSpeak(NPCTextToSpeakS2C packet, CompletableFuture<Void> ticket) {
        // Execute on main thread
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Re-enters on the client thread with the same packet and ticket, since level and player
        // are read below.
        if (!mc.isSameThread()) {
            mc.execute(() -> handleTextToSpeak(packet, ticket));
            return;
        }

        // Every early return below completes the ticket so a court caller is never left waiting on
        // speech that will not happen.
        if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) {
            LOGGER.debug("[ClientTTS] TTS disabled, skipping");
            if (ticket != null) {
                ticket.complete(null);
            }
            return;
        }

        String text = packet.text();
        if (text == null || text.trim().isEmpty()) {
            if (ticket != null) {
                ticket.complete(null);
            }
            return;
        }

        // Strip Minecraft formatting codes (§x sequences) and trim whitespace.
        // Require printable content after cleaning so format-code-only strings
        // are not sent to synthesis.
        String cleanText = text.replaceAll("\u00a7.", "").trim();
        // For example "§aHello §r" becomes "Hello", while "§c§l" becomes empty and exits here.
        if (cleanText.isEmpty()) {
            if (ticket != null) {
                ticket.complete(null);
            }
            return;
        }
        // Null when there is no level or player, such as on the title screen.
        PlaybackRequest playback = PlaybackRequest.capture(mc, packet, ticket);
        if (playback == null) {
            if (ticket != null) {
                ticket.complete(null);
            }
            return;
        }

        // Cooldown check - prevent same text from speaking repeatedly
        SpeechKey cooldownKey = new SpeechKey(
                packet.npcEntityId(),
                cleanText.hashCode(),
                cleanText.length());
        // Example: with a 3000 ms cooldown, a line spoken 1200 ms ago gives now - lastSpoke = 1200
        // < 3000 and is skipped; at 3500 ms it plays and its timestamp is refreshed.
        long now = System.currentTimeMillis();
        long cooldownMs = VoiceChatConfig.TTS_COOLDOWN_MS.get();
        Long lastSpoke = speechCooldowns.get(cooldownKey);
        
        if (lastSpoke != null && (now - lastSpoke) < cooldownMs) {
            LOGGER.debug("[ClientTTS] Cooldown active for {}, skipping", cooldownKey);
            if (ticket != null) {
                ticket.complete(null);
            }
            return;
        }
        
        // Bound the cooldown cache.
        speechCooldowns.put(cooldownKey, now);
        // The new timestamp is stored first, so a sweep never removes the entry just written;
        // entries older than 60 s go first.
        if (speechCooldowns.size() > 512) {
            // Evict entries older than 60 seconds
            speechCooldowns.entrySet().removeIf(e -> (now - e.getValue()) > 60000);
            
            // If still too large, remove the single oldest entry rather than
            // clearing other active cooldowns.
            if (speechCooldowns.size() > 512) {
                // Linear scan for the smallest timestamp; only reached when more than 512 entries
                // were all written within the last minute.
                SpeechKey oldestKey = null;
                long oldestTime = Long.MAX_VALUE;
                for (var entry : speechCooldowns.entrySet()) {
                    if (entry.getValue() < oldestTime) {
                        oldestTime = entry.getValue();
                        oldestKey = entry.getKey();
                    }
                }
                if (oldestKey != null) {
                    // Only evicts if the value still matches what was found, so an
                    // entry updated in the meantime is kept.
                    speechCooldowns.remove(oldestKey, oldestTime);
                }
            }
        }
        
        // Get voice from packet or use default
        String voice = packet.voice();
        // A blank packet voice falls back to the configured citizen voice, which is passed to the
        // local engines.
        if (voice == null || voice.isEmpty()) {
            voice = VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
        }
        
        // Logs at most the first 50 characters followed by "...".
        LOGGER.info("[ClientTTS] Synthesizing: '{}' with voice '{}'", 
                cleanText.length() > 50 ? cleanText.substring(0, 50) + "..." : cleanText, voice);
        
        // Execute async: cloud first if enabled, otherwise local Piper first
        final String finalVoice = voice;
        // With cloud on the chain is cloud, Piper, eSpeak; with cloud off it is Piper, then
        // tryCloudTTSFallback, which sees cloud disabled and goes straight to eSpeak.
        if (CloudFallbackConfig.isTtsEnabled()) {
            tryCloudTTSPrimary(playback, cleanText, finalVoice);
        } else {
            tryPiperPrimary(playback, cleanText, finalVoice);
        }
    }
    
    /**
     * Handle pre-generated audio from server.
     * 
     * @param packet The audio packet from server
     */
    public static void handleAudioResponse(NPCAudioS2C packet) {
        // Pre-synthesized audio skips cleaning, cooldown and the engine chain and goes straight to
        // preparation.
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (!mc.isSameThread()) {
            mc.execute(() -> handleAudioResponse(packet));
            return;
        }

        if (packet == null || !VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) {
            return;
        }

        if (packet.audioData() == null || packet.audioData().length == 0) {
            return;
        }

        // No ticket is attached here, so completeCourt is a no-op along this path.
        PlaybackRequest playback = PlaybackRequest.capture(mc, packet);
        if (playback == null) {
            return;
        }
        playPositionalAudio(playback, packet.audioData());
    }
    
    /**
     * Try Piper TTS as primary (offline first).
     */
    private static void tryPiperPrimary(PlaybackRequest playback, String text, String voice) {
        // Every stage re-checks the generation, so an interrupt or a finished court ticket stops
        // the chain before more synthesis is started.
        if (!isGenerationCurrent(playback)) { completeCourt(playback); return; }
        // Player master switch (LocalAIConfig): "Local Piper Enabled" Off means skip
        // the client-local engine entirely and fall through to cloud / eSpeak.
        if (!com.fenravan.iv.config.LocalAIConfig.isPiperEnabled()) {
            LOGGER.debug("[ClientTTS] Local Piper disabled by player — skipping to cloud/eSpeak");
            tryCloudTTSFallback(playback, text, voice);
            return;
        }
        // exceptionally is chained after thenAccept, so it also receives exceptions thrown while
        // handing bytes to playback, not only synthesis failures.
        ClientPiperExecutor.synthesize(text, voice)
            .thenAccept(audioData -> {
                if (audioData != null && audioData.length > 0) {
                    playPositionalAudio(playback, audioData);
                    LOGGER.debug("[ClientTTS] Piper synthesis successful: {} bytes", audioData.length);
                } else {
                    tryCloudTTSFallback(playback, text, voice);
                }
            })
            .exceptionally(ex -> {
                LOGGER.debug("[ClientTTS] Piper failed: {}", ex.getMessage());
                tryCloudTTSFallback(playback, text, voice);
                return null;
            });
    }
    
    /**
     * Try Pollinations TTS as the PRIMARY voice (when cloud fallback is enabled).
     * Chains to the local Piper secondary on empty/failure, then to the
     * client-side eSpeak-ng path.
     */
    private static void tryCloudTTSPrimary(PlaybackRequest playback, String text, String voice) {
        if (!isGenerationCurrent(playback)) { completeCourt(playback); return; }
        // Resolve the Pollinations voice + language hint from the client's
        // Minecraft language.
        TTSVoiceLanguageMapper.CloudVoice mapped = TTSVoiceLanguageMapper.forCurrentClient();
        // The cloud voice comes from the client's language mapping, not from the packet's voice;
        // languagePrefix is trimmed only for the log.
        LOGGER.info("[ClientTTS] Cloud-TTS primary (voice={}, lang='{}')",
                mapped.voice(), mapped.languagePrefix().trim());
        // Empty or null bytes and failures both move on to the local Piper voice.
        CloudAIFallbackClient.tts(text, mapped.voice(), mapped.languagePrefix())
            .thenAccept(audioData -> {
                if (audioData != null && audioData.length > 0) {
                    playPositionalAudio(playback, audioData);
                    LOGGER.debug("[ClientTTS] Cloud primary success: {} bytes", audioData.length);
                } else {
                    LOGGER.info("[ClientTTS] Cloud empty — falling back to Piper");
                    tryPiperSecondary(playback, text, voice);
                }
            })
            .exceptionally(ex -> {
                LOGGER.info("[ClientTTS] Cloud failed ({}) — falling back to Piper", ex.getMessage());
                tryPiperSecondary(playback, text, voice);
                return null;
            });
    }

    /** Secondary attempt with the local Piper voice after a cloud-primary miss. */
    private static void tryPiperSecondary(PlaybackRequest playback, String text, String voice) {
        // Reached only after a cloud-primary miss, so this stage continues to eSpeak rather than
        // back to cloud.
        if (!isGenerationCurrent(playback)) { completeCourt(playback); return; }
        // Honor the player master switch: if Local Piper is off, skip straight to
        // eSpeak-ng instead of spawning the Piper process.
        if (!com.fenravan.iv.config.LocalAIConfig.isPiperEnabled()) {
            LOGGER.debug("[ClientTTS] Local Piper disabled — chaining to eSpeak directly");
            tryESpeakFallback(playback, text, voice);
            return;
        }
        // Same outcome rules as the primary Piper call, but every miss chains to eSpeak.
        ClientPiperExecutor.synthesize(text, voice)
            .thenAccept(audioData -> {
                if (audioData != null && audioData.length > 0) {
                    playPositionalAudio(playback, audioData);
                    LOGGER.debug("[ClientTTS] Piper secondary success: {} bytes", audioData.length);
                } else {
                    tryESpeakFallback(playback, text, voice);
                }
            })
            .exceptionally(ex -> {
                LOGGER.debug("[ClientTTS] Piper secondary failed: {}", ex.getMessage());
                tryESpeakFallback(playback, text, voice);
                return null;
            });
    }
    
    /**
     * Try Pollinations TTS as fallback if Piper fails.
     */
    private static void tryCloudTTSFallback(PlaybackRequest playback, String text, String voice) {
        // Reached after a Piper miss; when cloud TTS is off it goes straight to the last local
        // stage.
        if (!isGenerationCurrent(playback)) { completeCourt(playback); return; }
        // If cloud TTS is disabled, skip the network attempt and go straight to
        // the client-local eSpeak-ng chain.
        if (!CloudFallbackConfig.isTtsEnabled()) {
            tryESpeakFallback(playback, text, voice);
            return;
        }

        // Derive Pollinations voice + language hint from the client's
        // Minecraft language, mirroring the primary path.
        TTSVoiceLanguageMapper.CloudVoice mapped = TTSVoiceLanguageMapper.forCurrentClient();
        LOGGER.info("[ClientTTS] Piper unavailable — trying Pollinations cloud TTS (voice={}, lang='{}')",
                mapped.voice(), mapped.languagePrefix().trim());
        // Uses the same language-derived voice as the primary cloud path, so the cloud voice
        // matches whichever order ran.
        CloudAIFallbackClient.tts(text, mapped.voice(), mapped.languagePrefix())
            .thenAccept(audioData -> {
                if (audioData != null && audioData.length > 0) {
                    playPositionalAudio(playback, audioData);
                    LOGGER.debug("[ClientTTS] Cloud TTS bytes handed to player: {} bytes", audioData.length);
                } else {
                    // No audio bytes from the cloud TTS path. Chain to the
                    // final local fallback (client-side eSpeak-ng).
                    tryESpeakFallback(playback, text, voice);
                }
            })
            .exceptionally(ex -> {
                LOGGER.debug("[ClientTTS] Cloud TTS failed: {}", ex.getMessage());
                tryESpeakFallback(playback, text, voice);
                return null;
            });
    }
    
    /**
     * Try eSpeak-NG as final offline fallback. Serialized through ESPEAK_IN_FLIGHT
     * so only one eSpeak synthesis runs at a time; excess requests are dropped.
     */
    private static void tryESpeakFallback(PlaybackRequest playback, String text, String voice) {
        // The last stage; every outcome below either plays audio or completes the ticket.
        if (!isGenerationCurrent(playback)) { completeCourt(playback); return; }
        // Honor the player master switch: if Local Piper is off, no TTS output at all.
        if (!com.fenravan.iv.config.LocalAIConfig.isPiperEnabled()) {
            // The Piper switch also gates eSpeak, so with it off and cloud failing or disabled
            // nothing is spoken.
            LOGGER.debug("[ClientTTS] Local Piper/eSpeak disabled by player — no TTS output");
            completeCourt(playback);
            return;
        }
        if (!ClientESpeakExecutor.isAvailable()) {
            LOGGER.debug("[ClientTTS] eSpeak not available, no TTS output");
            completeCourt(playback);
            return;
        }
        // Only one eSpeak job at a time; a request arriving while one runs is dropped with its
        // ticket completed, not queued.
        if (!ESPEAK_IN_FLIGHT.compareAndSet(false, true)) {
            LOGGER.debug("[ClientTTS] eSpeak already synthesizing; dropping excess fallback");
            completeCourt(playback);
            return;
        }
        ClientESpeakExecutor.synthesize(text, voice)
            .whenComplete((audioData, error) -> {
                // Cleared before branching so the next request can claim eSpeak whatever this one
                // produced.
                ESPEAK_IN_FLIGHT.set(false);
                if (error != null) {
                    LOGGER.debug("[ClientTTS] eSpeak fallback failed: {}", error.getMessage());
                    completeCourt(playback);
                } else if (audioData != null && audioData.length > 0) {
                    playPositionalAudio(playback, audioData);
                    LOGGER.debug("[ClientTTS] eSpeak synthesis successful: {} bytes", audioData.length);
                } else {
                    completeCourt(playback);
                }
            });
    }
    
    /**
     * Decodes synthesized audio on the preparation worker and hands it to the
     * client thread for positional playback.
     * 
     * @param audioData synthesized audio bytes
     */
    private static void playPositionalAudio(PlaybackRequest playback, byte[] audioData) {
        // Starting microphone capture suppresses NPC speech at this and each later checkpoint.
        if (!isGenerationCurrent(playback) || MicrophoneCapture.isCaptureRequested()) {
            completeCourt(playback);
            return;
        }
        // A size check before admission keeps invalid or oversized input from occupying a
        // preparation slot.
        if (!TtsAudioPreparation.hasAcceptableInputSize(audioData)) {
            LOGGER.warn("[ClientTTS] Dropping invalid/oversized synthesized audio: {} bytes",
                    audioData == null ? 0 : audioData.length);
            completeCourt(playback);
            return;
        }
        // Admission: with 4 already pending, the fifth caller increments to 5, exceeds the cap,
        // undoes its increment and drops.
        int prepared = PENDING_AUDIO_PREPARATIONS.incrementAndGet();
        if (prepared > MAX_PENDING_AUDIO_PREPARATIONS) {
            PENDING_AUDIO_PREPARATIONS.decrementAndGet();
            LOGGER.warn("[ClientTTS] Audio preparation queue full; dropping excess speech");
            completeCourt(playback);
            return;
        }
        try {
            // Decoding runs on the worker rather than the thread that finished synthesis.
            AUDIO_PREPARATION.execute(() -> {
                // Records whether the client-thread task took over the slot; if not, the finally
                // block must complete the ticket and free the slot.
                boolean handedToClient = false;
                try {
                    // Checked again because the task may have waited in the queue behind other
                    // preparations.
                    if (!isGenerationCurrent(playback) || MicrophoneCapture.isCaptureRequested()) {
                        completeCourt(playback);
                        return;
                    }
                    long startedNanos = System.nanoTime();
                    // A null result means the bytes could not be decoded and is treated as a drop.
                    TtsAudioPreparation.Prepared audio = TtsAudioPreparation.decode(audioData);
                    // Decoding takes time, so generation and microphone state are checked once
                    // more before handing off.
                    if (audio == null
                            || !isGenerationCurrent(playback)
                            || MicrophoneCapture.isCaptureRequested()) {
                        completeCourt(playback);
                        return;
                    }
                    long elapsedMicros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startedNanos);
                    LOGGER.debug("[ClientTTS] Prepared {} PCM bytes on {} in {} \u00b5s",
                            audio.pcmBytes(), Thread.currentThread().getName(), elapsedMicros);
                    // Playback runs on the client thread, where the OpenAL calls are made.
                    Minecraft.getInstance().execute(() -> {
                        try {
                            Minecraft currentMinecraft = Minecraft.getInstance();
                            // Also checks that the level and player are unchanged and TTS is still
                            // enabled, since the world may have changed while decoding.
                            if (isPlaybackCurrent(currentMinecraft, playback)) {
                                playPositionalAudioOnClient(playback, audio);
                            } else {
                                completeCourt(playback);
                            }
                        } finally {
                            // The slot is freed only here, after the client task has run, so one
                            // pending count covers both the worker and the client queue.
                            PENDING_AUDIO_PREPARATIONS.decrementAndGet();
                        }
                    });
                    // Set only after execute returns; if posting threw, the finally block below
                    // still releases the slot.
                    handedToClient = true;
                } catch (Throwable error) {
                    LOGGER.warn("[ClientTTS] Audio preparation failed: {}", error.getMessage());
                } finally {
                    if (!handedToClient) {
                        completeCourt(playback);
                        PENDING_AUDIO_PREPARATIONS.decrementAndGet();
                    }
                }
            });
        } catch (RejectedExecutionException rejected) {
            // The counter admitted this request, but the executor refused it, so the slot is
            // returned here.
            PENDING_AUDIO_PREPARATIONS.decrementAndGet();
            LOGGER.warn("[ClientTTS] Audio preparation worker busy; dropping excess speech");
            completeCourt(playback);
        }
    }

    /**
     * Snapshot taken on the client thread when speech arrives: NPC id and fallback position, the
     * NPC's UUID if loaded, the level and player identity, the current generation, and an optional
     * court ticket.
     */
    private record PlaybackRequest(
            int entityId,
            net.minecraft.core.BlockPos npcPos,
            UUID npcUuid,
            ClientLevel level,
            UUID playerUuid,
            long generation,
            CompletableFuture<Void> courtCompletion) {

        private static PlaybackRequest capture(
                Minecraft minecraft,
                NPCTextToSpeakS2C packet,
                CompletableFuture<Void> ticket) {
            // Without a level or player there is nothing to attach speech to.
            if (minecraft.level == null || minecraft.player == null) {
                return null;
            }
            // The entity may be absent, for example out of range, in which case no UUID is stored
            // and the packet's block position is used at play time.
            net.minecraft.world.entity.Entity entity =
                    minecraft.level.getEntity(packet.npcEntityId());
            return new PlaybackRequest(
                    packet.npcEntityId(),
                    packet.npcPosition(),
                    entity == null ? null : entity.getUUID(),
                    minecraft.level,
                    minecraft.player.getUUID(),
                    PLAYBACK_GENERATION.get(),
                    ticket);
        }

        /**
         * Same snapshot for pre-synthesized audio, always without a court ticket.
         */
        private static PlaybackRequest capture(Minecraft minecraft, NPCAudioS2C packet) {
            if (minecraft.level == null || minecraft.player == null) {
                return null;
            }
            net.minecraft.world.entity.Entity entity =
                    minecraft.level.getEntity(packet.npcEntityId());
            return new PlaybackRequest(
                    packet.npcEntityId(),
                    packet.npcPosition(),
                    entity == null ? null : entity.getUUID(),
                    minecraft.level,
                    minecraft.player.getUUID(),
                    PLAYBACK_GENERATION.get(),
                    null);
        }
    }

    /**
     * Owns one OpenAL source and buffer pair for a playing line, plus the request it was started
     * for.
     */
    private static final class ActiveAudio {
        private final int source;
        private final int buffer;
        private final PlaybackRequest playback;
        /**
         * Guards release so the OpenAL names are deleted and the ticket completed only once, even
         * if a poll, an interrupt and a ticket hook all race.
         */
        private final AtomicBoolean released = new AtomicBoolean();

        private ActiveAudio(int source, int buffer, PlaybackRequest playback) {
            this.source = source;
            this.buffer = buffer;
            this.playback = playback;
        }

        private boolean isReleased() {
            return released.get();
        }

        /**
         * Returns true only for the call that actually released; later calls return false without
         * touching OpenAL.
         */
        private boolean release(boolean stopFirst) {
            if (!released.compareAndSet(false, true)) {
                return false;
            }
            // Two-argument remove only drops the entry if it still maps to this object, so a newer
            // ActiveAudio stored under the same source id is kept.
            ACTIVE_AUDIO.remove(source, this);
            // Callers pass false when the source is already stopped or was never played.
            if (stopFirst) {
                try {
                    AL10.alSourceStop(source);
                } catch (Exception e) {
                    LOGGER.debug("[ClientTTS] OpenAL stop error: {}", e.getMessage());
                }
            }
            try {
                AL10.alDeleteSources(source);
            } catch (Exception e) {
                LOGGER.debug("[ClientTTS] OpenAL source cleanup error: {}", e.getMessage());
            }
            try {
                AL10.alDeleteBuffers(buffer);
            } catch (Exception e) {
                LOGGER.debug("[ClientTTS] OpenAL buffer cleanup error: {}", e.getMessage());
            }
            // Completing the ticket here resolves court waiters for natural end, interrupt and
            // cleanup alike.
            completeCourt(playback);
            return true;
        }
    }

    /**
     * Stops every active source and revokes every session admitted before this
     * client entered the voice-input pipeline. A playback generation invalidates
     * a source whose asynchronous preparation is still in flight.
     */
    public static void interruptForSpeechInput() {
        // Bumped before the client-thread stop runs, so preparations in flight see a stale
        // generation even if they finish first.
        PLAYBACK_GENERATION.incrementAndGet();
        Minecraft minecraft = Minecraft.getInstance();
        Runnable interrupt = () -> {
            int stopped = 0;
            for (ActiveAudio active : ACTIVE_AUDIO.values()) {
                if (active.release(true)) {
                    stopped++;
                }
            }
            if (stopped > 0) {
                LOGGER.debug("[ClientTTS] Interrupted {} active NPC speech source(s) for voice input", stopped);
            }
        };
        // Runs inline on the client thread, otherwise posts there, because release deletes OpenAL
        // sources.
        if (minecraft.isSameThread()) {
            interrupt.run();
        } else {
            minecraft.execute(interrupt);
        }
    }

    /**
     * True while any source is registered, from alSourcePlay until its release.
     */
    public static boolean isSpeaking() {
        return !ACTIVE_AUDIO.isEmpty();
    }

    /**
     * A request stays current only while its generation matches and, for court speech, its ticket
     * is still open; completing or cancelling the ticket stops the rest of the chain.
     */
    private static boolean isGenerationCurrent(PlaybackRequest playback) {
        return playback.generation() == PLAYBACK_GENERATION.get()
                && (playback.courtCompletion() == null
                || !playback.courtCompletion().isDone());
    }

    /**
     * Reference comparison of the level detects a world change or reconnect; the player UUID check
     * guards a different player in the same level.
     */
    private static boolean isSameClientSession(Minecraft minecraft, PlaybackRequest playback) {
        return minecraft.level == playback.level()
                && minecraft.player != null
                && playback.playerUuid().equals(minecraft.player.getUUID());
    }

    /**
     * Full gate used on the client thread: generation and ticket, same session, TTS still enabled,
     * and no microphone capture requested.
     */
    private static boolean isPlaybackCurrent(Minecraft minecraft, PlaybackRequest playback) {
        return isGenerationCurrent(playback)
                && isSameClientSession(minecraft, playback)
                && VoiceChatConfig.TTS_SYSTEM_ENABLED.get()
                && !MicrophoneCapture.isCaptureRequested();
    }

    private static void playPositionalAudioOnClient(
            PlaybackRequest playback,
            TtsAudioPreparation.Prepared audio) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // Re-checked because the setting or session may have changed while this task waited in the
        // client queue.
        if (!isPlaybackCurrent(minecraft, playback)) {
            completeCourt(playback);
            return;
        }
        net.minecraft.world.entity.Entity npc =
                minecraft.level.getEntity(playback.entityId());
        net.minecraft.world.phys.Vec3 npcPos;
        // Uses the live entity only if the id still refers to the same UUID, since entity ids can
        // later belong to a different entity.
        if (npc != null && playback.npcUuid() != null && playback.npcUuid().equals(npc.getUUID())) {
            npcPos = npc.position();
        } else {
            net.minecraft.core.BlockPos blockPos = playback.npcPos();
            // Fallback centers on the block and raises to about head height: BlockPos (10, 64, -3)
            // becomes (10.5, 65.5, -2.5).
            npcPos = new net.minecraft.world.phys.Vec3(
                    blockPos.getX() + 0.5, blockPos.getY() + 1.5, blockPos.getZ() + 0.5);
        }
        // The cap is checked before any OpenAL name is generated, so a dropped line allocates
        // nothing.
        if (ACTIVE_AUDIO.size() >= MAX_ACTIVE_AUDIO_SOURCES) {
            LOGGER.warn("[ClientTTS] Active source limit reached; dropping excess speech");
            completeCourt(playback);
            return;
        }

        ActiveAudio activeAudio = null;
        // Zero marks "not yet generated" so the catch block deletes only the names that were
        // actually created.
        int buffer = 0;
        int source = 0;
        try {
            buffer = AL10.alGenBuffers();
            source = AL10.alGenSources();

            // Uploads 16-bit mono PCM; duplicate() gives OpenAL a view with its own position,
            // leaving the prepared buffer's position unchanged.
            AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, audio.pcmData().duplicate(), audio.sampleRate());
            // alGetError returns and clears the pending error, so a failed upload is caught before
            // the buffer is bound to the source.
            int bufferError = AL10.alGetError();
            if (bufferError != AL10.AL_NO_ERROR) {
                LOGGER.error("[ClientTTS] OpenAL buffer error: {}", bufferError);
                AL10.alDeleteSources(source);
                AL10.alDeleteBuffers(buffer);
                completeCourt(playback);
                return;
            }

            // The source is placed at the NPC and does not move afterwards, even if the NPC walks
            // while speaking.
            AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
            AL10.alSource3f(source, AL10.AL_POSITION, (float) npcPos.x, (float) npcPos.y, (float) npcPos.z);
            AL10.alSource3f(source, AL10.AL_VELOCITY, 0.0f, 0.0f, 0.0f);
            AL10.alSourcef(source, AL10.AL_PITCH, 1.0f);

            int configVolume = VoiceChatConfig.TTS_VOLUME.get();
            // Volume is a 0–100 percentage scaled to gain 0–2: 50 gives 0.5 × 2 = 1.0, 100 gives
            // 2.0.
            float gain = (configVolume / 100.0f) * 2.0f;
            AL10.alSourcef(source, AL10.AL_GAIN, gain);
            // Rolloff 0.5 with reference distance 3 and max distance 50 shape how fast the voice
            // fades with the player's distance from the NPC.
            AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0.5f);
            AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 3.0f);
            AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, 50.0f);

            // Wrapped before the last check so release can free both OpenAL names if the request
            // went stale during setup.
            activeAudio = new ActiveAudio(source, buffer, playback);
            // Final gate just before sound starts; release(false) is used because the source has
            // not played yet.
            if (!isPlaybackCurrent(minecraft, playback)) {
                activeAudio.release(false);
                LOGGER.debug("[ClientTTS] Suppressed completed TTS while speech input is active");
                completeCourt(playback);
                return;
            }
            // Registered right after play, so isSpeaking and interrupts see the source from then
            // on.
            AL10.alSourcePlay(source);
            ACTIVE_AUDIO.put(source, activeAudio);

            LOGGER.info("[ClientTTS] Playing audio at {} with volume {}", npcPos, configVolume);

            // Starts the polling chain that eventually releases this source.
            scheduleAudioCleanup(minecraft, activeAudio);
        } catch (Exception e) {
            // If the wrapper exists, release handles both names and the map; otherwise whichever
            // names were generated are deleted individually.
            if (activeAudio != null) {
                activeAudio.release(true);
            } else {
                if (source != 0) {
                    try {
                        AL10.alDeleteSources(source);
                    } catch (Exception cleanupError) {
                        LOGGER.debug("[ClientTTS] Partial source cleanup error: {}", cleanupError.getMessage());
                    }
                }
                if (buffer != 0) {
                    try {
                        AL10.alDeleteBuffers(buffer);
                    } catch (Exception cleanupError) {
                        LOGGER.debug("[ClientTTS] Partial buffer cleanup error: {}", cleanupError.getMessage());
                    }
                }
            }
            completeCourt(playback);
            LOGGER.error("[ClientTTS] Error playing audio: {}", e.getMessage());
        }
    }

    /**
     * Schedule cleanup of OpenAL resources after audio finishes.
     */
    private static void scheduleAudioCleanup(net.minecraft.client.Minecraft minecraft, ActiveAudio activeAudio) {
        // Polls every 100 ms; the scheduler thread only posts to the client thread, where the
        // source state is read and the names are released.
        AUDIO_CLEANUP.schedule(() -> minecraft.execute(() -> {
            // A source already released by an interrupt or ticket hook ends the polling chain
            // here.
            if (activeAudio.isReleased()) {
                return;
            }
            try {
                // A stale session, disabled TTS or microphone capture stops the source mid-line.
                if (!isPlaybackCurrent(minecraft, activeAudio.playback)) {
                    activeAudio.release(true);
                    return;
                }
                int state = AL10.alGetSourcei(activeAudio.source, AL10.AL_SOURCE_STATE);
                // Still playing, so another poll is scheduled; each poll schedules at most one
                // successor, so one chain runs per source.
                if (state == AL10.AL_PLAYING) {
                    scheduleAudioCleanup(minecraft, activeAudio);
                    return;
                }
                // Playback has ended, so no stop is needed; release deletes the names and
                // completes any court ticket.
                activeAudio.release(false);
            } catch (Exception e) {
                // On any OpenAL error the source is released anyway so it does not stay registered
                // in ACTIVE_AUDIO.
                activeAudio.release(false);
                LOGGER.debug("[ClientTTS] Cleanup error: {}", e.getMessage());
            }
        }), 100L, TimeUnit.MILLISECONDS);
    }
}
