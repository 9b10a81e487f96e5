/*
 * Defines a network message with one refugee UUID, encoded and decoded by STREAM_CODEC and passed
 * unchanged to SendRefugeeRepatriationC2SHandler.
 */
package com.fenravan.iv.net.c2s.refugee;

import com.fenravan.iv.net.handler.refugee.SendRefugeeRepatriationC2SHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SendRefugeeRepatriationC2S(UUID refugeeId) implements CustomPacketPayload {

    /**
     * The id send_refugee_repatriation differs from bulk_repatriation. That keeps this
     * single-refugee message and the field-less bulk one routed to separate codecs and handlers.
     */
    public static final Type<SendRefugeeRepatriationC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "send_refugee_repatriation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SendRefugeeRepatriationC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeUUID(v.refugeeId()),
                    buf -> new SendRefugeeRepatriationC2S(buf.readUUID()));

    @Override
    public Type<SendRefugeeRepatriationC2S> type() { return TYPE; }

    /**
     * Passes the message and context through without reading them.
     */
    public static void handle(SendRefugeeRepatriationC2S msg, IPayloadContext ctx) {
        SendRefugeeRepatriationC2SHandler.handlePacket(msg, ctx);
    }
}
