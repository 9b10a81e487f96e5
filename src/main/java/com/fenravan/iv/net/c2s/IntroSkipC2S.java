/*
 * Signals to the server that the player skipped the intro cinematic. The payload has no fields.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Player skipped the intro cinematic — tells the server.
 */
public record IntroSkipC2S() implements CustomPacketPayload {

    public static final Type<IntroSkipC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "intro_skip"));

    /**
     * unit writes no bytes and returns the same instance on every decode, so the packet type alone
     * carries the message.
     */
    public static final StreamCodec<ByteBuf, IntroSkipC2S> STREAM_CODEC =
            StreamCodec.unit(new IntroSkipC2S());

    @Override
    public Type<IntroSkipC2S> type() {
        return TYPE;
    }
}
