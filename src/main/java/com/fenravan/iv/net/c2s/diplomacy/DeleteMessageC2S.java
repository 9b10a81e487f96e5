/*
 * Identifies one message to delete by its UUID, which travels as a UTF-8 string of up to 512
 * characters and is parsed back with UUID.fromString. Text that is not a valid UUID makes the
 * decode throw IllegalArgumentException.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeleteMessageC2S(UUID messageId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DeleteMessageC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "delete_message"));
    public static final StreamCodec<ByteBuf, DeleteMessageC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString), DeleteMessageC2S::messageId, DeleteMessageC2S::new);

    public CustomPacketPayload.Type<DeleteMessageC2S> type() {
        return TYPE;
    }
}
