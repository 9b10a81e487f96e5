/*
 * Carries the player's answer to a war declaration prompt: the target player's UUID and whether
 * the declaration is confirmed.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ConfirmWarDeclarationC2S(UUID targetPlayer, boolean confirm) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ConfirmWarDeclarationC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "confirm_war_declaration"));
    /**
     * Fields are written in the order given to composite, UUID string first and then the boolean.
     * Decode reads them back in that same order.
     */
    public static final StreamCodec<ByteBuf, ConfirmWarDeclarationC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString), ConfirmWarDeclarationC2S::targetPlayer, ByteBufCodecs.BOOL, ConfirmWarDeclarationC2S::confirm, ConfirmWarDeclarationC2S::new);

    public CustomPacketPayload.Type<ConfirmWarDeclarationC2S> type() {
        return TYPE;
    }
}
