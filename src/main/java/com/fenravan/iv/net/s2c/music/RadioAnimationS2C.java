/*
 * Sends a player's radio interaction to the client: the player's entity id, the radio block
 * position, a phase number and a float progress, written in that order.
 */
package com.fenravan.iv.net.s2c.music;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RadioAnimationS2C(
        int playerEntityId,
        BlockPos radioPos,
        int animationPhase,
        float progress
) implements CustomPacketPayload {

    /**
     * Phase values run from 0 to 4 in the order of the steps they name. They travel as a VarInt,
     * so each fits in one byte.
     */
    public static final int PHASE_NONE = 0;
    public static final int PHASE_BENDING_DOWN = 1;
    public static final int PHASE_OPENING_RADIO = 2;
    public static final int PHASE_INSERTING_DISC = 3;
    public static final int PHASE_DONE = 4;

    public static final Type<RadioAnimationS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "radio_animation_s2c"));

    /**
     * BlockPos is packed by its own codec, while progress is a raw 4-byte float, so fractional
     * values arrive unrounded.
     */
    public static final StreamCodec<ByteBuf, RadioAnimationS2C> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RadioAnimationS2C::playerEntityId,
            BlockPos.STREAM_CODEC, RadioAnimationS2C::radioPos,
            ByteBufCodecs.VAR_INT, RadioAnimationS2C::animationPhase,
            ByteBufCodecs.FLOAT, RadioAnimationS2C::progress,
            RadioAnimationS2C::new
    );

    @Override
    public Type<RadioAnimationS2C> type() {
        return TYPE;
    }
}
