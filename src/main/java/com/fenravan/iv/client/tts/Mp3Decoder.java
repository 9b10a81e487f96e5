package com.fenravan.iv.client.tts;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes a MP3 byte stream into raw 16-bit little-endian PCM,
 * returned as the same {@link WavDecoder.Decoded} record the WAV path produces.
 *
 * <p>Backed by the pure-Java JLayer decoder ({@code javazoom:jlayer}).
 *
 * <p>Each MP3 frame reports its own sample rate; we latch the first
 * frame's format, reject streams whose format changes, and
 * concatenate every frame's PCM into one buffer.
 */
public final class Mp3Decoder {
    private static final Logger LOGGER = LoggerFactory.getLogger(Mp3Decoder.class);

    /** Upper bound on MP3 input size (8 MiB). */
    static final int MAX_INPUT_BYTES = 8 * 1024 * 1024;
    /** Upper bound on decoded PCM size (6 MiB). */
    static final int MAX_PCM_BYTES = 6 * 1024 * 1024;
    /** Conservative initial buffer so a tiny decoder bomb cannot force a large first allocation. */
    static final int MAX_INITIAL_PCM_BYTES = 64 * 1024;

    private Mp3Decoder() {}

    /**
     * Decodes {@code mp3Bytes}.
     *
     * @return the decoded PCM, or {@code null} if {@code mp3Bytes}
     *         is missing, too short or too large, isn't valid MP3 (no decodable frames),
     *         decodes to more PCM than allowed, or the stream changes format mid-flight
     */
    public static WavDecoder.Decoded decode(byte[] mp3Bytes) {
        // Inputs under 8 bytes or over 8 MiB are rejected before any decoder is built.
        if (mp3Bytes == null
                || mp3Bytes.length < 8
                || mp3Bytes.length > MAX_INPUT_BYTES) return null;

        Bitstream bs = null;
        try {
            bs = new Bitstream(new ByteArrayInputStream(mp3Bytes));
            Decoder decoder = new Decoder();

            // The initial buffer tracks input size but is clamped to 4 KiB..64 KiB, for example 1
            // MiB of input starts at 64 KiB.
            BoundedPcmOutput pcmOut = new BoundedPcmOutput(initialPcmCapacity(mp3Bytes.length));
            int sampleRate = -1;
            int channels = -1;
            int framesDecoded = 0;

            Header header;
            while ((header = bs.readFrame()) != null) {
                try {
                    SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(header, bs);
                    int frameSampleRate = sb.getSampleFrequency();
                    int frameChannels = sb.getChannelCount();
                    // The first decoded frame fixes the format; any later frame with a different
                    // rate or channel count aborts the whole decode rather than mixing formats.
                    if (sampleRate < 0) {
                        sampleRate = frameSampleRate;
                        channels = frameChannels;
                    } else if (sampleRate != frameSampleRate || channels != frameChannels) {
                        LOGGER.warn("[Mp3Decoder] changing MP3 stream format is unsupported");
                        return null;
                    }
                    short[] samples = sb.getBuffer();
                    int count = sb.getBufferLength();
                    // append fails once total PCM would pass 6 MiB, so a small input that expands
                    // hugely is stopped mid-stream.
                    if (!pcmOut.append(samples, count)) {
                        LOGGER.warn("[Mp3Decoder] rejected PCM beyond {} bytes", MAX_PCM_BYTES);
                        return null;
                    }
                    framesDecoded++;
                } finally {
                    // closeFrame runs even when the frame fails or returns early, keeping the
                    // bitstream consistent for the next readFrame.
                    bs.closeFrame();
                }
            }

            // A stream that yields no frames is treated as not MP3 and returns null, never an
            // empty buffer.
            if (framesDecoded == 0 || sampleRate <= 0) {
                LOGGER.debug("[Mp3Decoder] no frames decoded — not valid MP3?");
                return null;
            }

            byte[] pcm = pcmOut.toByteArray();
            LOGGER.debug("[Mp3Decoder] decoded {} frames → {} bytes PCM (sr={}, ch={})",
                    framesDecoded, pcm.length, sampleRate, channels);
            // Output is always 16-bit; the trailing 1 is passed as the record's last field.
            return new WavDecoder.Decoded(pcm, sampleRate, channels, 16, 1);
        } catch (Throwable t) {
            // Decoder failures on malformed input never propagate to the caller.
            LOGGER.warn("[Mp3Decoder] decode failed: {}", t.getMessage());
            return null;
        } finally {
            if (bs != null) {
                try { bs.close(); } catch (Exception ignored) {}
            }
        }
    }

    static int initialPcmCapacity(int inputBytes) {
        // Example: 1000 input bytes gives 4096, and 200000 gives 65536.
        return Math.max(4096, Math.min(MAX_INITIAL_PCM_BYTES, Math.max(0, inputBytes)));
    }

    static int boundedGrowthCapacity(int currentCapacity, int requiredCapacity) {
        // -1 signals a requirement that is negative or over the 6 MiB cap.
        if (requiredCapacity < 0 || requiredCapacity > MAX_PCM_BYTES) return -1;
        int current = Math.max(0, Math.min(MAX_PCM_BYTES, currentCapacity));
        if (requiredCapacity <= current) return current;
        // Growth is at least 4 KiB or half the current size, for example 64 KiB grows to 96 KiB
        // unless more is required, and it is never above MAX_PCM_BYTES.
        long growth = Math.max(4096L, current / 2L);
        long grown = Math.max((long) requiredCapacity, (long) current + growth);
        return (int) Math.min((long) MAX_PCM_BYTES, grown);
    }

    /** Little-endian PCM sink starting small and growing only to the declared cap. */
    private static final class BoundedPcmOutput {
        private byte[] data;
        private int size;

        private BoundedPcmOutput(int initialCapacity) {
            data = new byte[Math.min(MAX_PCM_BYTES, Math.max(0, initialCapacity))];
        }

        private boolean append(short[] samples, int count) {
            if (samples == null || count < 0 || count > samples.length) return false;
            // Computed in long so a huge count cannot overflow int before the cap check.
            long requiredLong = (long) size + ((long) count * 2L);
            if (requiredLong > MAX_PCM_BYTES) return false;
            int required = (int) requiredLong;
            if (required > data.length) {
                int grown = boundedGrowthCapacity(data.length, required);
                if (grown < required) return false;
                data = Arrays.copyOf(data, grown);
            }
            for (int i = 0; i < count; i++) {
                short sample = samples[i];
                // Each sample is written low byte first, giving little-endian 16-bit PCM.
                data[size++] = (byte) (sample & 0xFF);
                data[size++] = (byte) ((sample >>> 8) & 0xFF);
            }
            return true;
        }

        private int size() { return size; }

        private byte[] toByteArray() {
            // Trims spare capacity so the result length equals bytes actually written.
            return Arrays.copyOf(data, size);
        }
    }
}
