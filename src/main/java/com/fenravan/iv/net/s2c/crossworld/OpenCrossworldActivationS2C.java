/*
 * Server-to-client payload pairing a block position with three status flags and a short message.
 * The codec pairs are written and read in declaration order, so reordering the record components
 * means reordering the codec pairs to match.
 */
package com.fenravan.iv.net.s2c.crossworld;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Opens the Crossworld activation UI on the client and carries the current server-side status. */
public record OpenCrossworldActivationS2C(
    BlockPos sourcePos,
    boolean onlineActive,
    boolean crossworldEnabled,
    boolean canEnable,
    String message
) implements CustomPacketPayload {
    public static final Type<OpenCrossworldActivationS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_crossworld_activation"));
    /**
     * Each boolean takes one byte on the wire. The message is capped at 512 characters, so status
     * text must stay within that bound or encoding fails.
     */
    public static final StreamCodec<ByteBuf, OpenCrossworldActivationS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, OpenCrossworldActivationS2C::sourcePos,
        ByteBufCodecs.BOOL, OpenCrossworldActivationS2C::onlineActive,
        ByteBufCodecs.BOOL, OpenCrossworldActivationS2C::crossworldEnabled,
        ByteBufCodecs.BOOL, OpenCrossworldActivationS2C::canEnable,
        ByteBufCodecs.stringUtf8(512), OpenCrossworldActivationS2C::message,
        OpenCrossworldActivationS2C::new
    );

    @Override public Type<OpenCrossworldActivationS2C> type() { return TYPE; }
}
