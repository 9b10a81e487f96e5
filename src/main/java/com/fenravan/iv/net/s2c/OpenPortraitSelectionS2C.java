/*
 * Carries what the client needs to open a portrait picker for a block: the block's position, the
 * grid width and height, and the id of the image currently chosen.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenPortraitSelectionS2C(
        BlockPos blockPos,
        int gridWidth,
        int gridHeight,
        String currentImageId
) implements CustomPacketPayload {

    public static final Type<OpenPortraitSelectionS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_portrait_selection_s2c"));

    /**
     * Fields go on the wire in declaration order: position first, the two sizes as VarInts, then
     * the id as UTF-8 under the codec's default length cap. Reordering the pairs changes the
     * format, and both sides must agree.
     */
    public static final StreamCodec<ByteBuf, OpenPortraitSelectionS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,
        OpenPortraitSelectionS2C::blockPos,
        ByteBufCodecs.VAR_INT,
        OpenPortraitSelectionS2C::gridWidth,
        ByteBufCodecs.VAR_INT,
        OpenPortraitSelectionS2C::gridHeight,
        ByteBufCodecs.STRING_UTF8,
        OpenPortraitSelectionS2C::currentImageId,
        OpenPortraitSelectionS2C::new
    );

    @Override
    public Type<OpenPortraitSelectionS2C> type() {
        return TYPE;
    }
}
