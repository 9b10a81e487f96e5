/*
 * Defines a network message holding one refugee UUID. STREAM_CODEC decodes it, and it is then
 * forwarded with its payload context to PromoteRefugeeC2SHandler.
 */
package com.fenravan.iv.net.c2s.refugee;

import com.fenravan.iv.net.handler.refugee.PromoteRefugeeC2SHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PromoteRefugeeC2S(UUID refugeeId) implements CustomPacketPayload {

    public static final Type<PromoteRefugeeC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "promote_refugee"));

    /**
     * The UUID is the only field and is written as two longs, so every message has the same
     * 16-byte body whichever refugee it names.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PromoteRefugeeC2S> STREAM_CODEC =
        StreamCodec.of(
            (buf, v) -> buf.writeUUID(v.refugeeId()),
            buf -> new PromoteRefugeeC2S(buf.readUUID()));

    @Override
    public Type<PromoteRefugeeC2S> type() { return TYPE; }

    public static void handle(PromoteRefugeeC2S msg, IPayloadContext ctx) {
        PromoteRefugeeC2SHandler.handlePacket(msg, ctx);
    }
}
