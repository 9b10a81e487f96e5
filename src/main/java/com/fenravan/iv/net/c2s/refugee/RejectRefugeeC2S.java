/*
 * Defines a network message naming one refugee by UUID. After decoding, it is handed unchanged to
 * RejectRefugeeC2SHandler along with the payload context.
 */
package com.fenravan.iv.net.c2s.refugee;

import com.fenravan.iv.net.handler.refugee.RejectRefugeeC2SHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RejectRefugeeC2S(UUID refugeeId) implements CustomPacketPayload {

    /**
     * This id must differ from the other refugee payload ids, such as accept_refugee, because the
     * type string, not the record class, tells receivers which codec to use.
     */
    public static final Type<RejectRefugeeC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "reject_refugee"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RejectRefugeeC2S> STREAM_CODEC =
        StreamCodec.of(
            (buf, v) -> buf.writeUUID(v.refugeeId()),
            buf -> new RejectRefugeeC2S(buf.readUUID()));

    @Override
    public Type<RejectRefugeeC2S> type() { return TYPE; }

    public static void handle(RejectRefugeeC2S msg, IPayloadContext ctx) {
        RejectRefugeeC2SHandler.handlePacket(msg, ctx);
    }
}
