/*
 * Carries a client's yes-or-no decision on one refugee, identified by UUID, to the server as a
 * custom payload registered under TYPE.
 */
package com.fenravan.iv.net.c2s.war;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client→Server: grants or denies asylum to a refugee.
 */
public record GrantAsylumC2S(UUID refugeeUUID, boolean grant) implements CustomPacketPayload {

    public static final Type<GrantAsylumC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "grant_asylum")
    );

    /**
     * The wire layout is a 16-byte UUID followed by one boolean byte. Decode must read in exactly
     * the order encode writes, or the flag would be taken from UUID bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, GrantAsylumC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public GrantAsylumC2S decode(FriendlyByteBuf buf) {
            UUID refugeeUUID = buf.readUUID();
            boolean grant = buf.readBoolean();
            return new GrantAsylumC2S(refugeeUUID, grant);
        }

        @Override
        public void encode(FriendlyByteBuf buf, GrantAsylumC2S packet) {
            buf.writeUUID(packet.refugeeUUID);
            buf.writeBoolean(packet.grant);
        }
    };

    @Override
    public Type<GrantAsylumC2S> type() {
        return TYPE;
    }
}
