package com.fenravan.iv.client.voice;

import com.fenravan.iv.client.ai.CloudAIFallbackClient;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.language.EffectiveLanguage;
import com.fenravan.iv.tts.ClientWhisperExecutor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Speech recognition with a cloud-first, local-fallback cascade.
 *
 * <h3>Cascade</h3>
 * <ol>
 *   <li>If {@link CloudFallbackConfig#isSttEnabled()} → try cloud STT
 *       first. If it returns a non-blank transcript, use it.</li>
 *   <li>Otherwise → try local whisper.cpp via
 *       {@link ClientWhisperExecutor}, when it is available and enabled.</li>
 *   <li>If nothing yields a transcript → notify the player via action bar
 *       and send nothing.</li>
 * </ol>
 *
 * <p>A transcript bound to a voice utterance is submitted through
 * {@link VoiceUtteranceClient}; an unbound one is sent as normal chat.</p>
 *
 * <h3>WAV framing</h3>
 * Both backends receive the WAV container built by
 * {@link MicrophoneCapture#wrapInWav}.
 *
 * <h3>Lifecycle</h3>
 * STT accepts a small amount of bounded backlog and processes it strictly
 * FIFO, so neither backend can receive a later turn before an earlier one.
 * An overflow rejects the newest segment. Each segment carries the voice
 * utterance id allocated at capture begin.
 */
@OnlyIn(Dist.CLIENT)
public final class STTPipeline {

    private static final Logger LOGGER = LoggerFactory.getLogger(STTPipeline.class);

    /**
     * Cloud STT is skipped for WAV payloads above 3 MiB (3,145,728 bytes) and the utterance is
     * abandoned.
     */
    private static final int MAX_CLOUD_UPLOAD_BYTES = 3 * 1024 * 1024;
    private static final int MAX_PENDING_UTTERANCES = 3;

    private STTPipeline() {}

    /**
     * One worker with a 3-slot queue keeps transcripts strictly FIFO: one clip runs and up to
     * three wait, and AbortPolicy rejects a fifth instead of blocking the client thread.
     */
    private static final ThreadPoolExecutor ORDERED_STT = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_PENDING_UTTERANCES),
            task -> {
                Thread thread = new Thread(task, "iv-stt-sequence");
                // Daemon so a queued transcription never keeps the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Transcribe a captured PCM clip and send the text as normal chat.
     * Fire-and-forget; failures are reported to the local player.
     *
     * @param pcm16leMono Raw PCM emitted by {@link MicrophoneCapture}.
     */
    public static void transcribeAndSend(byte[] pcm16leMono) {
        enqueueTranscription(0L, pcm16leMono);
    }

    /** Transcribe a segment bound to {@code utteranceId}; non-positive ids use the unbound path. */
    public static void transcribeAndSend(long utteranceId, byte[] pcm16leMono) {
        // Zero and negative ids both take the unbound chat path.
        if (utteranceId <= 0L) {
            transcribeAndSend(pcm16leMono);
            return;
        }
        enqueueTranscription(utteranceId, pcm16leMono);
    }

    private static void enqueueTranscription(long utteranceId, byte[] pcm16leMono) {
        // Clips shorter than a WAV header (44 bytes) are discarded.
        if (pcm16leMono == null || pcm16leMono.length < 44) {
            // For unbound clips this passes zero.
            VoiceUtteranceClient.abandonUtterance(utteranceId);
            return;
        }
        // Resolved on the calling thread at enqueue time, so a queued clip keeps the language in
        // effect when it was captured.
        String langHint = detectEffectiveLanguage();
        try {
            ORDERED_STT.execute(() -> transcribeInOrder(utteranceId, pcm16leMono, langHint));
        } catch (RejectedExecutionException full) {
            VoiceUtteranceClient.abandonUtterance(utteranceId);
            LOGGER.warn("[STT] bounded utterance queue full; rejected newest clip");
            notifyBusy();
        }
    }

    /** Runs on the single ordered worker, behind earlier turns. */
    private static void transcribeInOrder(long utteranceId, byte[] pcm16leMono,
                                          String langHint) {
        byte[] wav = MicrophoneCapture.wrapInWav(pcm16leMono);
        boolean localReady;
        // Any failure probing the local backend counts as not ready instead of failing the whole
        // turn.
        try {
            localReady = ClientWhisperExecutor.isAvailable()
                    && LocalAIConfig.isWhisperEnabled();
        } catch (Throwable ignored) {
            localReady = false;
        }
        boolean cloudEnabled = CloudFallbackConfig.isSttEnabled();

        String transcript = "";
        if (cloudEnabled) {
            if (wav.length > MAX_CLOUD_UPLOAD_BYTES) {
                VoiceUtteranceClient.abandonUtterance(utteranceId);
                notifyTooLong();
                return;
            }
            LOGGER.info("[STT] ordered cloud-first cascade (local available={})", localReady);
            transcript = awaitCloud(wav, langHint);
            // Local is tried only when cloud returned blank or failed; a cloud transcript is never
            // overridden.
            if (transcript.isBlank() && localReady) {
                LOGGER.info("[STT] cloud empty — falling back to local whisper.cpp");
                transcript = awaitLocal(wav, langHint);
            }
        } else {
            if (!localReady) {
                VoiceUtteranceClient.abandonUtterance(utteranceId);
                notifyNoBackend();
                return;
            }
            LOGGER.info("[STT] ordered local whisper.cpp primary");
            transcript = awaitLocal(wav, langHint);
        }
        if (transcript == null || transcript.isBlank()) {
            VoiceUtteranceClient.abandonUtterance(utteranceId);
            notifyEmptyResult();
            return;
        }
        // join blocks the single worker, so a slow correction delays every later queued turn.
        String chatText = VoiceTranscriptCorrector.correct(transcript, langHint).join();
        onTranscriptReady(utteranceId, chatText);
    }

    private static String awaitCloud(byte[] wav, String langHint) {
        try {
            // join wraps backend failures in CompletionException, a RuntimeException caught below,
            // so a failure becomes a blank result.
            String result = CloudAIFallbackClient.stt(wav, langHint).join();
            return result == null ? "" : result;
        } catch (RuntimeException ex) {
            LOGGER.warn("[STT] cloud primary failed: {}", ex.getMessage());
            return "";
        }
    }

    private static String awaitLocal(byte[] wav, String langHint) {
        try {
            String result = ClientWhisperExecutor.transcribe(wav, langHint).join();
            return result == null ? "" : result;
        } catch (RuntimeException ex) {
            LOGGER.warn("[STT] local whisper failed: {}", ex.getMessage());
            return "";
        }
    }

    private static void notifyTooLong() {
        Minecraft.getInstance().execute(() -> {
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.displayClientMessage(
                        Component.translatable("iv.stt.too_long"), false);
            }
        });
    }

    private static void notifyBusy() {
        Minecraft.getInstance().execute(() -> {
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.displayClientMessage(
                        Component.translatable("iv.stt.busy"), true);
            }
        });
    }

    private static void notifyNoBackend() {
        Minecraft.getInstance().execute(() -> {
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.displayClientMessage(
                        Component.translatable("iv.stt.no_backend"), false);
            }
        });
    }

    private static void notifyEmptyResult() {
        Minecraft.getInstance().execute(() -> {
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.displayClientMessage(
                        Component.translatable("iv.stt.empty_result"), true);
            }
        });
    }

    /** Compatibility overload without a bound utterance. */
    private static void onTranscriptReady(String transcript) {
        onTranscriptReady(0L, transcript);
    }

    /**
     * Hand the transcript off on the render thread, truncated to the
     * vanilla chat-send limit.
     */
    private static void onTranscriptReady(long utteranceId, String transcript) {
        if (transcript == null || transcript.isBlank()) {
            VoiceUtteranceClient.abandonUtterance(utteranceId);
            Minecraft.getInstance().execute(() -> {
                if (Minecraft.getInstance().player != null) {
                    Minecraft.getInstance().player.displayClientMessage(
                            Component.translatable("iv.stt.empty_result"), true);
                }
            });
            return;
        }
        String clean = transcript.trim();

        // Vanilla chat-send limit is 256 chars; truncate with an ellipsis.
        final int VANILLA_CHAT_LIMIT = 256;
        if (clean.length() > VANILLA_CHAT_LIMIT) {
            // Keeps the result at exactly 256 characters: 255 of text plus the ellipsis.
            clean = clean.substring(0, VANILLA_CHAT_LIMIT - 1) + "…";
        }
        final String finalText = clean;
        // Must reach the networking stack on the render thread.
        Minecraft.getInstance().execute(() -> {
            if (Minecraft.getInstance().player == null
                    || Minecraft.getInstance().getConnection() == null) {
                return;
            }
            boolean boundVoice = utteranceId > 0L;
            boolean delivered = boundVoice
                    ? VoiceUtteranceClient.submitTranscript(utteranceId, finalText)
                    : sendCompatibilityChat(finalText);
            if (!delivered) {
                Minecraft.getInstance().player.displayClientMessage(
                        Component.translatable("iv.stt.voice_dispatch_failed"), true);
                return;
            }
            if (VoiceChatConfig.LOG_TRANSCRIPTS.get()) {
                // Only the first 40 characters are logged, even when transcript logging is on.
                LOGGER.info("[STT] transcript delivered (boundVoice={}): '{}' ({} chars)",
                        boundVoice, finalText.substring(0, Math.min(40, finalText.length())),
                        finalText.length());
            } else {
                LOGGER.info("[STT] transcript delivered (boundVoice={}, {} chars; text logging disabled)",
                        boundVoice, finalText.length());
            }
        });
    }

    /** Typed-chat fallback behind the same live-connection guard as bound voice. */
    private static boolean sendCompatibilityChat(String text) {
        if (Minecraft.getInstance().getConnection() == null) {
            return false;
        }
        Minecraft.getInstance().getConnection().sendChat(text);
        return true;
    }

    /**
     * Best-effort language hint for STT, delegating to
     * {@link EffectiveLanguage#ollamaLanguageCode()}. Returns an empty
     * string on failure.
     */
    private static String detectEffectiveLanguage() {
        try {
            return EffectiveLanguage.ollamaLanguageCode();
        } catch (Throwable ignore) {
            return "";
        }
    }
}
