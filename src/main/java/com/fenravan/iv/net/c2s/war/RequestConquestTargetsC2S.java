/*
 * Asks the server for the list of conquest targets. The request has no fields, so its arrival
 * alone is the message.
 */
package com.fenravan.iv.net.c2s.war;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client requests the list of conquest targets. */
public record RequestConquestTargetsC2S() implements CustomPacketPayload {

    public static final Type<RequestConquestTargetsC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_conquest_targets"));

    /**
     * The unit codec writes zero bytes, and decode always hands back this one shared instance.
     * That works because every instance of a field-less record is equal.
     */
    public static final StreamCodec<ByteBuf, RequestConquestTargetsC2S> STREAM_CODEC = StreamCodec.unit(new RequestConquestTargetsC2S());

    @Override
    public Type<RequestConquestTargetsC2S> type() {
        return TYPE;
    }
}
