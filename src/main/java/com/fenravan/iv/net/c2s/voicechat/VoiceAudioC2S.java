/*
 * Defines the wire format for a block of encoded voice audio sent from client to server. The codec
 * writes a length-prefixed byte array followed by the sample rate, channel count, a short codec
 * name and the duration, and reads them back in the same order. No handler is declared on this
 * record.
 */
package com.fenravan.iv.net.c2s.voicechat;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server payload carrying encoded audio bytes together with the
 * sample rate, channel count, codec name and duration.
 */
public record VoiceAudioC2S(
        byte[] audioData,
        int sampleRate,
        int channels,
        String codec,
        int durationMs
) implements CustomPacketPayload {

    public static final Type<VoiceAudioC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "voice_audio"));

    /**
     * Caps the audio at 6 × 1024 × 1024 = 6,291,456 bytes per packet.
     */
    private static final int MAX_AUDIO_BYTES = 6 * 1024 * 1024;
    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceAudioC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public VoiceAudioC2S decode(RegistryFriendlyByteBuf buf) {
                    int audioLength = buf.readVarInt();
                    // The length is checked before the array is allocated, so a negative or
                    // oversized prefix fails decoding instead of allocating up to the VarInt
                    // maximum.
                    if (audioLength < 0 || audioLength > MAX_AUDIO_BYTES) {
                        throw new DecoderException(
                                "voice_audio length out of bounds: " + audioLength);
                    }
                    byte[] audioData = new byte[audioLength];
                    // Fills the whole array; if the buffer holds fewer bytes than the prefix
                    // claims, the read fails.
                    buf.readBytes(audioData);
                    // Arguments are evaluated left to right, so the fields are read in exactly the
                    // order encode writes them.
                    return new VoiceAudioC2S(
                            audioData,
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readUtf(32),
                            buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, VoiceAudioC2S packet) {
                    // The size cap is checked only when decoding, so an array over 6,291,456 bytes
                    // still encodes but is rejected on the receiving side.
                    buf.writeVarInt(packet.audioData.length);
                    buf.writeBytes(packet.audioData);
                    buf.writeVarInt(packet.sampleRate);
                    buf.writeVarInt(packet.channels);
                    // Codec names longer than 32 characters fail on encode, matching the
                    // 32-character limit on decode.
                    buf.writeUtf(packet.codec, 32);
                    buf.writeVarInt(packet.durationMs);
                }
            };

    @Override
    public Type<VoiceAudioC2S> type() {
        return TYPE;
    }
}
