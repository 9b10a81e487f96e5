package com.fenravan.iv.client.voice;

/**
 * Small, streaming PCM detector for audio capture.
 *
 * <p>The detector intentionally operates on signed 16-bit little-endian microphone blocks and
 * keeps only tiny per-utterance counters. A frame is considered speech when its level exceeds the
 * slow noise-floor estimate by a configured margin.
 */
public final class VoiceActivityDetector {
    /** Default capture rate for microphone input. */
    public static final int DEFAULT_SAMPLE_RATE_HZ = 16_000;

    /** Default noise-calibrated minimum floor in dBFS. */
    public static final double DEFAULT_ABSOLUTE_MINIMUM_DBFS = -45.0;

    /** Ordinary close-microphone minimum used independently from the noise-aware floor. */
    public static final double DEFAULT_CLOSE_SPEECH_MINIMUM_DBFS = -30.0;

    /** Default margin above the adaptive noise floor in dB. */
    public static final double DEFAULT_NOISE_MARGIN_DB = 10.0;

    /** Shortest level-active run that is accepted as speech. */
    public static final int DEFAULT_MINIMUM_SPEECH_MILLIS = 120;

    /** Amount of continuous trailing silence that ends an active utterance. */
    public static final int DEFAULT_END_SILENCE_MILLIS = 400;

    /** Inclusive lower bound for analytical dBFS values. */
    public static final double MIN_DBFS = -120.0;

    /**
     * Lowering the bar by this much once active keeps a level that wavers near the start threshold
     * from ending the utterance on a single dip.
     */
    private static final double RELEASE_HYSTERESIS_DB = 3.0;
    private static final double NOISE_RISE_TIME_MILLIS = 750.0;
    private static final double CALIBRATION_RISE_TIME_MILLIS = 250.0;
    /**
     * Falling is slower than rising, so one quiet block cannot pull the floor far down and let
     * ordinary noise cross the start threshold.
     */
    private static final double NOISE_FALL_TIME_MILLIS = 5_000.0;
    /**
     * Squared full scale turns mean square into dBFS directly; a full-scale square wave gives 0
     * dBFS.
     */
    private static final double PCM16_FULL_SCALE_SQUARED = 32_768.0D * 32_768.0D;

    public enum Event {
        /** No state transition for this block. */
        NONE,

        /** Minimum leading speech has been observed. */
        START,

        /** Speech continues, or trailing silence has not yet ended the utterance. */
        ACTIVE,

        /** Trailing silence has ended the active utterance. */
        END
    }

    private final int sampleRateHz;
    private final double absoluteMinimumDbfs;
    private final double closeSpeechMinimumDbfs;
    private final double noiseMarginDb;
    private final long minimumSpeechSamples;
    private final long endSilenceSamples;
    /**
     * Equals absoluteMinimumDbfs minus noiseMarginDb, so after reset the noise-aware term starts
     * exactly at the absolute minimum (default -45 - 10 = -55, plus 10 = -45).
     */
    private final double resetNoiseFloorDbfs;

    private boolean active;
    private long candidateSpeechSamples;
    private long trailingSilenceSamples;
    private double noiseFloorDbfs;
    private double lastLevelDbfs;

    public VoiceActivityDetector() {
        this(
                DEFAULT_SAMPLE_RATE_HZ,
                DEFAULT_ABSOLUTE_MINIMUM_DBFS,
                DEFAULT_NOISE_MARGIN_DB,
                DEFAULT_MINIMUM_SPEECH_MILLIS,
                DEFAULT_END_SILENCE_MILLIS,
                DEFAULT_CLOSE_SPEECH_MINIMUM_DBFS);
    }

    public VoiceActivityDetector(
            int sampleRateHz,
            double absoluteMinimumDbfs,
            double noiseMarginDb,
            int minimumSpeechMillis,
            int endSilenceMillis) {
        // Passing absoluteMinimumDbfs as the close-speech minimum makes both floors equal, so only
        // one fixed minimum applies.
        this(
                sampleRateHz,
                absoluteMinimumDbfs,
                noiseMarginDb,
                minimumSpeechMillis,
                endSilenceMillis,
                absoluteMinimumDbfs);
    }

    public VoiceActivityDetector(
            int sampleRateHz,
            double absoluteMinimumDbfs,
            double noiseMarginDb,
            int minimumSpeechMillis,
            int endSilenceMillis,
            double closeSpeechMinimumDbfs) {
        if (sampleRateHz <= 0) {
            throw new IllegalArgumentException("sampleRateHz must be positive");
        }
        // The lower bound is exclusive, so a configured minimum always sits above the silence
        // level that rmsDbfs reports.
        if (!Double.isFinite(absoluteMinimumDbfs)
                || absoluteMinimumDbfs <= MIN_DBFS
                || absoluteMinimumDbfs > 0.0D) {
            throw new IllegalArgumentException(
                    "absoluteMinimumDbfs must be finite, greater than -120, and at most 0");
        }
        if (!Double.isFinite(noiseMarginDb) || noiseMarginDb <= 0.0D || noiseMarginDb > 60.0D) {
            throw new IllegalArgumentException("noiseMarginDb must be in (0, 60]");
        }
        if (!Double.isFinite(closeSpeechMinimumDbfs)
                || closeSpeechMinimumDbfs <= MIN_DBFS
                || closeSpeechMinimumDbfs > 0.0D) {
            throw new IllegalArgumentException(
                    "closeSpeechMinimumDbfs must be finite, greater than -120, and at most 0");
        }
        if (minimumSpeechMillis <= 0) {
            throw new IllegalArgumentException("minimumSpeechMillis must be positive");
        }
        if (endSilenceMillis <= 0) {
            throw new IllegalArgumentException("endSilenceMillis must be positive");
        }

        this.sampleRateHz = sampleRateHz;
        this.absoluteMinimumDbfs = absoluteMinimumDbfs;
        this.closeSpeechMinimumDbfs = closeSpeechMinimumDbfs;
        this.noiseMarginDb = noiseMarginDb;
        // Rounded up: 16 kHz and 120 ms give 1920 samples; 44.1 kHz and 1 ms give 45, not 44.
        this.minimumSpeechSamples = durationSamples(sampleRateHz, minimumSpeechMillis);
        this.endSilenceSamples = durationSamples(sampleRateHz, endSilenceMillis);
        this.resetNoiseFloorDbfs = clampDbfs(absoluteMinimumDbfs - noiseMarginDb);
        reset();
    }

    /** Processes a little-endian signed 16-bit PCM block. */
    public Event process(byte[] pcm16Le) {
        if (pcm16Le == null) {
            throw new NullPointerException("pcm16Le");
        }
        return process(pcm16Le, 0, pcm16Le.length);
    }

    /** Processes a little-endian signed 16-bit PCM region starting at {@code offset}. */
    public Event process(byte[] pcm16Le, int offset, int length) {
        validateFrame(pcm16Le, offset, length);

        // An empty block leaves counters and the noise floor untouched; it reports silence in
        // lastLevelDbfs but never starts or ends an utterance.
        if (length == 0) {
            lastLevelDbfs = MIN_DBFS;
            return active ? Event.ACTIVE : Event.NONE;
        }

        // length is validated as even, so this is the exact sample count.
        int sampleCount = length >>> 1;
        lastLevelDbfs = rmsDbfs(pcm16Le, offset, length, sampleCount);
        double startThreshold = startThresholdDbfs();

        if (!active) {
            if (lastLevelDbfs >= startThreshold) {
                // Only consecutive loud blocks accumulate; any quiet block below resets the count,
                // so the run must be unbroken.
                candidateSpeechSamples = addCapped(candidateSpeechSamples, sampleCount);
                if (candidateSpeechSamples >= minimumSpeechSamples) {
                    active = true;
                    candidateSpeechSamples = 0L;
                    trailingSilenceSamples = 0L;
                    return Event.START;
                }
                // The noise floor is not adapted on loud idle blocks, so leading speech cannot
                // raise its own threshold.
                return Event.NONE;
            }

            candidateSpeechSamples = 0L;
            // Only quiet idle blocks feed the floor; during an active utterance the floor stays
            // frozen.
            adaptNoiseFloor(lastLevelDbfs, sampleCount);
            return Event.NONE;
        }

        double releaseThreshold = startThreshold - RELEASE_HYSTERESIS_DB;
        if (lastLevelDbfs >= releaseThreshold) {
            trailingSilenceSamples = 0L;
            return Event.ACTIVE;
        }

        // Counts only contiguous quiet samples; any block at or above the release threshold zeroes
        // it.
        trailingSilenceSamples = addCapped(trailingSilenceSamples, sampleCount);
        if (trailingSilenceSamples < endSilenceSamples) {
            return Event.ACTIVE;
        }

        active = false;
        trailingSilenceSamples = 0L;
        candidateSpeechSamples = 0L;
        // The block that ends the utterance is known to be quiet, so it is used as background
        // evidence.
        adaptNoiseFloor(lastLevelDbfs, sampleCount);
        return Event.END;
    }

    /**
     * Uses a whole pre-listening calibration block as background evidence.
     *
     * <p>Unlike ordinary idle updates, the noise floor adapts with a quarter-second time constant
     * regardless of direction. Incomplete speech evidence is discarded.
     */
    public void observeBackground(byte[] pcm16Le, int offset, int length) {
        validateFrame(pcm16Le, offset, length);
        // Calibration overrides any utterance in progress, so it must not be called while
        // capturing speech that should be kept.
        active = false;
        candidateSpeechSamples = 0L;
        trailingSilenceSamples = 0L;
        if (length == 0) {
            lastLevelDbfs = MIN_DBFS;
            return;
        }
        int sampleCount = length >>> 1;
        lastLevelDbfs = rmsDbfs(pcm16Le, offset, length, sampleCount);
        // Uses one time constant both ways, unlike adaptNoiseFloor without a time argument, so
        // calibration can pull the floor up or down quickly.
        adaptNoiseFloor(lastLevelDbfs, sampleCount, CALIBRATION_RISE_TIME_MILLIS);
    }

    public void observeBackground(byte[] pcm16Le) {
        if (pcm16Le == null) {
            throw new NullPointerException("pcm16Le");
        }
        observeBackground(pcm16Le, 0, pcm16Le.length);
    }

    /** Clears utterance state and resets the adaptive floor to the configured safety baseline. */
    public void reset() {
        noiseFloorDbfs = resetNoiseFloorDbfs;
        resetUtterance();
    }

    /** Clears utterance state while retaining the measured adaptive noise floor. */
    public void resetUtterance() {
        active = false;
        candidateSpeechSamples = 0L;
        trailingSilenceSamples = 0L;
        lastLevelDbfs = MIN_DBFS;
    }

    /** Returns whether a leading speech run has been accepted and not yet ended. */
    public boolean isActive() {
        return active;
    }

    /** Level of the most recently processed block, in dBFS. */
    public double lastLevelDbfs() {
        return lastLevelDbfs;
    }

    /** Current adaptive background-noise estimate, in dBFS. */
    public double noiseFloorDbfs() {
        return noiseFloorDbfs;
    }

    /** Current speech-start threshold, in dBFS. */
    public double startThresholdDbfs() {
        // The greater of the two fixed minimums and floor plus margin, capped at 0 dBFS; with
        // defaults this is at least -30 dBFS.
        return Math.min(0.0D,
                Math.max(Math.max(absoluteMinimumDbfs, closeSpeechMinimumDbfs), noiseFloorDbfs + noiseMarginDb));
    }

    public double closeSpeechMinimumDbfs() {
        return closeSpeechMinimumDbfs;
    }

    private static double rmsDbfs(byte[] pcm, int offset, int length, int sampleCount) {
        double sumSquares = 0.0D;
        int end = offset + length;
        for (int i = offset; i < end; i += 2) {
            int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            sumSquares += (double) sample * (double) sample;
        }
        // Digital silence skips log10, which would give negative infinity.
        if (sumSquares == 0.0D) {
            return MIN_DBFS;
        }
        // sampleCount is positive here because length is nonzero and even.
        double meanSquare = sumSquares / (double) sampleCount;
        return clampDbfs(10.0D * Math.log10(meanSquare / PCM16_FULL_SCALE_SQUARED));
    }

    private static void validateFrame(byte[] pcm16Le, int offset, int length) {
        if (pcm16Le == null) {
            throw new NullPointerException("pcm16Le");
        }
        // Written as offset > length - length to avoid int overflow from offset + length.
        if (offset < 0 || length < 0 || offset > pcm16Le.length - length) {
            throw new IndexOutOfBoundsException(
                    "offset/length outside PCM buffer: " + offset + "/" + length);
        }
        if ((length & 1) != 0) {
            throw new IllegalArgumentException("PCM16-LE frame length must be even");
        }
    }

    private void adaptNoiseFloor(double frameLevelDbfs, int sampleCount) {
        double timeMillis = frameLevelDbfs > noiseFloorDbfs
                ? NOISE_RISE_TIME_MILLIS
                : NOISE_FALL_TIME_MILLIS;
        adaptNoiseFloor(frameLevelDbfs, sampleCount, timeMillis);
    }

    private void adaptNoiseFloor(double frameLevelDbfs, int sampleCount, double timeMillis) {
        // Exponential smoothing scaled by block duration: a 20 ms block (320 samples at 16 kHz)
        // with a 750 ms constant gives alpha of about 0.026.
        double alpha = 1.0D - Math.exp(-((sampleCount * 1000.0D) / (sampleRateHz * timeMillis)));
        // Clamping keeps the floor within [-120, 0] dBFS whatever level arrives.
        noiseFloorDbfs = clampDbfs(noiseFloorDbfs + alpha * (frameLevelDbfs - noiseFloorDbfs));
    }

    private static long durationSamples(int sampleRateHz, int durationMillis) {
        // Multiplied in long so large rates and durations cannot overflow int.
        return ((long) sampleRateHz * (long) durationMillis + 999L) / 1_000L;
    }

    private static long addCapped(long current, int increment) {
        // Saturates rather than wrapping, so a very long run stays at or above its threshold.
        return current > Long.MAX_VALUE - increment ? Long.MAX_VALUE : current + increment;
    }

    private static double clampDbfs(double levelDbfs) {
        return Math.max(MIN_DBFS, Math.min(0.0D, levelDbfs));
    }
}
