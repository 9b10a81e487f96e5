/*
 * Parses a RIFF/WAVE byte array into its raw interleaved sample bytes and format fields, and
 * converts such samples to 16-bit little-endian mono. decode checks the RIFF header and declared
 * size. It then walks chunk headers up to the declared end, records the fmt fields, and stops at
 * the first data chunk. Before copying the data bytes, it validates the format against the
 * supported set and the block-align rule. toMono16 reads each frame, converts every channel sample
 * to 16 bits with a per-format helper, and averages the channels. It works on any Decoded value,
 * including ones built by another decoder.
 */
package com.fenravan.iv.client.tts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pure-Java WAV (RIFF) decoder.
 *
 * <p>Supports standard PCM (fmt=1, 8/16/24/32-bit) and IEEE float (fmt=3, 32-bit) with
 * 1 to 8 channels, skipping any other chunks before the data chunk. Output here is
 * the raw interleaved PCM with its metadata; {@link #toMono16(Decoded)} can map to
 * 16-bit mono.
 */
public final class WavDecoder {

    /** Decoded WAV content as described in the header. */
    public record Decoded(byte[] pcm, int sampleRate, int channels, int bitsPerSample, int audioFormat) {

        /** Is this a standard PCM data type (fmt=1)? */
        public boolean isPcm() { return audioFormat == 1; }

        /** Exactly one channel (mono)? */
        public boolean isMono() { return channels == 1; }

        /** Exactly two channels (stereo/L+R)? */
        public boolean isStereo() { return channels == 2; }
    }

    private WavDecoder() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(WavDecoder.class);

    /**
     * An all-ones 32-bit size is treated as a streaming placeholder, both for the RIFF size and
     * for the data chunk size.
     */
    private static final long UINT32_MAX = 0xFFFFFFFFL;
    /**
     * Caps how many chunk headers the loop reads, so a file with many tiny chunks cannot make
     * parsing arbitrarily long.
     */
    private static final int MAX_CHUNKS = 4096;

    /**
     * Decode a WAV container and return the raw PCM payload plus its metadata;
     * {@code null} if the RIFF structure was implausible or the format is unsupported/corrupt.
     */
    public static Decoded decode(byte[] wav) {
        if (wav == null || wav.length < 12) {
            LOGGER.debug("[WavDecoder] too small: {} bytes", wav == null ? 0 : wav.length);
            return null;
        }
        if (wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F' || wav[3] != 'F') {
            LOGGER.debug("[WavDecoder] missing RIFF magic (got {} {} {} {})",
                    (int) wav[0], (int) wav[1], (int) wav[2], (int) wav[3]);
            return null;
        }
        if (wav[8] != 'W' || wav[9] != 'A' || wav[10] != 'V' || wav[11] != 'E') {
            LOGGER.debug("[WavDecoder] missing WAVE magic");
            return null;
        }

        long riffDataSize = readLeUnsignedInt(wav, 4);
        // The RIFF size must cover at least the four "WAVE" bytes that follow it.
        if (riffDataSize != UINT32_MAX && riffDataSize < 4L) {
            LOGGER.debug("[WavDecoder] invalid RIFF size: {}", riffDataSize);
            return null;
        }
        // The RIFF size excludes the 8-byte "RIFF"+size header. A 44-byte file declaring 36 gives
        // an end of 44. Bytes past the declared end are ignored.
        long declaredEnd = riffDataSize == UINT32_MAX ? wav.length : 8L + riffDataSize;
        if (declaredEnd > wav.length) {
            LOGGER.debug("[WavDecoder] truncated RIFF container: declaredEnd={} actual={}",
                    declaredEnd, wav.length);
            return null;
        }
        // The cast is lossless because declaredEnd was just shown to be no larger than wav.length.
        int end = (int) declaredEnd;

        int audioFormat = -1;
        int channels = -1;
        int sampleRate = -1;
        int bits = -1;
        int blockAlign = -1;
        int dataOff = -1;
        int dataSz = -1;

        long p = 12;
        int chunkCount = 0;
        // Each iteration needs a full 8-byte chunk header (ID plus size) before the end.
        while (p + 8 <= end) {
            if (++chunkCount > MAX_CHUNKS) {
                LOGGER.debug("[WavDecoder] rejected pathological chunk count above {}", MAX_CHUNKS);
                return null;
            }
            int cp = (int) p;
            long sz = readLeUnsignedInt(wav, cp + 4);
            long cd = p + 8;
            long available = end - cd;
            if (matchesFourCc(wav, cp, 'f', 'm', 't', ' ')) {
                // The fmt fields read below span bytes 0–15 of the chunk body, so 16 is the
                // smallest usable size. Checking against the available bytes keeps those reads
                // inside the container.
                if (sz < 16 || sz > available) {
                    LOGGER.debug("[WavDecoder] fmt chunk too small (size={})", sz);
                    return null;
                }
                int base = (int) cd;
                // readLeShort is unsigned, so these fields are in the range 0–65535 and can never
                // be negative.
                audioFormat = readLeShort(wav, base);
                channels = readLeShort(wav, base + 2);
                long unsignedRate = readLeUnsignedInt(wav, base + 4);
                // Rates above Integer.MAX_VALUE cannot be held in the int field, so they are
                // rejected rather than wrapped.
                if (unsignedRate > Integer.MAX_VALUE) {
                    LOGGER.debug("[WavDecoder] sample rate is out of range: {}", unsignedRate);
                    return null;
                }
                sampleRate = (int) unsignedRate;
                // block align is part of the PCM frame contract: channels * bytes-per-sample.
                blockAlign = readLeShort(wav, base + 12);
                bits = readLeShort(wav, base + 14);
            } else if (matchesFourCc(wav, cp, 'd', 'a', 't', 'a')) {
                // A data size of exactly UINT32_MAX is a streaming placeholder meaning "to the end";
                // other oversized sizes still fail as truncated metadata.
                long effectiveSize = sz == UINT32_MAX ? available : sz;
                if (effectiveSize > available || effectiveSize > Integer.MAX_VALUE) {
                    LOGGER.debug("[WavDecoder] truncated/oversized data chunk: size={} available={}",
                            sz, available);
                    return null;
                }
                dataOff = (int) cd;
                dataSz = (int) effectiveSize;
                // Parsing stops at the first data chunk. A fmt chunk placed after it is never seen
                // and leads to the "no fmt chunk" rejection.
                break;
            }
            if (sz > available) {
                LOGGER.debug("[WavDecoder] chunk at {} exceeds RIFF boundary: size={} available={}",
                        cp, sz, available);
                return null;
            }
            // RIFF chunks are word-aligned, so an odd-sized chunk is followed by one pad byte. A
            // chunk of 17 bytes at body offset 20 makes the next header start at 38. An odd-sized
            // chunk that ends exactly at the container end, without its pad byte, is rejected by
            // the next check.
            long padding = sz & 1L;
            long next = cd + sz + padding;
            if (next <= p || next > end) {
                LOGGER.debug("[WavDecoder] invalid/non-progressing chunk at {}: next={} end={}",
                        p, next, end);
                return null;
            }
            p = next;
        }
        if (dataOff < 0) {
            LOGGER.debug("[WavDecoder] no data chunk found");
            return null;
        }
        if (audioFormat < 0) {
            LOGGER.debug("[WavDecoder] no fmt chunk found");
            return null;
        }
        if (audioFormat != 1 && audioFormat != 3) {
            LOGGER.debug("[WavDecoder] unsupported WAV audio format: {}", audioFormat);
            return null;
        }
        // Integer PCM accepts 8, 16, 24 or 32 bits; IEEE float accepts only 32 bits.
        boolean supportedBits = audioFormat == 1
                ? bits == 8 || bits == 16 || bits == 24 || bits == 32
                : bits == 32;
        // Block align must equal channels × bytes per sample. Stereo 24-bit needs 6, so a header
        // declaring 4 is rejected.
        long expectedBlockAlign = channels > 0
                ? (long) channels * (long) (bits / 8)
                : -1L;
        if (channels < 1 || channels > 8 || sampleRate <= 0 || !supportedBits
                || expectedBlockAlign <= 0 || expectedBlockAlign > Integer.MAX_VALUE
                || blockAlign != (int) expectedBlockAlign) {
            LOGGER.debug("[WavDecoder] unsupported/corrupt fmt: format={} ch={} sr={} bits={} align={}",
                    audioFormat, channels, sampleRate, bits, blockAlign);
            return null;
        }
        // The data must hold whole frames. 4,410 bytes with an align of 4 leaves 2 bytes over and
        // is rejected.
        if (dataSz <= 0 || dataSz % blockAlign != 0) {
            LOGGER.debug("[WavDecoder] empty or partial PCM frame: bytes={} align={}",
                    dataSz, blockAlign);
            return null;
        }

        // The data bytes are copied out, so the returned Decoded does not share the input array.
        byte[] pcm = new byte[dataSz];
        System.arraycopy(wav, dataOff, pcm, 0, dataSz);
        LOGGER.debug("[WavDecoder] decoded: fmt={} ch={} sr={} bits={} pcmBytes={}",
                audioFormat, channels, sampleRate, bits, pcm.length);
        return new Decoded(pcm, sampleRate, channels, bits, audioFormat);
    }

    /**
     * Helper: map to 16-bit mono PCM, regardless of the
     * input channel count / bit depth. Downmix = average of all channels.
     */
    public static byte[] toMono16(Decoded d) {
        // Empty or missing PCM yields an empty array rather than null.
        if (d == null || d.pcm == null || d.pcm.length == 0) return new byte[0];
        byte[] src = d.pcm;
        int ch = Math.max(1, d.channels);
        // Clamping to 1 keeps the frame size positive even when the bit depth is below 8 or the
        // channel count is 0.
        int bytesPerSample = Math.max(1, d.bitsPerSample / 8);
        int frameSize = bytesPerSample * ch;
        if (frameSize <= 0 || src.length < frameSize) return new byte[0];
        // Trailing bytes that do not fill a whole frame are dropped.
        int numFrames = src.length / frameSize;
        byte[] out = new byte[numFrames * 2];

        boolean isFloat = (d.audioFormat == 3);

        for (int f = 0; f < numFrames; f++) {
            int baseSrc = f * frameSize;
            long sum = 0;
            for (int c = 0; c < ch; c++) {
                int sampleOffset = baseSrc + c * bytesPerSample;
                int s16;
                if (isFloat) {
                    s16 = floatSampleTo16(src, sampleOffset, d.bitsPerSample);
                } else {
                    s16 = pcmSampleTo16(src, sampleOffset, d.bitsPerSample);
                }
                sum += s16;
            }
            // Integer division truncates toward zero. A stereo frame of 1000 and -3000 sums to
            // -2000 and averages to -1000.
            int avg = (int) (sum / ch);
            if (avg > Short.MAX_VALUE) avg = Short.MAX_VALUE;
            if (avg < Short.MIN_VALUE) avg = Short.MIN_VALUE;
            int outOff = f * 2;
            // The output is little-endian. -1000 (0xFC18) is written as 0x18, 0xFC.
            out[outOff]     = (byte) (avg & 0xFF);
            out[outOff + 1] = (byte) ((avg >> 8) & 0xFF);
        }
        return out;
    }

    /** PCM sample → 16-bit signed. */
    private static short pcmSampleTo16(byte[] src, int offset, int bits) {
        // Unsupported bit depths yield silence (0) for that sample instead of throwing.
        switch (bits) {
            case 8:  {
                // 8-bit WAV is unsigned with 128 as the midpoint. A byte of 255 becomes 127 << 8 =
                // 32512, and 0 becomes -32768.
                int u = src[offset] & 0xFF;
                return (short) ((u - 128) << 8);
            }
            case 16: {
                // The high byte is not masked, so its sign extension gives the result its sign.
                return (short) ((src[offset] & 0xFF) | (src[offset + 1] << 8));
            }
            case 24: {
                int lo  = src[offset]     & 0xFF;
                int mi  = src[offset + 1] & 0xFF;
                // The top byte keeps its sign, and shifting right by 8 drops the lowest byte,
                // leaving the upper 16 bits of the 24-bit value.
                int hi  = src[offset + 2];
                int s24 = (hi << 16) | (mi << 8) | lo;
                return (short) (s24 >> 8);
            }
            case 32: {
                int s32 = (src[offset]     & 0xFF)
                        | ((src[offset + 1] & 0xFF) << 8)
                        | ((src[offset + 2] & 0xFF) << 16)
                        | ((src[offset + 3] & 0xFF) << 24);
                // Keeps the upper 16 bits of the 32-bit sample.
                return (short) (s32 >> 16);
            }
            default: return 0;
        }
    }

    /** IEEE float sample → 16-bit signed. */
    private static short floatSampleTo16(byte[] src, int offset, int bits) {
        if (bits != 32) return 0;
        int bitsInt = (src[offset] & 0xFF)
                    | ((src[offset + 1] & 0xFF) << 8)
                    | ((src[offset + 2] & 0xFF) << 16)
                    | ((src[offset + 3] & 0xFF) << 24);
        float f = Float.intBitsToFloat(bitsInt);
        // The sample is scaled so that 1.0 maps to 32767. Out-of-range floats are clamped below.
        // NaN rounds to 0, per Math.round.
        int s = Math.round(f * 32767.0f);
        if (s > 32767) s = 32767;
        if (s < -32768) s = -32768;
        return (short) s;
    }

    /**
     * Returns a long so that values at or above 2^31 stay positive.
     */
    private static long readLeUnsignedInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL)
                | ((bytes[offset + 1] & 0xFFL) << 8)
                | ((bytes[offset + 2] & 0xFFL) << 16)
                | ((bytes[offset + 3] & 0xFFL) << 24);
    }

    /**
     * Compares four raw bytes against ASCII characters; the caller must ensure offset + 3 is
     * within the array.
     */
    private static boolean matchesFourCc(byte[] data, int offset, char a, char b, char c, char d) {
        return data[offset] == a && data[offset + 1] == b
                && data[offset + 2] == c && data[offset + 3] == d;
    }

    /**
     * Reads an unsigned 16-bit little-endian value; the caller must ensure offset + 1 is within
     * the array.
     */
    private static int readLeShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }
}
