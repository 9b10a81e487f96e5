/*
 * Sends the UUID of an enemy the player wants help against. The UUID travels as a UTF-8 string of
 * at most 512 characters and is rebuilt with UUID.fromString. fromString throws
 * IllegalArgumentException on text that is not a valid UUID, which fails the decode.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CallAlliesC2S(UUID targetEnemy) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CallAlliesC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "call_allies"));
    public static final StreamCodec<ByteBuf, CallAlliesC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString), CallAlliesC2S::targetEnemy, CallAlliesC2S::new);

    public CustomPacketPayload.Type<CallAlliesC2S> type() {
        return TYPE;
    }
}
