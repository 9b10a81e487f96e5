/*
 * Client-to-server payload returning the text an NPC produced for a numbered request, along with a
 * short rental order proposal string. A hand-written codec fixes the byte layout: entity id,
 * request id, response text, then proposal.
 */
package com.fenravan.iv.net.c2s.chat;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S packet: sends an Ollama LLM response for an NPC, with an optional rental order proposal.
 */
public record OllamaResponseWithAudioC2S(int npcEntityId, long requestId, String responseText,
                                         String rentalOrderProposal) implements CustomPacketPayload {

    /**
     * Convenience constructor for replies with no proposal; it fills rentalOrderProposal with an
     * empty string so that encode always has a non-null value to write.
     */
    public OllamaResponseWithAudioC2S(int npcEntityId, long requestId, String responseText) {
        this(npcEntityId, requestId, responseText, "");
    }

    public static final Type<OllamaResponseWithAudioC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ollama_response_with_audio"));

    /**
     * Decode and encode must read and write exactly the same sequence: int id, eight-byte long,
     * text capped at 4096, proposal capped at 192. Any change to one method must be mirrored in
     * the other.
     */
    public static final StreamCodec<ByteBuf, OllamaResponseWithAudioC2S> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public OllamaResponseWithAudioC2S decode(ByteBuf buf) {
                int npcEntityId = ByteBufCodecs.INT.decode(buf);
                // The request id is a raw eight-byte long, matching writeLong in encode.
                long requestId = buf.readLong();
                String responseText = ByteBufCodecs.stringUtf8(4096).decode(buf);
                // The proposal cap is much smaller than the response cap. Encoding a proposal
                // longer than 192 characters fails instead of truncating it.
                String rentalOrderProposal = ByteBufCodecs.stringUtf8(192).decode(buf);
                return new OllamaResponseWithAudioC2S(npcEntityId, requestId, responseText, rentalOrderProposal);
            }

            @Override
            public void encode(ByteBuf buf, OllamaResponseWithAudioC2S packet) {
                ByteBufCodecs.INT.encode(buf, packet.npcEntityId());
                buf.writeLong(packet.requestId());
                ByteBufCodecs.stringUtf8(4096).encode(buf, packet.responseText());
                ByteBufCodecs.stringUtf8(192).encode(buf, packet.rentalOrderProposal());
            }
        };

    @Override
    public Type<OllamaResponseWithAudioC2S> type() {
        return TYPE;
    }
}
