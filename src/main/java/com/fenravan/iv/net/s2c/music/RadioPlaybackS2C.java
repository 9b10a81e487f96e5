/*
 * Holds a radio block position, a play flag and a sound event id as text, written in that order
 * with composite.
 */
package com.fenravan.iv.net.s2c.music;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → Client: play or stop a sound at a radio block position.
 */
public record RadioPlaybackS2C(
        BlockPos pos,
        boolean playing,
        String soundEventId
) implements CustomPacketPayload {

    public static final Type<RadioPlaybackS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "radio_playback_s2c"));

    /**
     * STRING_UTF8 writes the id as a VarInt byte length followed by its UTF-8 bytes, under the
     * codec's default maximum length. The id is sent even when playing is false, because the field
     * is always encoded.
     */
    public static final StreamCodec<ByteBuf, RadioPlaybackS2C> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, RadioPlaybackS2C::pos,
            ByteBufCodecs.BOOL, RadioPlaybackS2C::playing,
            ByteBufCodecs.STRING_UTF8, RadioPlaybackS2C::soundEventId,
            RadioPlaybackS2C::new
    );

    @Override
    public Type<RadioPlaybackS2C> type() {
        return TYPE;
    }
}
