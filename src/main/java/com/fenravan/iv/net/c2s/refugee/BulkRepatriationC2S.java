/*
 * Defines an empty network message whose arrival is its whole content. Once decoded, it is passed
 * unchanged to BulkRepatriationC2SHandler.
 */
package com.fenravan.iv.net.c2s.refugee;

import com.fenravan.iv.net.handler.refugee.BulkRepatriationC2SHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BulkRepatriationC2S() implements CustomPacketPayload {

    public static final Type<BulkRepatriationC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "bulk_repatriation"));

    /**
     * The encoder writes no bytes and the decoder reads none, so the payload is identified only by
     * TYPE. Adding a field means changing both lambdas and the record together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BulkRepatriationC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {},
                    buf -> new BulkRepatriationC2S());

    @Override
    public Type<BulkRepatriationC2S> type() {
        return TYPE;
    }

    public static void handle(BulkRepatriationC2S msg, IPayloadContext context) {
        BulkRepatriationC2SHandler.handlePacket(msg, context);
    }
}
