/*
 * Defines a network message that carries a single refugee UUID. Once decoded, it is forwarded with
 * its context to SendRefugeeBackC2SHandler.
 */
package com.fenravan.iv.net.c2s.refugee;

import com.fenravan.iv.net.handler.refugee.SendRefugeeBackC2SHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SendRefugeeBackC2S(UUID refugeeId) implements CustomPacketPayload {

    public static final Type<SendRefugeeBackC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "send_refugee_back"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SendRefugeeBackC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeUUID(v.refugeeId()),
                    buf -> new SendRefugeeBackC2S(buf.readUUID()));

    @Override
    public Type<SendRefugeeBackC2S> type() { return TYPE; }

    /**
     * Only a delegate: any lookup of the refugee, permission check or thread switch has to happen
     * in the handler, since this method does none of them. A UUID for an unknown refugee therefore
     * arrives there as-is.
     */
    public static void handle(SendRefugeeBackC2S msg, IPayloadContext ctx) {
        SendRefugeeBackC2SHandler.handlePacket(msg, ctx);
    }
}
