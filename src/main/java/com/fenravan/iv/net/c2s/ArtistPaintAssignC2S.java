/*
 * Client-to-server payload that assigns an artist entity, by network entity id, to paint an image
 * at a portrait block position; the image is named by an id and a hash. It defines only the
 * payload's identity and encoding.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ArtistPaintAssignC2S(int artistEntityId, BlockPos portraitPos, String imageId, String imageHash)
        implements CustomPacketPayload {

    public static final Type<ArtistPaintAssignC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "artist_paint_assign_c2s"));

    /**
     * These are caps in characters, enforced by the string codecs below; a longer id or hash fails
     * to encode or decode.
     */
    public static final int MAX_IMAGE_ID_LEN = 128;
    public static final int MAX_IMAGE_HASH_LEN = 80;

    /**
     * Fields go on the wire in this order: var-int entity id, packed block position, image id,
     * image hash.
     */
    public static final StreamCodec<ByteBuf, ArtistPaintAssignC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ArtistPaintAssignC2S::artistEntityId,
            BlockPos.STREAM_CODEC, ArtistPaintAssignC2S::portraitPos,
            ByteBufCodecs.stringUtf8(MAX_IMAGE_ID_LEN), ArtistPaintAssignC2S::imageId,
            ByteBufCodecs.stringUtf8(MAX_IMAGE_HASH_LEN), ArtistPaintAssignC2S::imageHash,
            ArtistPaintAssignC2S::new
    );

    @Override public Type<ArtistPaintAssignC2S> type() { return TYPE; }
}
