package com.fenravan.iv.client.voice;

import com.fenravan.iv.config.VoiceChatConfig;

import java.io.ByteArrayOutputStream;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Streaming microphone capture using OpenAL's capture API.
 *
 * The capture stream is kept open and drained on a single worker thread. Manual push-to-talk
 * arms finite utterances on the already running stream, and a release returns that utterance's
 * PCM. Automatic mode splits the same live stream into completed utterances using voice
 * activity detection. Generation and command sequence numbers keep stale worker tasks from
 * changing the state of a newer utterance.
 */
@net.neoforged.api.distmarker.OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
public final class MicrophoneCapture {

    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophoneCapture.class);

    public static final int SAMPLE_RATE = 16000;
    public static final int BYTES_PER_SAMPLE = 2;
    public static final int MIN_CAPTURE_MILLIS = 250;
    /** Bounded capture buffer per drain pass, including faster-than-realtime catch-up. */
    private static final int CAPTURE_BUFFER_SAMPLES = SAMPLE_RATE * 2;
    /** Default ceiling, in seconds, for one uninterrupted utterance. */
    public static final int MAX_CAPTURE_SECONDS = 30;
    /** VAD analysis period. */
    private static final int AUTO_FRAME_MILLIS = 20;
    private static final int AUTO_FRAME_BYTES = SAMPLE_RATE * BYTES_PER_SAMPLE * AUTO_FRAME_MILLIS / 1000;
    /** Newest-wins handoff queue. It bounds memory and prevents stale speech accumulating. */
    private static final int MAX_QUEUED_AUTO_UTTERANCES = 2;

    /** Room baseline measured before automatic listening starts. */
    private static final int AUTO_CALIBRATION_MILLIS = 1_000;
    /** Audio discarded before recalibrating after an utterance hits the duration cap. */
    private static final int AUTO_DURATION_CAP_COOLDOWN_MILLIS = 500;

    private static final java.util.concurrent.ExecutorService PREPARE_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "iv-mic-prepare");
                thread.setDaemon(true);
                thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 2));
                return thread;
            });
    private static volatile boolean active;
    private static volatile boolean starting;
    private static volatile boolean finishing;
    private static volatile boolean captureRequested;
    private static volatile boolean streamRunning;
    private static volatile boolean automaticModeEnabled;
    private static volatile boolean automaticListeningAllowed;
    // ── Lifecycle state shared between callers and the worker. ──
    private static volatile long deviceHandle;
    private static volatile boolean preparing;
    private static volatile long nextPrepareRetryAtMs;
    private static volatile boolean rotating;
    private static volatile int capturedPcmBytes;
    private static volatile long requestedCaptureStartedAtMs;
    private static volatile String preparedDeviceSelection = "";
    private static volatile java.util.concurrent.CompletableFuture<Boolean> pendingStart =
            java.util.concurrent.CompletableFuture.completedFuture(false);
    private static volatile java.util.concurrent.CompletableFuture<byte[]> pendingStop =
            java.util.concurrent.CompletableFuture.completedFuture(new byte[0]);

    /** Stale prepare tasks compare against the current token before touching shared state. */
    private static final java.util.concurrent.atomic.AtomicInteger PREPARE_GENERATION =
            new java.util.concurrent.atomic.AtomicInteger();
    /** Cancels stale manual start and stop callbacks before they can mutate public state. */
    private static final java.util.concurrent.atomic.AtomicInteger MANUAL_GENERATION =
            new java.util.concurrent.atomic.AtomicInteger();
    /** Manual starts queued on the worker; while nonzero, drained audio is kept as a short pre-roll. */
    private static final java.util.concurrent.atomic.AtomicInteger QUEUED_STARTS =
            new java.util.concurrent.atomic.AtomicInteger();
    /** Latest manual command; stale completion callbacks cannot clear a newer utterance. */
    private static final java.util.concurrent.atomic.AtomicLong MANUAL_COMMAND_SEQUENCE =
            new java.util.concurrent.atomic.AtomicLong();
    /** Coalesces rapid prewarm taps into one bounded device-open task. */
    private static final java.util.concurrent.atomic.AtomicBoolean PREPARE_QUEUED =
            new java.util.concurrent.atomic.AtomicBoolean();
    /** Only one drain is queued at a time; repeated pump requests coalesce into one pass. */
    private static final java.util.concurrent.atomic.AtomicBoolean DRAIN_QUEUED =
            new java.util.concurrent.atomic.AtomicBoolean();
    /** Edge-triggered main-thread signal meaning the worker detected speech. */
    private static final java.util.concurrent.atomic.AtomicBoolean AUTO_SPEECH_STARTED =
            new java.util.concurrent.atomic.AtomicBoolean();

    // ── Worker-thread-only OpenAL and PCM state ───────────────────────────────
    private static java.nio.ByteBuffer captureScratch;
    private static java.nio.ShortBuffer captureShortScratch;
    private static byte[] transferScratch;
    private static final int[] SAMPLE_COUNT = new int[1];
    private static ByteArrayOutputStream pcmBuffer;
    private static long captureStartedAtMs;
    /** Sequence number of the next mono 16-bit sample delivered by OpenAL. */
    private static long streamDeliveredSamples;
    /** First contiguous stream sample belonging to the current utterance window. */
    private static long utteranceStartStreamSample;
    private static long firstSampleAtMs;
    private static boolean captureLimitWarned;
    private static ByteArrayOutputStream pendingManualPcm;

    private static VoiceActivityDetector autoDetector = new VoiceActivityDetector(
            SAMPLE_RATE, -45.0, 10.0, 120, 700, -30.0);
    private static byte[] autoFrame = new byte[AUTO_FRAME_BYTES];
    private static int autoFrameSize;
    private static byte[] autoPreRoll = new byte[durationBytes(300)];
    private static int autoPreRollWrite;
    private static int autoPreRollSize;
    private static ByteArrayOutputStream autoPcmBuffer;
    private static volatile boolean autoCapturing;
    private static long autoCalibrationSamplesRemaining =
            durationSamples(AUTO_CALIBRATION_MILLIS);
    private static long autoCooldownSamplesRemaining;

    /** Newest completed automatic utterances awaiting the main thread. */
    private static final java.util.concurrent.ArrayBlockingQueue<byte[]> COMPLETED_AUTO_UTTERANCES =
            new java.util.concurrent.ArrayBlockingQueue<>(MAX_QUEUED_AUTO_UTTERANCES);

    private MicrophoneCapture() {}

    /** Whether a finite push-to-talk utterance is currently being captured. */
    public static boolean isActive() { return active; }

    /** Whether OpenAL capture has already been opened and started in the background. */
    public static boolean isPrepared() { return deviceHandle != 0L && streamRunning; }

    /** Whether an asynchronous device preparation task is currently running. */
    public static boolean isPreparing() { return preparing; }

    /** Whether the current hotkey cycle is waiting to start, capturing, or stopping. */
    public static boolean isCaptureRequested() {
        return captureRequested || starting || active || finishing || autoCapturing;
    }

    /** Whether a manual start has been queued but not yet armed on the worker. */
    public static boolean isStarting() { return starting; }

    /** Whether the background finalisation task is draining and copying the PCM buffer. */
    public static boolean isFinishing() { return finishing; }

    /** Whether automatic utterance segmentation is enabled. */
    public static boolean isAutomaticModeEnabled() { return automaticModeEnabled; }

    /** Whether automatic mode is currently capturing an utterance. */
    public static boolean isAutomaticCapturing() { return autoCapturing; }

    /** Switches between manual and automatic utterance segmentation on the capture queue. */
    public static void setAutomaticMode(boolean enabled) {
        if (automaticModeEnabled == enabled) return;
        automaticModeEnabled = enabled;
        AUTO_SPEECH_STARTED.set(false);
        COMPLETED_AUTO_UTTERANCES.clear();
        // Detector state is rebuilt or reset on the worker at every mode change.
        PREPARE_EXECUTOR.execute(() -> {
            COMPLETED_AUTO_UTTERANCES.clear();
            if (enabled) rebuildAutomaticDetectorLocked();
            else resetAutomaticDetectionLocked();
        });
        if (enabled) prepareAsync();
    }

    /** Enables automatic frame analysis, or pauses it and drops any utterance in progress. */
    public static void setAutomaticListeningAllowed(boolean allowed) {
        if (automaticListeningAllowed == allowed) return;
        automaticListeningAllowed = allowed;
        if (!allowed) {
            AUTO_SPEECH_STARTED.set(false);
            PREPARE_EXECUTOR.execute(MicrophoneCapture::pauseAutomaticDetectionLocked);
        }
    }

    /** Main-thread edge signal for detected speech, cleared when consumed. */
    public static boolean consumeAutomaticSpeechStarted() {
        return AUTO_SPEECH_STARTED.getAndSet(false);
    }

    /** Main-thread consumer of completed automatic utterances; null when none is waiting. */
    public static byte[] pollAutomaticUtterance() {
        return COMPLETED_AUTO_UTTERANCES.poll();
    }

    /** Minimum accepted utterance size in raw PCM. Shorter releases are treated as stray taps. */
    public static int minimumCaptureBytes() {
        return SAMPLE_RATE * BYTES_PER_SAMPLE * MIN_CAPTURE_MILLIS / 1000;
    }

    /**
     * Example: 32000 bytes is 1000 ms. Negative lengths count as zero.
     */
    static long pcmDurationMillis(int byteLength) {
        return Math.max(0, byteLength) * 1000L
                / (SAMPLE_RATE * BYTES_PER_SAMPLE);
    }

    /** Requests background opening of the configured/default microphone and capture stream. */
    public static void prepareAsync() {
        String requested = configuredDeviceName();
        if (active || starting || finishing) return;
        if (deviceHandle != 0L && streamRunning
                && java.util.Objects.equals(preparedDeviceSelection, requested)) return;
        if (System.currentTimeMillis() < nextPrepareRetryAtMs) return;
        if (!PREPARE_QUEUED.compareAndSet(false, true)) return;

        preparing = true;
        int preparationId = PREPARE_GENERATION.incrementAndGet();
        PREPARE_EXECUTOR.execute(() -> prepareDevice(requested, preparationId));
    }

    /**
     * Queues the transition from the already-open, already-running OpenAL stream into the
     * appending manual capture worker. The caller performs only this state handoff; it never
     * waits for native work to complete.
     */
    public static java.util.concurrent.CompletableFuture<Boolean> startAsync() {
        long requestedAtMs = System.currentTimeMillis();
        if (active && !finishing) {
            // A live utterance has an already-armed worker; repeated opening is a no-op.
            captureRequested = true;
            return java.util.concurrent.CompletableFuture.completedFuture(true);
        }

        // A double tap while startup is still in flight reuses the same outcome instead of
        // queuing a duplicate start.
        if (starting && captureRequested) return pendingStart;

        prepareAsync();
        captureRequested = true;
        active = false;
        starting = true;
        finishing = false;
        rotating = false;
        // Automatic listening is turned off by a manual start and is not turned back on here.
        automaticListeningAllowed = false;
        AUTO_SPEECH_STARTED.set(false);
        requestedCaptureStartedAtMs = requestedAtMs;
        capturedPcmBytes = 0;

        // The generation is captured without being bumped, so only cancel or shutdown invalidates
        // this start. The command number orders it against later stops.
        int manualGeneration = MANUAL_GENERATION.get();
        long manualCommand = MANUAL_COMMAND_SEQUENCE.incrementAndGet();
        QUEUED_STARTS.incrementAndGet();
        java.util.concurrent.CompletableFuture<Boolean> result =
                new java.util.concurrent.CompletableFuture<>();
        pendingStart = result;
        PREPARE_EXECUTOR.execute(() -> startPreparedCapture(
                manualGeneration, manualCommand, result, requestedAtMs));
        return result;
    }

    /** Cancels a queued manual start immediately and clears its worker state afterwards. */
    public static void cancelPendingStart() {
        if (!starting) return;

        int manualGeneration = MANUAL_GENERATION.incrementAndGet();
        MANUAL_COMMAND_SEQUENCE.incrementAndGet();
        captureRequested = false;
        starting = false;
        active = false;
        finishing = false;
        rotating = false;
        requestedCaptureStartedAtMs = 0L;
        capturedPcmBytes = 0;
        pendingStart.complete(false);

        PREPARE_EXECUTOR.execute(() -> {
            if (manualGeneration != MANUAL_GENERATION.get()) return;
            clearManualCaptureWorker();
            // Drop any automatic utterance that was in progress.
            pauseAutomaticDetectionLocked();
        });
    }

    /** Duration of the PCM captured so far for the current manual utterance. */
    public static long capturedAudioMillis() {
        return pcmDurationMillis(capturedPcmBytes);
    }

    /** Requested capture age. It is nonzero while any manual lifecycle is active. */
    public static long captureElapsedMillis() {
        long startedAt = requestedCaptureStartedAtMs;
        if (!(captureRequested || active || starting || finishing) || startedAt <= 0L) return 0L;
        return Math.max(0L, System.currentTimeMillis() - startedAt);
    }

    /** Configured utterance ceiling for callers that convert audio lengths into time. */
    public static int maximumCaptureMillis() {
        return configuredMaxCaptureMillis();
    }

    /** Requests one bounded OpenAL drain on the worker. */
    public static void pump() {
        if (!streamRunning) return;
        if (!DRAIN_QUEUED.compareAndSet(false, true)) return;
        PREPARE_EXECUTOR.execute(() -> {
            try {
                if (!streamRunning) return;
                // The cap is checked against wall-clock time since the press, while the drain
                // separately caps the retained bytes.
                long heldMillis = pcmBuffer != null && captureStartedAtMs > 0L
                        ? System.currentTimeMillis() - captureStartedAtMs : 0L;
                boolean withinAudioLimit = pcmBuffer != null
                        && heldMillis <= configuredMaxCaptureMillis();
                boolean feedAutomatic = automaticModeEnabled
                        && automaticListeningAllowed
                        && pcmBuffer == null
                        && QUEUED_STARTS.get() == 0;
                if (pcmBuffer != null && !withinAudioLimit && !captureLimitWarned) {
                    captureLimitWarned = true;
                    LOGGER.warn("[MicCapture] audio length cap reached after {} ms; draining without retaining",
                            configuredMaxCaptureMillis());
                }
                drainAllAvailable(withinAudioLimit, feedAutomatic);
            } catch (Throwable t) {
                LOGGER.warn("[MicCapture] worker drain error: {}", t.getMessage());
            } finally {
                DRAIN_QUEUED.set(false);
            }
        });
    }

    /**
     * Finalises one utterance without stopping the capture device. The returned future
     * completes with the utterance's PCM once the worker has drained and copied it.
     */
    public static java.util.concurrent.CompletableFuture<byte[]> stopAsync() {
        int manualGeneration = MANUAL_GENERATION.get();
        long manualCommand = MANUAL_COMMAND_SEQUENCE.incrementAndGet();
        long heldMillis = captureStartedAtMs > 0L
                ? Math.max(0L, System.currentTimeMillis() - captureStartedAtMs) : 0L;

        // Clear lifecycle flags synchronously so the next press/utterance cannot consume this
        // completion. No OpenAL call or PCM copy runs on the calling thread.
        captureRequested = false;
        active = false;
        starting = false;
        finishing = true;
        rotating = false;
        java.util.concurrent.CompletableFuture<byte[]> result =
                new java.util.concurrent.CompletableFuture<>();
        pendingStop = result;

        PREPARE_EXECUTOR.execute(() -> finishUtterance(
                manualGeneration, manualCommand, heldMillis, result));
        return result;
    }

    /**
     * Finalises the previous manual utterance and arms the next one in one worker command,
     * so no audio between the two is lost.
     */
    public static java.util.concurrent.CompletableFuture<byte[]> rotateAsync() {
        long requestedAtMs = System.currentTimeMillis();
        int manualGeneration = MANUAL_GENERATION.get();
        long manualCommand = MANUAL_COMMAND_SEQUENCE.incrementAndGet();
        captureRequested = true;
        active = false;
        starting = true;
        finishing = true;
        rotating = true;
        automaticListeningAllowed = false;
        AUTO_SPEECH_STARTED.set(false);
        requestedCaptureStartedAtMs = requestedAtMs;
        capturedPcmBytes = 0;
        QUEUED_STARTS.incrementAndGet();

        java.util.concurrent.CompletableFuture<byte[]> result =
                new java.util.concurrent.CompletableFuture<>();
        PREPARE_EXECUTOR.execute(() -> rotateUtterance(manualGeneration, manualCommand, requestedAtMs, result));
        return result;
    }

    /** Cancels a manual utterance or pending start on the serialized capture worker. */
    public static void cancelUtterance() {
        int manualGeneration = MANUAL_GENERATION.incrementAndGet();
        MANUAL_COMMAND_SEQUENCE.incrementAndGet();
        captureRequested = false;
        starting = false;
        active = false;
        finishing = false;
        rotating = false;
        requestedCaptureStartedAtMs = 0L;
        capturedPcmBytes = 0;
        pendingStart.complete(false);
        pendingStop.complete(new byte[0]);

        PREPARE_EXECUTOR.execute(() -> {
            if (manualGeneration != MANUAL_GENERATION.get()) return;
            clearManualCaptureWorker();
            // Drop any automatic utterance that was in progress.
            pauseAutomaticDetectionLocked();
        });
    }

    /**
     * One final worker drain after finish becomes visible closes the small race where the
     * last samples have not been read yet, without fixed post-stop waits.
     */
    private static void finishUtterance(int manualGeneration, long manualCommand, long heldMillis,
                                        java.util.concurrent.CompletableFuture<byte[]> result) {
        byte[] pcm = new byte[0];
        boolean streamHealthy = true;
        try {
            if (manualGeneration == MANUAL_GENERATION.get() && pcmBuffer != null) {
                try {
                    drainAllAvailable(true, false);
                } catch (Throwable t) {
                    streamHealthy = false;
                    LOGGER.warn("[MicCapture] utterance final-drain error: {}", t.getMessage());
                }
                if (manualGeneration == MANUAL_GENERATION.get()) pcm = pcmBuffer.toByteArray();
                clearCurrentSegmentWorker();
            }
            // A failed final drain closes the device and delays reopening by 5 s, then requests a
            // new prepare after the result is delivered.
            if (!streamHealthy) {
                closePreparedDevice();
                nextPrepareRetryAtMs = System.currentTimeMillis() + 5_000L;
            }
            // Public flags are cleared only if no newer command was issued, so a quick re-press is
            // not reset by this older stop.
            if (manualCommand == MANUAL_COMMAND_SEQUENCE.get()) {
                active = false;
                starting = false;
                finishing = false;
                rotating = false;
                requestedCaptureStartedAtMs = 0L;
                capturedPcmBytes = 0;
            }
            long audioMillis = pcmDurationMillis(pcm.length);
            LOGGER.info("[MicCapture] capture stopped — {} bytes PCM (audio={} ms, held={} ms, gap={} ms, rms={} dBFS)",
                    pcm.length, audioMillis, heldMillis, heldMillis - audioMillis, rmsDbfs(pcm));
            result.complete(pcm);
            if (!streamHealthy) prepareAsync();
        } catch (Throwable t) {
            clearCurrentSegmentWorker();
            if (manualCommand == MANUAL_COMMAND_SEQUENCE.get()) {
                active = false;
                starting = false;
                finishing = false;
                rotating = false;
                requestedCaptureStartedAtMs = 0L;
                capturedPcmBytes = 0;
            }
            result.completeExceptionally(t);
            LOGGER.warn("[MicCapture] asynchronous utterance stop failed: {}", t.getMessage());
        }
    }

    /**
     * Runs on the worker. Finishing and re-arming in one task means no drain can run between them,
     * so every sample falls in one utterance or the next.
     */
    private static void rotateUtterance(int manualGeneration, long manualCommand,
                                        long requestedAtMs,
                                        java.util.concurrent.CompletableFuture<byte[]> result) {
        byte[] completed = new byte[0];
        try {
            if (manualGeneration != MANUAL_GENERATION.get()) {
                result.complete(completed);
                return;
            }
            if (pcmBuffer != null) {
                drainAllAvailable(true, false);
                if (manualGeneration != MANUAL_GENERATION.get()) {
                    clearManualCaptureWorker();
                    result.complete(completed);
                    return;
                }
                completed = pcmBuffer.toByteArray();
                clearCurrentSegmentWorker();
            }
            // Re-arming requires the warm stream for the configured device; otherwise the failure
            // path closes the device and backs off.
            if (deviceHandle == 0L || !streamRunning
                    || !java.util.Objects.equals(preparedDeviceSelection, configuredDeviceName())) {
                throw new IllegalStateException("warm capture device unavailable");
            }
            armUtterance(requestedAtMs);
            if (manualCommand == MANUAL_COMMAND_SEQUENCE.get()) {
                active = true;
                starting = false;
                finishing = false;
                rotating = false;
                requestedCaptureStartedAtMs = requestedAtMs;
            }
            LOGGER.info("[MicCapture] utterance rotated at contiguous sample {} (previous={} bytes)",
                    utteranceStartStreamSample, completed.length);
            result.complete(completed);
        } catch (Throwable t) {
            clearManualCaptureWorker();
            closePreparedDevice();
            nextPrepareRetryAtMs = System.currentTimeMillis() + 5_000L;
            if (manualCommand == MANUAL_COMMAND_SEQUENCE.get()) {
                captureRequested = false;
                active = false;
                starting = false;
                finishing = false;
                rotating = false;
                requestedCaptureStartedAtMs = 0L;
                capturedPcmBytes = 0;
            }
            result.completeExceptionally(t);
            LOGGER.warn("[MicCapture] atomic utterance rotation failed: {}", t.getMessage());
        } finally {
            // The queued-start count is always decremented, and clamped at zero, whatever the
            // outcome.
            QUEUED_STARTS.updateAndGet(value -> Math.max(0, value - 1));
        }
    }

    // ── WAV Utilities ─────────────────────────────────────────────────────────

    /** Wraps raw PCM bytes in a minimal WAV container with the correct header. */
    public static byte[] wrapInWav(byte[] pcm) {
        int dataLen = pcm.length;
        java.nio.ByteBuffer buf = java.nio.ByteBuffer
                .allocate(44 + dataLen).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        buf.putInt(36 + dataLen);
        buf.put("WAVE".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        buf.put("fmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        buf.putInt(16);
        buf.putShort((short) 1);
        buf.putShort((short) 1);
        buf.putInt(SAMPLE_RATE);
        buf.putInt(SAMPLE_RATE * BYTES_PER_SAMPLE);
        buf.putShort((short) BYTES_PER_SAMPLE);
        buf.putShort((short) 16);
        buf.put("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        buf.putInt(dataLen);
        buf.put(pcm);
        return buf.array();
    }

    /** Closes the capture stream and device. Called during mod shutdown. */
    public static void shutdown() {
        PREPARE_GENERATION.incrementAndGet();
        int manualGeneration = MANUAL_GENERATION.incrementAndGet();
        MANUAL_COMMAND_SEQUENCE.incrementAndGet();
        captureRequested = false;
        starting = false;
        active = false;
        finishing = false;
        rotating = false;
        preparing = false;
        requestedCaptureStartedAtMs = 0L;
        capturedPcmBytes = 0;
        pendingStart.complete(false);
        pendingStop.complete(new byte[0]);
        automaticListeningAllowed = false;
        COMPLETED_AUTO_UTTERANCES.clear();
        AUTO_SPEECH_STARTED.set(false);
        nextPrepareRetryAtMs = 0L;
        PREPARE_EXECUTOR.execute(() -> {
            if (manualGeneration != MANUAL_GENERATION.get()) return;
            clearManualCaptureWorker();
            resetAutomaticDetectionLocked();
            COMPLETED_AUTO_UTTERANCES.clear();
            closePreparedDevice();
        });
    }

    /**
     * Promotes the already-open, already-started capture stream to the active manual command.
     * Idle samples were discarded until this point apart from the short queued-start pre-roll.
     */
    private static void startPreparedCapture(
            int manualGeneration,
            long manualCommand,
            java.util.concurrent.CompletableFuture<Boolean> result,
            long requestedAtMs) {
        long startedNanos = System.nanoTime();
        try {
            if (manualGeneration != MANUAL_GENERATION.get()) {
                result.complete(false);
                return;
            }
            if (deviceHandle == 0L || !streamRunning
                    || !java.util.Objects.equals(preparedDeviceSelection, configuredDeviceName())) {
                if (manualCommand == MANUAL_COMMAND_SEQUENCE.get()) {
                    starting = false;
                    captureRequested = false;
                    requestedCaptureStartedAtMs = 0L;
                    capturedPcmBytes = 0;
                }
                result.complete(false);
                return;
            }

            // Manual push-to-talk always suspends automatic utterance detection. An utterance
            // that is already armed keeps its buffer.
            pauseAutomaticDetectionLocked();
            // An utterance that is already armed, for example after a re-press during finishing,
            // is kept rather than restarted.
            if (pcmBuffer == null) {
                armUtterance(requestedAtMs);
            }
            if (manualCommand == MANUAL_COMMAND_SEQUENCE.get()) {
                active = true;
                starting = false;
                finishing = false;
                rotating = false;
                requestedCaptureStartedAtMs = requestedAtMs;
            }
            LOGGER.info("[MicCapture] utterance armed on warm stream (16 kHz mono PCM, worker queue={} ms)",
                    java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos));
            result.complete(true);
        } catch (Throwable t) {
            // Failure cleanup applies only to the current generation, so a stale task cannot close
            // a device a newer command relies on.
            if (manualGeneration == MANUAL_GENERATION.get()) {
                clearManualCaptureWorker();
                closePreparedDevice();
                nextPrepareRetryAtMs = System.currentTimeMillis() + 5_000L;
                if (manualCommand == MANUAL_COMMAND_SEQUENCE.get()) {
                    captureRequested = false;
                    starting = false;
                    active = false;
                    finishing = false;
                    rotating = false;
                    requestedCaptureStartedAtMs = 0L;
                    capturedPcmBytes = 0;
                }
            }
            result.complete(false);
            LOGGER.warn("[MicCapture] asynchronous utterance start failed after {} ms: {}",
                    java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos), t.getMessage());
        } finally {
            QUEUED_STARTS.updateAndGet(value -> Math.max(0, value - 1));
        }
    }

    /**
     * Worker-thread-only. Seeds the new utterance with the newest part of the queued pre-roll, at
     * most 2 s, trimmed to a whole number of 16-bit samples.
     */
    private static void armUtterance(long requestedAtMs) {
        pcmBuffer = new ByteArrayOutputStream(SAMPLE_RATE * BYTES_PER_SAMPLE * 4);
        if (pendingManualPcm != null && pendingManualPcm.size() > 0) {
            byte[] queued = pendingManualPcm.toByteArray();
            int keep = Math.min(queued.length, durationBytes(2_000));
            keep -= keep % BYTES_PER_SAMPLE;
            // The tail is kept, because the audio closest to the press matters most. Example:
            // 90000 queued bytes, 64000 kept, written from offset 26000.
            pcmBuffer.write(queued, queued.length - keep, keep);
        }
        pendingManualPcm = null;
        capturedPcmBytes = pcmBuffer.size();
        captureStartedAtMs = requestedAtMs;
        // The cut point is the current stream position, so samples that were already drained but
        // not yet retained are never counted twice.
        utteranceStartStreamSample = streamDeliveredSamples;
        firstSampleAtMs = 0L;
        captureLimitWarned = false;
    }

    /** Performs the potentially slow OpenAL device/start operations on the worker thread. */
    private static void prepareDevice(String requested, int preparationId) {
        long candidate = 0L;
        boolean usingFallback = false;
        boolean streamStarted = false;
        try {
            String preferred = requested.isBlank() ? null : requested;
            candidate = ALC11.alcCaptureOpenDevice(
                    preferred, SAMPLE_RATE, AL10.AL_FORMAT_MONO16, CAPTURE_BUFFER_SAMPLES);
            // If the named device cannot be opened, the system default is tried once.
            if (candidate == 0L && preferred != null) {
                usingFallback = true;
                LOGGER.warn("[MicCapture] configured device unavailable; trying system default");
                candidate = ALC11.alcCaptureOpenDevice(
                        (String) null, SAMPLE_RATE, AL10.AL_FORMAT_MONO16, CAPTURE_BUFFER_SAMPLES);
            }
            if (candidate == 0L) throw new IllegalStateException("OpenAL returned no capture device");
            String actualName;
            try {
                actualName = ALC10.alcGetString(candidate, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
            } catch (Throwable ignored) {
                actualName = usingFallback || preferred == null ? "system default" : preferred;
            }

            // Keep the native stream running once prepared so a press does not pay the start
            // cost; idle samples are discarded until a listening command is active.
            long nativeStart = System.nanoTime();
            ALC11.alcCaptureStart(candidate);
            streamStarted = true;
            long nativeStartMs = java.util.concurrent.TimeUnit.NANOSECONDS
                    .toMillis(System.nanoTime() - nativeStart);
            if (preparationId != PREPARE_GENERATION.get()) {
                ALC11.alcCaptureStop(candidate);
                ALC11.alcCaptureCloseDevice(candidate);
                candidate = 0L;
                return;
            }
            // Any previous device is closed only after the new one is ready, so the handle is
            // never left pointing at a closed device.
            closePreparedDevice();
            deviceHandle = candidate;
            candidate = 0L;
            preparedDeviceSelection = requested;
            // A direct little-endian buffer is used because OpenAL writes native memory; its short
            // view is what the sample count refers to.
            captureScratch = java.nio.ByteBuffer.allocateDirect(CAPTURE_BUFFER_SAMPLES * BYTES_PER_SAMPLE)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
            captureShortScratch = captureScratch.asShortBuffer();
            transferScratch = new byte[CAPTURE_BUFFER_SAMPLES * BYTES_PER_SAMPLE];
            streamDeliveredSamples = 0L;
            utteranceStartStreamSample = 0L;
            streamRunning = true;
            preparing = false;
            nextPrepareRetryAtMs = 0L;
            LOGGER.info("[MicCapture] device and capture stream warmed asynchronously: {}{} (native start={} ms; idle audio discarded)",
                    actualName, usingFallback ? " (fallback)" : "", nativeStartMs);
        } catch (Throwable t) {
            // A partly opened device is released. Failures are backed off by 5 s only for the
            // current preparation.
            if (candidate != 0L) {
                try {
                    if (streamStarted) ALC11.alcCaptureStop(candidate);
                    ALC11.alcCaptureCloseDevice(candidate);
                } catch (Throwable ignored) {}
            }
            if (preparationId == PREPARE_GENERATION.get()) {
                preparing = false;
                nextPrepareRetryAtMs = System.currentTimeMillis() + 5_000L;
            }
            LOGGER.warn("[MicCapture] asynchronous device preparation failed: {}", t.getMessage());
        } finally {
            // Always cleared, so a later prepareAsync can queue again even after an exception.
            PREPARE_QUEUED.set(false);
        }
    }

    private static String configuredDeviceName() {
        try {
            String configured = VoiceChatConfig.MIC_DEVICE_NAME.get();
            return configured == null ? "" : configured.trim();
        } catch (Throwable ignored) { return ""; }
    }

    private static int configuredMaxCaptureMillis() {
        try {
            return VoiceChatConfig.MAX_AUDIO_DURATION_MS.get();
        } catch (Throwable ignored) { return MAX_CAPTURE_SECONDS * 1_000; }
    }

    /**
     * Widened to long before multiplying, so large millisecond values do not overflow before the
     * division.
     */
    private static int durationBytes(int milliseconds) {
        return (int) ((long) SAMPLE_RATE * BYTES_PER_SAMPLE * milliseconds / 1_000L);
    }

    private static long durationSamples(int milliseconds) {
        return (long) SAMPLE_RATE * milliseconds / 1_000L;
    }

    /**
     * Worker-thread-only. Config values that cannot be read fall back to the defaults listed here.
     */
    private static void rebuildAutomaticDetectorLocked() {
        int absoluteDbfs = -45;
        int marginDb = 10;
        int startMillis = 120;
        int endMillis = 700;
        int preRollMillis = 300;
        int closeSpeechDbfs = -30;
        try {
            absoluteDbfs = VoiceChatConfig.VAD_ABSOLUTE_MIN_DBFS.get();
            marginDb = VoiceChatConfig.VAD_NOISE_MARGIN_DB.get();
            startMillis = VoiceChatConfig.VAD_START_MILLIS.get();
            endMillis = VoiceChatConfig.VAD_END_SILENCE_MILLIS.get();
            preRollMillis = VoiceChatConfig.VAD_PRE_ROLL_MILLIS.get();
            closeSpeechDbfs = VoiceChatConfig.VAD_CLOSE_SPEECH_MIN_DBFS.get();
        } catch (Throwable ignored) {}
        autoDetector = new VoiceActivityDetector(SAMPLE_RATE, absoluteDbfs, marginDb,
                startMillis, endMillis, closeSpeechDbfs);
        // Pre-roll starts before the confirmed onset, so it must retain at least the VAD
        // onset window even when the configured pre-roll is lower.
        autoPreRoll = new byte[durationBytes(Math.max(startMillis, preRollMillis))];
        resetAutomaticDetectionLocked();
    }

    private static void resetAutomaticDetectionLocked() {
        if (autoDetector != null) autoDetector.reset();
        clearAutomaticUtteranceLocked();
        autoCooldownSamplesRemaining = 0L;
        // A full reset also restarts the 1 s room calibration; pausing keeps the learned noise
        // floor.
        autoCalibrationSamplesRemaining = durationSamples(AUTO_CALIBRATION_MILLIS);
    }

    private static void pauseAutomaticDetectionLocked() {
        if (autoDetector != null) autoDetector.resetUtterance();
        clearAutomaticUtteranceLocked();
    }

    /**
     * Used after the duration cap: 500 ms of audio is discarded, then the room is measured again.
     */
    private static void beginAutomaticRecalibrationLocked() {
        if (autoDetector != null) autoDetector.resetUtterance();
        clearAutomaticUtteranceLocked();
        autoCooldownSamplesRemaining = durationSamples(AUTO_DURATION_CAP_COOLDOWN_MILLIS);
        autoCalibrationSamplesRemaining = durationSamples(AUTO_CALIBRATION_MILLIS);
    }

    private static void clearAutomaticUtteranceLocked() {
        autoFrameSize = 0;
        autoPreRollWrite = 0;
        autoPreRollSize = 0;
        autoPcmBuffer = null;
        autoCapturing = false;
    }

    /**
     * Splits arbitrary chunk sizes into fixed 20 ms frames of 640 bytes. A partial frame is
     * carried in autoFrame until the next call.
     */
    private static void processAutomaticAudio(byte[] bytes, int offset, int length) {
        int cursor = offset;
        int end = offset + length;
        while (cursor < end) {
            int copy = Math.min(AUTO_FRAME_BYTES - autoFrameSize, end - cursor);
            System.arraycopy(bytes, cursor, autoFrame, autoFrameSize, copy);
            autoFrameSize += copy;
            cursor += copy;
            if (autoFrameSize < AUTO_FRAME_BYTES) continue;
            processAutomaticFrame();
            autoFrameSize = 0;
        }
    }

    /**
     * Order matters: the cap cooldown discards audio first, then calibration measures the room,
     * and only then does speech detection run.
     */
    private static void processAutomaticFrame() {
        long samplesInFrame = autoFrame.length / BYTES_PER_SAMPLE;
        if (autoCooldownSamplesRemaining > 0L) {
            autoCooldownSamplesRemaining =
                    Math.max(0L, autoCooldownSamplesRemaining - samplesInFrame);
            return;
        }
        if (autoCalibrationSamplesRemaining > 0L) {
            autoDetector.observeBackground(autoFrame);
            autoCalibrationSamplesRemaining =
                    Math.max(0L, autoCalibrationSamplesRemaining - samplesInFrame);
            if (autoCalibrationSamplesRemaining == 0L) {
                LOGGER.debug("[MicCapture] automatic room calibration complete (noise={} dBFS, threshold={} dBFS)",
                        String.format(java.util.Locale.ROOT, "%.1f", autoDetector.noiseFloorDbfs()),
                        String.format(java.util.Locale.ROOT, "%.1f", autoDetector.startThresholdDbfs()));
            }
            return;
        }

        // The pre-roll ring is fed on every frame, even while capturing, so it always holds the
        // audio that came just before a possible onset.
        appendAutomaticPreRoll(autoFrame);
        boolean wasCapturing = autoCapturing;
        // A frame that does not fit under the cap completes the utterance and starts a fresh
        // calibration, instead of letting one long stretch of noise keep capturing forever.
        if (wasCapturing && !appendAutomaticCapture(autoFrame)) {
            completeAutomaticUtteranceLocked("duration-cap");
            beginAutomaticRecalibrationLocked();
            return;
        }

        VoiceActivityDetector.Event event = autoDetector.process(autoFrame);
        if (event == VoiceActivityDetector.Event.START && !wasCapturing) {
            autoPcmBuffer = new ByteArrayOutputStream(
                    SAMPLE_RATE * BYTES_PER_SAMPLE * 4);
            copyAutomaticPreRollTo(autoPcmBuffer);
            autoCapturing = true;
            AUTO_SPEECH_STARTED.set(true);
            LOGGER.debug("[MicCapture] automatic speech start (level={} dBFS, threshold={} dBFS)",
                    String.format(java.util.Locale.ROOT, "%.1f", autoDetector.lastLevelDbfs()),
                    String.format(java.util.Locale.ROOT, "%.1f", autoDetector.startThresholdDbfs()));
        } else if (event == VoiceActivityDetector.Event.END && wasCapturing) {
            completeAutomaticUtteranceLocked("silence");
            // The ring is emptied after an utterance, so the next onset's pre-roll does not repeat
            // the tail of the one just sent.
            autoPreRollWrite = 0;
            autoPreRollSize = 0;
        }
    }

    /**
     * Returns false once the cap is reached or would be reached by the next frame. Example: with a
     * 30 s cap (960000 bytes) and 640 bytes left, the frame is written but the call returns false.
     */
    private static boolean appendAutomaticCapture(byte[] frame) {
        if (autoPcmBuffer == null) return false;
        int remaining = durationBytes(configuredMaxCaptureMillis()) - autoPcmBuffer.size();
        int keep = Math.min(frame.length, Math.max(0, remaining));
        keep -= keep % BYTES_PER_SAMPLE;
        if (keep > 0) autoPcmBuffer.write(frame, 0, keep);
        return keep == frame.length && remaining > frame.length;
    }

    /**
     * Utterances under 250 ms (8000 bytes) are dropped. When the queue is full, the oldest entry
     * gives way, so the main thread always gets the newest speech.
     */
    private static void completeAutomaticUtteranceLocked(String reason) {
        byte[] pcm = autoPcmBuffer == null ? new byte[0] : autoPcmBuffer.toByteArray();
        autoPcmBuffer = null;
        autoCapturing = false;
        if (pcm.length >= minimumCaptureBytes()) {
            if (!COMPLETED_AUTO_UTTERANCES.offer(pcm)) {
                COMPLETED_AUTO_UTTERANCES.poll();
                COMPLETED_AUTO_UTTERANCES.offer(pcm);
                LOGGER.warn("[MicCapture] automatic STT queue full; dropped oldest utterance");
            }
            LOGGER.info("[MicCapture] automatic utterance ready — {} bytes ({} ms, {}, rms={} dBFS)",
                    pcm.length, pcmDurationMillis(pcm.length), reason, rmsDbfs(pcm));
        } else {
            LOGGER.debug("[MicCapture] discarded short automatic utterance ({} bytes)", pcm.length);
        }
    }

    /**
     * Ring buffer of recent audio. A frame longer than the ring only contributes its last
     * autoPreRoll.length bytes.
     */
    private static void appendAutomaticPreRoll(byte[] bytes) {
        if (autoPreRoll.length == 0) return;
        int source = Math.max(0, bytes.length - autoPreRoll.length);
        int remaining = bytes.length - source;
        while (remaining > 0) {
            int copy = Math.min(remaining, autoPreRoll.length - autoPreRollWrite);
            System.arraycopy(bytes, source, autoPreRoll, autoPreRollWrite, copy);
            // The write index wraps modulo the ring length, and the size saturates at the ring
            // length.
            autoPreRollWrite = (autoPreRollWrite + copy) % autoPreRoll.length;
            autoPreRollSize = Math.min(autoPreRoll.length, autoPreRollSize + copy);
            source += copy;
            remaining -= copy;
        }
    }

    /**
     * Emits the ring in chronological order, from the oldest byte at write minus size, possibly in
     * two pieces that wrap around the end of the ring.
     */
    private static void copyAutomaticPreRollTo(ByteArrayOutputStream out) {
        if (autoPreRollSize == 0) return;
        // The ring length is added before the modulo so the start index stays non-negative.
        int start = (autoPreRollWrite - autoPreRollSize + autoPreRoll.length)
                % autoPreRoll.length;
        int firstPart = Math.min(autoPreRollSize, autoPreRoll.length - start);
        out.write(autoPreRoll, start, firstPart);
        if (firstPart < autoPreRollSize) out.write(autoPreRoll, 0, autoPreRollSize - firstPart);
    }

    /**
     * Reads all available OpenAL samples, keeping them for the manual utterance, a queued
     * start's pre-roll or automatic detection as requested; anything else is discarded.
     */
    private static void drainAllAvailable(boolean retain, boolean detectAutomatic) {
        if (deviceHandle == 0L || captureScratch == null
                || captureShortScratch == null || transferScratch == null) return;
        // Keep each call bounded while still allowing recovery from a burst.
        for (int passes = 0; passes < 8; passes++) {
            SAMPLE_COUNT[0] = 0;
            ALC10.alcGetIntegerv(deviceHandle, ALC11.ALC_CAPTURE_SAMPLES, SAMPLE_COUNT);
            int available = SAMPLE_COUNT[0];
            if (available <= 0) return;
            int sampleCount = Math.min(available, CAPTURE_BUFFER_SAMPLES);
            int byteCount = sampleCount * BYTES_PER_SAMPLE;
            captureShortScratch.clear();
            captureShortScratch.limit(sampleCount);
            ALC11.alcCaptureSamples(deviceHandle, captureShortScratch, sampleCount);
            // Stream sample numbering counts every sample read, kept or discarded, so
            // utteranceStartStreamSample can mark an exact cut point in the live stream.
            long chunkStartSample = streamDeliveredSamples;
            streamDeliveredSamples += sampleCount;
            boolean queuedManualStart = QUEUED_STARTS.get() > 0;
            // The direct buffer is copied into the heap array only when some consumer will read
            // it; otherwise the samples are consumed from OpenAL and dropped.
            if ((retain && pcmBuffer != null) || queuedManualStart || detectAutomatic) {
                captureScratch.clear();
                captureScratch.limit(byteCount);
                captureScratch.get(transferScratch, 0, byteCount);
            }
            if (retain && pcmBuffer != null) {
                if (firstSampleAtMs == 0L) firstSampleAtMs = System.currentTimeMillis();
                // Samples delivered before the utterance's start sample are skipped. Example:
                // chunk starts at 1000, utterance starts at 1200, so 200 samples (400 bytes) are
                // skipped.
                long keepStartSample = Math.max(chunkStartSample, utteranceStartStreamSample);
                int skipSamples = (int) Math.min(sampleCount,
                        Math.max(0L, keepStartSample - chunkStartSample));
                int sourceOffset = skipSamples * BYTES_PER_SAMPLE;
                int availableBytes = byteCount - sourceOffset;
                // The retained length never exceeds the configured cap; beyond it, samples are
                // drained but not kept, which keeps the device buffer from overflowing.
                int remaining = durationBytes(configuredMaxCaptureMillis()) - pcmBuffer.size();
                int copy = Math.min(availableBytes, Math.max(0, remaining));
                copy -= copy % BYTES_PER_SAMPLE;
                if (copy > 0) {
                    pcmBuffer.write(transferScratch, sourceOffset, copy);
                    capturedPcmBytes = pcmBuffer.size();
                }
            }
            // While a manual start is queued and no armed utterance is retaining the audio, up to
            // 2 s (64000 bytes) is held so the press does not lose the speech that arrives before
            // the worker arms the utterance.
            if (queuedManualStart && !(retain && pcmBuffer != null)) {
                if (pendingManualPcm == null) {
                    pendingManualPcm = new ByteArrayOutputStream(byteCount);
                }
                int remainingBytes = durationBytes(2_000) - pendingManualPcm.size();
                int copy = Math.min(byteCount, Math.max(0, remainingBytes));
                copy -= copy % BYTES_PER_SAMPLE;
                if (copy > 0) pendingManualPcm.write(transferScratch, 0, copy);
            }
            // Automatic detection runs only when no manual start is queued, so a push-to-talk
            // press takes over the stream immediately.
            if (detectAutomatic && automaticListeningAllowed
                    && QUEUED_STARTS.get() == 0) {
                processAutomaticAudio(transferScratch, 0, byteCount);
            }
        }
    }

    /** Returns the RMS level of 16-bit PCM in dBFS, formatted to one decimal, or "-inf". */
    private static String rmsDbfs(byte[] pcm) {
        // Samples are decoded as little-endian signed 16-bit. A trailing odd byte is ignored.
        if (pcm == null || pcm.length < BYTES_PER_SAMPLE) return "-inf";
        double sumSquares = 0;
        int samples = pcm.length / BYTES_PER_SAMPLE;
        for (int index = 0; index + 1 < pcm.length; index += BYTES_PER_SAMPLE) {
            short sample = (short) ((pcm[index] & 0xFF) | (pcm[index + 1] << 8));
            double normalised = sample / 32768.0;
            sumSquares += normalised * normalised;
        }
        double rms = Math.sqrt(sumSquares / samples);
        if (rms <= 0.000001) return "-inf";
        return String.format(java.util.Locale.ROOT, "%.1f", 20.0 * Math.log10(rms));
    }

    private static void clearCurrentSegmentWorker() {
        pcmBuffer = null;
        capturedPcmBytes = 0;
        captureStartedAtMs = 0L;
        utteranceStartStreamSample = 0L;
        firstSampleAtMs = 0L;
        captureLimitWarned = false;
    }

    private static void clearManualCaptureWorker() {
        clearCurrentSegmentWorker();
        pendingManualPcm = null;
    }

    /** Stops and closes the OpenAL device and clears all capture state. Worker-thread-only. */
    private static void closePreparedDevice() {
        try {
            if (deviceHandle != 0L) {
                if (streamRunning) {
                    try { drainAllAvailable(false, false); ALC11.alcCaptureStop(deviceHandle); drainAllAvailable(false, false); }
                    catch (Throwable ignored) {}
                }
                ALC11.alcCaptureCloseDevice(deviceHandle);
            }
        } catch (Throwable ignored) {}
        deviceHandle = 0L;
        preparedDeviceSelection = "";
        captureScratch = null;
        captureShortScratch = null;
        transferScratch = null;
        clearManualCaptureWorker();
        streamRunning = false;
        streamDeliveredSamples = 0L;
        resetAutomaticDetectionLocked();
    }
}
