/*
 * Turns received audio bytes into 16-bit mono PCM for playback, or returns null at the first check
 * that fails. decode checks the raw size and identifies the container from its leading bytes. It
 * passes WAV to WavDecoder.decode and MP3 to Mp3Decoder.decode; both return a WavDecoder.Decoded.
 * It then checks the sample rate and the predicted mono size before WavDecoder.toMono16 converts
 * the samples. The PCM is copied into a direct buffer inside a Prepared record, and each rejection
 * is logged.
 */
package com.fenravan.iv.client.tts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Bounds-check and convert received audio off-thread. */
final class TtsAudioPreparation {
    private static final Logger LOGGER = LoggerFactory.getLogger(TtsAudioPreparation.class);

    /** Upper bound for the decoded mono 16-bit PCM bytes. */
    static final int MAX_PCM_BYTES = 8 * 1024 * 1024;

    /**
     * Bound on the encoded input size. The limit rejects a malformed/malicious stream before
     * decoders scan its metadata or allocate for it.
     */
    static final int MAX_AUDIO_INPUT_BYTES = 8 * 1024 * 1024;

    /**
     * Decoded sample rates outside this inclusive range are rejected in decode.
     */
    private static final int MIN_SAMPLE_RATE = 8_000;
    private static final int MAX_SAMPLE_RATE = 192_000;

    /**
     * pcmBytes equals the buffer's limit after the flip in decode, and source is either "WAV" or
     * "MP3".
     */
    record Prepared(ByteBuffer pcmData, int pcmBytes, int sampleRate, String source) {}

    private TtsAudioPreparation() {}

    /**
     * The 8-byte minimum lets decode log the first four bytes of an unknown container without
     * reading past the array. A null array fails here, so decode needs no separate null check.
     */
    static boolean hasAcceptableInputSize(byte[] audioData) {
        return audioData != null
                && audioData.length >= 8
                && audioData.length <= MAX_AUDIO_INPUT_BYTES;
    }

    /** Decode WAV/MP3, validate the decoded format and copy PCM into a direct native-order buffer. */
    static Prepared decode(byte[] audioData) {
        if (!hasAcceptableInputSize(audioData)) {
            LOGGER.warn("[ClientTTS] Rejected audio input size: {} bytes (limit={})",
                    audioData == null ? 0 : audioData.length, MAX_AUDIO_INPUT_BYTES);
            return null;
        }

        WavDecoder.Decoded decoded;
        String sourceFormat;
        // WAV is tried first. A RIFF/WAVE file whose first bytes also looked like an MP3 tag would
        // still go to the WAV decoder.
        if (isRiffWave(audioData)) {
            decoded = WavDecoder.decode(audioData);
            sourceFormat = "WAV";
        } else if (isMp3(audioData)) {
            decoded = Mp3Decoder.decode(audioData);
            sourceFormat = "MP3";
        } else {
            LOGGER.warn("[ClientTTS] Rejected unknown audio container (first bytes: {} {} {} {})",
                    audioData[0] & 0xFF, audioData[1] & 0xFF, audioData[2] & 0xFF, audioData[3] & 0xFF);
            return null;
        }
        // Both decoders signal a malformed container by returning null rather than a Decoded
        // value.
        if (decoded == null) {
            LOGGER.warn("[ClientTTS] Rejected malformed {} audio container", sourceFormat);
            return null;
        }

        int sampleRate = decoded.sampleRate();
        // The output size is predicted before conversion so that oversized or unsupported audio is
        // rejected before toMono16 allocates its output array.
        long monoPcmBytes = predictedMono16Bytes(decoded);
        if (sampleRate < MIN_SAMPLE_RATE
                || sampleRate > MAX_SAMPLE_RATE
                || monoPcmBytes <= 0
                || monoPcmBytes > MAX_PCM_BYTES) {
            LOGGER.warn("[ClientTTS] Rejected decoded {} format: {} Hz, {} ch, {} bits, predicted PCM={} bytes",
                    sourceFormat, sampleRate, decoded.channels(), decoded.bitsPerSample(), monoPcmBytes);
            return null;
        }

        byte[] pcmData = WavDecoder.toMono16(decoded);
        // toMono16 computes frames × 2 by the same frame arithmetic, so a mismatch means the
        // metadata and sample layout disagree.
        if (pcmData.length != monoPcmBytes) {
            LOGGER.warn("[ClientTTS] Rejected inconsistent {} PCM: predicted={} actual={}",
                    sourceFormat, monoPcmBytes, pcmData.length);
            return null;
        }
        LOGGER.info("[ClientTTS] {} decoded off-thread: {} Hz, {} ch, {} bits \u2192 {} PCM bytes",
                sourceFormat, sampleRate, decoded.channels(), decoded.bitsPerSample(), pcmData.length);
        if (pcmData.length == 0 || pcmData.length > MAX_PCM_BYTES) {
            LOGGER.warn("[ClientTTS] No bounded PCM data to play ({} bytes)", pcmData.length);
            return null;
        }

        try {
            // Native byte order and flip() leave the buffer at position 0 with a limit of
            // pcmData.length, ready to be read.
            ByteBuffer direct = ByteBuffer.allocateDirect(pcmData.length).order(ByteOrder.nativeOrder());
            direct.put(pcmData);
            direct.flip();
            return new Prepared(direct, pcmData.length, sampleRate, sourceFormat);
        } catch (RuntimeException | OutOfMemoryError e) {
            LOGGER.warn("[ClientTTS] Could not prepare {} PCM bytes: {}", pcmData.length, e.getMessage());
            return null;
        }
    }

    /**
     * Returns frames × 2, or -1 for a channel count or sample format that toMono16 cannot convert.
     * A result of -1 fails the positive-size check in decode.
     */
    private static long predictedMono16Bytes(WavDecoder.Decoded decoded) {
        int channels = decoded.channels();
        int bits = decoded.bitsPerSample();
        int format = decoded.audioFormat();
        // Keep this contract aligned with the sample conversion switches in WavDecoder.
        boolean supportedSample = format == 1
                ? bits == 8 || bits == 16 || bits == 24 || bits == 32
                : format == 3 && bits == 32;
        if (channels < 1 || channels > 8 || !supportedSample) {
            return -1L;
        }
        // For example, stereo 16-bit gives 4-byte frames: 176,400 PCM bytes → 44,100 frames →
        // 88,200 mono bytes.
        long frameBytes = (long) channels * (bits / 8);
        long frames = (long) decoded.pcm().length / frameBytes;
        return frames * 2L;
    }

    private static boolean isRiffWave(byte[] data) {
        return data.length >= 12
                && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'A' && data[10] == 'V' && data[11] == 'E';
    }

    /**
     * The input counts as MP3 if it starts with an ID3 tag or with an MPEG frame sync, meaning the
     * first 11 bits are all set.
     */
    private static boolean isMp3(byte[] data) {
        return data.length >= 3
                && ((data[0] == 'I' && data[1] == 'D' && data[2] == '3')
                || ((data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0));
    }
}
