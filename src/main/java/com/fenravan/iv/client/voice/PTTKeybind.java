package com.fenravan.iv.client.voice;

import com.fenravan.iv.client.tts.ClientTTSHandler;
import com.fenravan.iv.config.VoiceChatConfig;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push-to-talk wiring. Default manual key is <b>V</b>; the automatic
 * voice-activation toggle is unbound by default.
 *
 * <h3>Event subscribers</h3>
 * Two separate @EventBusSubscriber classes because NeoForge routes
 * {@link RegisterKeyMappingsEvent} to the MOD bus and
 * {@link ClientTickEvent} to the GAME bus:
 *
 * <pre>{@code
 *   @EventBusSubscriber(modid="intelligentvillagers", value = Dist.CLIENT,
 *                        bus = EventBusSubscriber.Bus.MOD)
 *   static class ModBus { @SubscribeEvent onRegister(...) {...} }
 *
 *   @EventBusSubscriber(modid="intelligentvillagers", value = Dist.CLIENT)
 *   static class GameBus {  // defaults to GAME bus
 *       @SubscribeEvent onClientTick(...) {...}
 *   }
 * }</pre>
 *
 * <h3>PTT state machine (per tick)</h3>
 * <pre>
 *   press                         → begin capture with a new utterance id
 *   release                       → start post-roll (releasePending)
 *   post-roll done or deadline    → stop capture, transcribe + send
 *   re-press during post-roll     → bounce: keep session; otherwise rotate
 * </pre>
 *
 * <h3>Safety</h3>
 * <ul>
 *   <li>Outside a world all outstanding utterances are abandoned and the
 *       microphone is shut down.</li>
 *   <li>While a GUI screen is open any capture is cancelled so typing in
 *       chat doesn't open an utterance.</li>
 *   <li>If the mic isn't available the player is notified in the action
 *       bar rather than crashing.</li>
 * </ul>
 */
public final class PTTKeybind {

    /**
     * Shared by both nested subscriber classes, which register keys on the MOD bus and poll them
     * on the GAME bus.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PTTKeybind.class);

    public static final KeyMapping PTT_KEY = new KeyMapping(
            "key.intelligentvillagers.ptt",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,                 // default
            "key.categories.intelligentvillagers");

    /**
     * Unbound by default, so automatic voice activation can only be toggled from here once the
     * player assigns a key.
     */
    public static final KeyMapping AUTO_VOICE_KEY = new KeyMapping(
            "key.intelligentvillagers.auto_voice",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            "key.categories.intelligentvillagers");

    /** Held state last tick — edge-detect press/release. */
    private static boolean wasDown = false;
    /** A physical release starts the short post-roll instead of stopping capture immediately. */
    private static boolean releasePending = false;
    /**
     * Lets the tick handler push the saved auto-voice setting into the capture backend once per
     * world entry and shut the microphone only on the tick that leaves a world.
     */
    private static boolean wasInWorld = false;
    /**
     * Wall-clock time after which a pending release finishes even if the backend has not delivered
     * enough audio.
     */
    private static long releaseDeadlineMs = 0L;
    /**
     * Captured-audio length that ends the post-roll, capped at the backend's maximum capture
     * length.
     */
    private static long releaseTargetAudioMs = 0L;
    /**
     * Release timestamp used to tell a key bounce from a real re-press.
     */
    private static long releasedAtMs = 0L;
    /**
     * Zero means no manual utterance is open; every abandon path resets it to zero before
     * releasing the id.
     */
    private static long manualUtteranceId = 0L;
    private static long automaticUtteranceId = 0L;
    /**
     * Counts ticks between re-preparation calls once the device is prepared.
     */
    private static int preparePollTicks = 0;

    /** Extra time after the post-roll to wait for captured audio before finishing anyway. */
    private static final long MAX_BACKEND_DRAIN_WAIT_MS = 2_500L;
    /** A re-press within this window after a release is treated as a key bounce. */
    private static final long KEY_BOUNCE_WINDOW_MS = 100L;

    private PTTKeybind() {}

    // ── MOD-bus subscriber: registers keybinding ────────────────────────

    @EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {

        private ModBus() {}

        @SubscribeEvent
        public static void onRegisterKeyMappings(final RegisterKeyMappingsEvent evt) {
            evt.register(PTT_KEY);
            evt.register(AUTO_VOICE_KEY);
            LOGGER.info("[PTT] Keybinds registered (manual default: V; auto toggle: configurable)");
        }
    }

    // ── GAME-bus subscriber: per-tick PTT polling ────────────────────────

    @EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
    public static final class GameBus {

        private GameBus() {}

        @SubscribeEvent
        public static void onClientTick(final ClientTickEvent.Post evt) {
            Minecraft mc = Minecraft.getInstance();
            // Outside a world everything is torn down each tick, so state never carries over into
            // the next world.
            if (mc.level == null || mc.player == null) {
                abandonOutstandingUtterances();
                // Shut the microphone once, on the first tick out of a world, not on every menu
                // tick.
                if (wasInWorld) {
                    MicrophoneCapture.shutdown();
                }
                wasInWorld = false;
                wasDown = false;
                releasePending = false;
                releaseDeadlineMs = 0L;
                releaseTargetAudioMs = 0L;
                releasedAtMs = 0L;
                preparePollTicks = 0;
                return;
            }
            if (!wasInWorld) {
                MicrophoneCapture.setAutomaticMode(VoiceChatConfig.AUTO_VOICE_ACTIVATION.get());
            }
            wasInWorld = true;

            // Drains every queued click, so two presses in one tick toggle twice and end at the
            // original setting.
            while (AUTO_VOICE_KEY.consumeClick()) {
                boolean enabled = !VoiceChatConfig.AUTO_VOICE_ACTIVATION.get();
                VoiceChatConfig.AUTO_VOICE_ACTIVATION.set(enabled);
                VoiceChatConfig.AUTO_VOICE_ACTIVATION.save();
                MicrophoneCapture.setAutomaticMode(enabled);
                // Turning automatic mode off drops any utterance that automatic detection already
                // opened.
                if (!enabled) {
                    abandonAutomaticUtterance();
                }
                mc.player.displayClientMessage(Component.translatable(
                        enabled ? "iv.stt.auto_on" : "iv.stt.auto_off"), false);
            }

            // Keep the audio device warm: retry every tick while unprepared,
            // otherwise re-check every 100 ticks.
            if (!MicrophoneCapture.isPrepared() || ++preparePollTicks >= 100) {
                preparePollTicks = 0;
                MicrophoneCapture.prepareAsync();
            }

            // This early return also skips the PTT edge detection, so a key held when a screen
            // opens must be pressed again after it closes.
            if (mc.screen != null) {
                // A Minecraft GUI owns the keyboard. Never capture there:
                // drop outstanding utterances and cancel any running or
                // starting capture.
                MicrophoneCapture.setAutomaticListeningAllowed(false);
                abandonOutstandingUtterances();
                // Pump before checking so the active/starting flags reflect the latest backend
                // state before cancelling.
                MicrophoneCapture.pump();
                if (MicrophoneCapture.isActive()) {
                    MicrophoneCapture.cancelUtterance();
                } else if (MicrophoneCapture.isStarting()) {
                    MicrophoneCapture.cancelPendingStart();
                }
                wasDown = false;
                releasePending = false;
                releaseDeadlineMs = 0L;
                releaseTargetAudioMs = 0L;
                releasedAtMs = 0L;
                return;
            }

            // Automatic listening is suppressed while NPC speech plays or any manual capture is
            // held, starting, in post-roll or finishing, so the two modes never capture at once.
            boolean allowAutomaticListening = MicrophoneCapture.isAutomaticModeEnabled()
                    && !ClientTTSHandler.isSpeaking()
                    && !PTT_KEY.isDown()
                    && !releasePending
                    && !MicrophoneCapture.isActive()
                    && !MicrophoneCapture.isStarting()
                    && !MicrophoneCapture.isFinishing();
            MicrophoneCapture.setAutomaticListeningAllowed(allowAutomaticListening);
            if (!allowAutomaticListening) {
                abandonAutomaticUtterance();
            }

            // The started flag is consumed even when listening is no longer allowed, so a stale
            // detection cannot open an utterance later.
            if (MicrophoneCapture.consumeAutomaticSpeechStarted()) {
                // Automatic detection heard speech: bind it to a fresh
                // utterance only if automatic listening is still allowed.
                if (allowAutomaticListening) {
                    abandonAutomaticUtterance();
                    automaticUtteranceId = VoiceUtteranceClient.beginUtterance();
                    ClientTTSHandler.interruptForSpeechInput();
                    mc.player.displayClientMessage(Component.translatable(
                            "iv.stt.auto_listening"), true);
                } else {
                    abandonAutomaticUtterance();
                }
            }
            byte[] automaticPcm = MicrophoneCapture.pollAutomaticUtterance();
            if (automaticPcm != null) {
                // Clear the id before handling, so the clip is not also abandoned by the no-clip
                // branch below.
                long utteranceId = automaticUtteranceId;
                automaticUtteranceId = 0L;
                handleCompletedSegment(mc, utteranceId, automaticPcm, null);
            } else if (automaticUtteranceId != 0L && !MicrophoneCapture.isAutomaticCapturing()) {
                // Automatic capture ended without delivering a clip.
                abandonAutomaticUtterance();
            }

            boolean nowDown = PTT_KEY.isDown();

            // A press during post-roll either keeps the session (bounce within 100 ms) or closes
            // the old utterance and opens a new one without stopping the microphone.
            if (nowDown && releasePending) {
                if (System.currentTimeMillis() - releasedAtMs <= KEY_BOUNCE_WINDOW_MS) {
                    // Re-press right after a release: treat it as a key
                    // bounce and keep the current session.
                    releasePending = false;
                    releaseDeadlineMs = 0L;
                    releaseTargetAudioMs = 0L;
                    releasedAtMs = 0L;
                } else {
                    rotateCapture(mc);
                }
            } else if (nowDown && !wasDown) {
                beginCapture(mc);
            } else if (!nowDown) {
                if (wasDown) {
                    // A release with no capture starting or running leaves nothing pending.
                    if (MicrophoneCapture.isStarting() || MicrophoneCapture.isActive()) {
                        long postRollMs = VoiceChatConfig.PTT_END_DEBOUNCE_MS.get();
                        // With a 300 ms post-roll after 2,000 ms of capture, the target is 2,300
                        // ms of audio and the deadline is 300 + 2,500 = 2,800 ms from now.
                        releaseTargetAudioMs = Math.min(
                                MicrophoneCapture.maximumCaptureMillis(),
                                MicrophoneCapture.captureElapsedMillis() + postRollMs);
                        releaseDeadlineMs = System.currentTimeMillis() + postRollMs
                                + MAX_BACKEND_DRAIN_WAIT_MS;
                        releasedAtMs = System.currentTimeMillis();
                        releasePending = true;
                    }
                } else if (releasePending && !MicrophoneCapture.isStarting()
                        && (MicrophoneCapture.capturedAudioMillis() >= releaseTargetAudioMs
                        || System.currentTimeMillis() >= releaseDeadlineMs)) {
                    finishCapture(mc);
                }
            }
            // Updated after edge handling so the next tick compares against this tick's key state.
            wasDown = nowDown;

            // Drive the capture backend from the client tick.
            MicrophoneCapture.pump();
        }

        /**
         * Any earlier manual or automatic utterance is abandoned before a new id is taken, so at
         * most one of each is open.
         */
        private static void beginCapture(Minecraft mc) {
            if (ClientTTSHandler.isSpeaking()) {
                ClientTTSHandler.interruptForSpeechInput();
            }
            abandonAutomaticUtterance();
            abandonManualUtterance();
            long utteranceId = VoiceUtteranceClient.beginUtterance();
            manualUtteranceId = utteranceId;
            if (!MicrophoneCapture.isPrepared()) {
                mc.player.displayClientMessage(Component.translatable("iv.stt.mic_warming"), true);
            }
            // The callback runs on the client thread; a failed start frees the id, but only clears
            // the field if no newer press replaced it.
            MicrophoneCapture.startAsync().thenAccept(started -> mc.execute(() -> {
                if (!started) {
                    VoiceUtteranceClient.abandonUtterance(utteranceId);
                    if (manualUtteranceId == utteranceId) {
                        manualUtteranceId = 0L;
                    }
                }
                // Stay silent if the key was already released or the player left the world while
                // the start was pending.
                if (mc.player == null || !PTT_KEY.isDown()) {
                    return;
                }
                mc.player.displayClientMessage(Component.translatable(started
                        ? "iv.stt.listening"
                        : "iv.stt.mic_unavailable"), true);
            }));
        }

        /**
         * The id is taken and cleared before the async stop, so a new press during the stop gets
         * its own utterance.
         */
        private static void finishCapture(Minecraft mc) {
            releasePending = false;
            releaseDeadlineMs = 0L;
            releaseTargetAudioMs = 0L;
            releasedAtMs = 0L;
            long utteranceId = manualUtteranceId;
            manualUtteranceId = 0L;
            MicrophoneCapture.stopAsync().whenComplete((pcm, error) -> mc.execute(() ->
                    handleCompletedSegment(mc, utteranceId, pcm, error)));
        }

        /**
         * The previous segment is delivered under its old id while recording continues under the
         * new one.
         */
        private static void rotateCapture(Minecraft mc) {
            releasePending = false;
            releaseDeadlineMs = 0L;
            releaseTargetAudioMs = 0L;
            releasedAtMs = 0L;
            ClientTTSHandler.interruptForSpeechInput();
            long previousUtteranceId = manualUtteranceId;
            long nextUtteranceId = VoiceUtteranceClient.beginUtterance();
            manualUtteranceId = nextUtteranceId;
            MicrophoneCapture.rotateAsync().whenComplete((pcm, error) -> mc.execute(() -> {
                handleCompletedSegment(mc, previousUtteranceId, pcm, error);
                // On failure the new utterance is also dropped, unless a later press has already
                // replaced it.
                if (error != null) {
                    VoiceUtteranceClient.abandonUtterance(nextUtteranceId);
                    if (manualUtteranceId == nextUtteranceId) {
                        manualUtteranceId = 0L;
                    }
                }
                if (error == null && mc.player != null && PTT_KEY.isDown()) {
                    mc.player.displayClientMessage(
                            Component.translatable("iv.stt.listening"), true);
                }
            }));
        }

        private static void handleCompletedSegment(Minecraft mc, long utteranceId,
                                                   byte[] pcm, Throwable error) {
            // Zero means the utterance was already abandoned or never opened, so the clip is
            // discarded without feedback.
            if (utteranceId == 0L) {
                return;
            }
            if (error != null) {
                VoiceUtteranceClient.abandonUtterance(utteranceId);
                LOGGER.warn("[PTT] asynchronous capture segment failed", error);
                if (mc.player != null) {
                    mc.player.displayClientMessage(
                            Component.translatable("iv.stt.mic_unavailable"), true);
                }
            } else if (pcm != null && pcm.length >= MicrophoneCapture.minimumCaptureBytes()) {
                STTPipeline.transcribeAndSend(utteranceId, pcm);
                if (mc.player != null) {
                    mc.player.displayClientMessage(
                            Component.translatable("iv.stt.transcribing"), true);
                }
            } else {
                VoiceUtteranceClient.abandonUtterance(utteranceId);
                if (mc.player != null) {
                    mc.player.displayClientMessage(
                            Component.translatable("iv.stt.too_short"), true);
                }
            }
        }

        /**
         * Always called with whatever id is stored, including zero.
         */
        private static void abandonManualUtterance() {
            long utteranceId = manualUtteranceId;
            manualUtteranceId = 0L;
            VoiceUtteranceClient.abandonUtterance(utteranceId);
        }

        private static void abandonAutomaticUtterance() {
            long utteranceId = automaticUtteranceId;
            automaticUtteranceId = 0L;
            VoiceUtteranceClient.abandonUtterance(utteranceId);
        }

        private static void abandonOutstandingUtterances() {
            abandonManualUtterance();
            abandonAutomaticUtterance();
        }

    }
}
