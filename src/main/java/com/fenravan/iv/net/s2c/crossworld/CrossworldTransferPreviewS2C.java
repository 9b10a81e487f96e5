/*
 * Server-to-client payload carrying a block position and a JSON manifest string. The composite
 * codec writes the position first and then the string, and reads them back in that order into the
 * record constructor.
 */
package com.fenravan.iv.net.s2c.crossworld;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CrossworldTransferPreviewS2C(BlockPos sourcePos, String manifestJson) implements CustomPacketPayload {
    public static final Type<CrossworldTransferPreviewS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "crossworld_transfer_preview_sync"));
    /**
     * The string codec caps the manifest at 65536 characters, so a longer manifest makes encoding
     * fail rather than being cut short.
     */
    public static final StreamCodec<ByteBuf, CrossworldTransferPreviewS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, CrossworldTransferPreviewS2C::sourcePos,
        ByteBufCodecs.stringUtf8(65536), CrossworldTransferPreviewS2C::manifestJson,
        CrossworldTransferPreviewS2C::new);

    @Override public Type<CrossworldTransferPreviewS2C> type() { return TYPE; }
}
