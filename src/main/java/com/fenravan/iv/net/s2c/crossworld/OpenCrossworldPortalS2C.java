/*
 * Server-to-client payload holding a block position and a message. The codec encodes the position,
 * then the message, and decodes them in the same order into the constructor.
 */
package com.fenravan.iv.net.s2c.crossworld;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Tells the client to open the Crossworld portal UI for {@code sourcePos}. */
public record OpenCrossworldPortalS2C(BlockPos sourcePos, String message) implements CustomPacketPayload {
    public static final Type<OpenCrossworldPortalS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_crossworld_portal"));
    /**
     * The 256-character cap on the message is tighter than the caps in the other Crossworld
     * payloads, so longer text fails to encode here.
     */
    public static final StreamCodec<ByteBuf, OpenCrossworldPortalS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, OpenCrossworldPortalS2C::sourcePos,
        ByteBufCodecs.stringUtf8(256), OpenCrossworldPortalS2C::message,
        OpenCrossworldPortalS2C::new);

    @Override public Type<OpenCrossworldPortalS2C> type() { return TYPE; }
}
