/*
 * Defines a network message that carries one refugee UUID and hands it, once decoded, to
 * AcceptRefugeeC2SHandler. The codec writes and reads that UUID as its only field, and handle
 * forwards the message and context unchanged.
 */
package com.fenravan.iv.net.c2s.refugee;

import com.fenravan.iv.net.handler.refugee.AcceptRefugeeC2SHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AcceptRefugeeC2S(UUID refugeeId) implements CustomPacketPayload {

    /**
     * The id intelligentvillagers:accept_refugee names this payload on the wire, so both ends must
     * register the same string.
     */
    public static final Type<AcceptRefugeeC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "accept_refugee"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AcceptRefugeeC2S> STREAM_CODEC =
        StreamCodec.of(
            (buf, v) -> buf.writeUUID(v.refugeeId()),
            buf -> new AcceptRefugeeC2S(buf.readUUID()));

    @Override
    public Type<AcceptRefugeeC2S> type() { return TYPE; }

    public static void handle(AcceptRefugeeC2S msg, IPayloadContext ctx) {
        AcceptRefugeeC2SHandler.handlePacket(msg, ctx);
    }
}
