/*
 * Sends one chat line for an entity, identified by its numeric id, from server to client as a
 * var-int followed by a length-capped UTF-8 string.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet that carries a chat message for the entity with the given id.
 */
public record ChatBubbleS2C(int entityId, String message) implements CustomPacketPayload {

    public static final Type<ChatBubbleS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "chat_bubble_s2c"));

    /**
     * Both encode and decode apply the 200-character cap through BOUNDED_MSG, so a longer message
     * fails in the codec instead of reaching the client.
     */
    private static final int MAX_MESSAGE_LEN = 200;
    private static final StreamCodec<ByteBuf, String> BOUNDED_MSG =
        ByteBufCodecs.stringUtf8(MAX_MESSAGE_LEN);

    public static final StreamCodec<ByteBuf, ChatBubbleS2C> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, ChatBubbleS2C::entityId,
        BOUNDED_MSG, ChatBubbleS2C::message,
        ChatBubbleS2C::new
    );

    @Override
    public Type<ChatBubbleS2C> type() {
        return TYPE;
    }
}
