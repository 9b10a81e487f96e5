/*
 * Defines the payload naming one message, by UUID, that the client marks as read, with its routing
 * id and codec.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MarkMessageReadC2S(UUID messageId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MarkMessageReadC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mark_message_read"));
    /**
     * The UUID is sent as a UTF-8 string capped at 512 characters, far above the 36 characters of
     * a UUID's text form. On decode, text that is not a UUID fails in UUID.fromString.
     */
    public static final StreamCodec<ByteBuf, MarkMessageReadC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString),
            MarkMessageReadC2S::messageId,
            MarkMessageReadC2S::new
    );

    @Override
    public CustomPacketPayload.Type<MarkMessageReadC2S> type() {
        return TYPE;
    }
}
