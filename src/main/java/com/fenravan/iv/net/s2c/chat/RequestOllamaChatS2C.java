/*
 * Carries a chat request about a citizen entity from server to client: the citizen's name and
 * persona text, the player's message, the prior conversation, a voice setting, a request id and
 * two rental flags. Two shorter constructors fill the trailing flags with false so callers need
 * not pass them. The hand-written codec caps each string at its own length and writes every field
 * in declaration order.
 */
package com.fenravan.iv.net.s2c.chat;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestOllamaChatS2C(
    int citizenEntityId, 
    String citizenName, 
    String citizenPersona, 
    String userMessage, 
    String conversationHistory,
    String voice,
    long requestId,
    boolean rentalOrderProposalAllowed,
    boolean rentalPendingReplyAllowed
) implements CustomPacketPayload {
    /**
     * Both rental flags default to false, so a request built this way allows neither rental reply.
     */
    public RequestOllamaChatS2C(
        int citizenEntityId,
        String citizenName,
        String citizenPersona,
        String userMessage,
        String conversationHistory,
        String voice,
        long requestId
    ) {
        this(citizenEntityId, citizenName, citizenPersona, userMessage, conversationHistory, voice, requestId, false, false);
    }

    /**
     * Only the pending-reply flag defaults to false here; the proposal flag is taken from the
     * caller.
     */
    public RequestOllamaChatS2C(
        int citizenEntityId,
        String citizenName,
        String citizenPersona,
        String userMessage,
        String conversationHistory,
        String voice,
        long requestId,
        boolean rentalOrderProposalAllowed
    ) {
        this(citizenEntityId, citizenName, citizenPersona, userMessage, conversationHistory, voice, requestId, rentalOrderProposalAllowed, false);
    }

    public static final Type<RequestOllamaChatS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_ollama_chat"));

    /**
     * Each string has its own cap, checked on both encode and decode; a userMessage longer than
     * 512 makes encoding fail, and because decode uses identical caps, anything that encodes also
     * decodes.
     */
    public static final StreamCodec<ByteBuf, RequestOllamaChatS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RequestOllamaChatS2C decode(ByteBuf buf) {
            return new RequestOllamaChatS2C(
                ByteBufCodecs.INT.decode(buf),
                ByteBufCodecs.stringUtf8(128).decode(buf),
                ByteBufCodecs.stringUtf8(4096).decode(buf),
                ByteBufCodecs.stringUtf8(512).decode(buf),
                ByteBufCodecs.stringUtf8(8192).decode(buf),
                ByteBufCodecs.stringUtf8(64).decode(buf),
                buf.readLong(),
                buf.readBoolean(),
                buf.readBoolean()
            );
        }

        @Override
        public void encode(ByteBuf buf, RequestOllamaChatS2C packet) {
            ByteBufCodecs.INT.encode(buf, packet.citizenEntityId());
            ByteBufCodecs.stringUtf8(128).encode(buf, packet.citizenName());
            ByteBufCodecs.stringUtf8(4096).encode(buf, packet.citizenPersona());
            ByteBufCodecs.stringUtf8(512).encode(buf, packet.userMessage());
            ByteBufCodecs.stringUtf8(8192).encode(buf, packet.conversationHistory());
            ByteBufCodecs.stringUtf8(64).encode(buf, packet.voice());
            // requestId is a fixed eight-byte long; the two flags close the packet at one byte
            // each, in the same order the decoder reads them.
            buf.writeLong(packet.requestId());
            buf.writeBoolean(packet.rentalOrderProposalAllowed());
            buf.writeBoolean(packet.rentalPendingReplyAllowed());
        }
    };

    @Override
    public Type<RequestOllamaChatS2C> type() {
        return TYPE;
    }
}
