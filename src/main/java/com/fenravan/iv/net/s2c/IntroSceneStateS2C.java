/*
 * Tells the client whether the intro scene is active, as a payload holding a single boolean.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: whether the intro scene is active.
 */
public record IntroSceneStateS2C(boolean active) implements CustomPacketPayload {
    public static final Type<IntroSceneStateS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "intro_scene_state")
    );

    /**
     * The BOOL codec encodes the flag, and the record constructor rebuilds the payload on decode.
     */
    public static final StreamCodec<ByteBuf, IntroSceneStateS2C> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, IntroSceneStateS2C::active,
        IntroSceneStateS2C::new
    );

    @Override
    public Type<IntroSceneStateS2C> type() {
        return TYPE;
    }
}
