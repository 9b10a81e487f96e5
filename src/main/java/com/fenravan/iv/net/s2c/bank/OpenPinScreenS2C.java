/*
 * Tells the client to open a PIN entry screen, carrying the reader block's position, the vault
 * door's position and whether the door is currently unlocked. The codec writes both positions and
 * then a one-byte flag, in record order.
 */
package com.fenravan.iv.net.s2c.bank;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenPinScreenS2C(BlockPos pinReaderPos, BlockPos vaultDoorPos, boolean currentlyUnlocked) implements CustomPacketPayload {
    public static final Type<OpenPinScreenS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_pin_screen"));
    /**
     * Both positions share one codec, so swapping the two pairs would silently exchange the
     * positions rather than fail to decode.
     */
    public static final StreamCodec<ByteBuf, OpenPinScreenS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, OpenPinScreenS2C::pinReaderPos,
        BlockPos.STREAM_CODEC, OpenPinScreenS2C::vaultDoorPos,
        ByteBufCodecs.BOOL, OpenPinScreenS2C::currentlyUnlocked,
        OpenPinScreenS2C::new
    );
    @Override public Type<OpenPinScreenS2C> type() { return TYPE; }
}
