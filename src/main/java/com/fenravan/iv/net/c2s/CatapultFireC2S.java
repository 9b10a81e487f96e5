/*
 * Asks the server to fire the catapult identified by a network entity id; it carries no aim or
 * power, only the id.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S packet sent to fire a catapult.
 */
public record CatapultFireC2S(int entityId) implements CustomPacketPayload {

    public static final Type<CatapultFireC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "catapult_fire")
    );

    /**
     * The id is a var-int, so small non-negative ids take one byte and negative ones take five.
     */
    public static final StreamCodec<ByteBuf, CatapultFireC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CatapultFireC2S::entityId,
            CatapultFireC2S::new
    );

    @Override
    public Type<CatapultFireC2S> type() {
        return TYPE;
    }
}
