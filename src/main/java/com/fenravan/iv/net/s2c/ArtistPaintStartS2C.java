/*
 * Carries a server-to-client instruction with the portrait's block position, the artist's entity
 * id, a prompt and a library image id, all through one composite codec. The composite writes the
 * four fields in the order listed and rebuilds the record through its constructor, so the codec's
 * argument order is the wire order.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: the artist starts painting the portrait at the given position.
 */
public record ArtistPaintStartS2C(
    BlockPos portraitPos,
    int artistEntityId,
    String prompt,
    String libraryImageId
) implements CustomPacketPayload {
    /**
     * The stringUtf8 codec enforces these caps on both encode and decode; a longer prompt fails in
     * the codec instead of being cut short.
     */
    private static final int MAX_PROMPT_LEN     = 512;
    private static final int MAX_LIBRARY_ID_LEN = 128;

    public static final Type<ArtistPaintStartS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "artist_paint_start_s2c")
    );

    public static final StreamCodec<ByteBuf, ArtistPaintStartS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,                           ArtistPaintStartS2C::portraitPos,
        ByteBufCodecs.VAR_INT,                           ArtistPaintStartS2C::artistEntityId,
        ByteBufCodecs.stringUtf8(MAX_PROMPT_LEN),        ArtistPaintStartS2C::prompt,
        ByteBufCodecs.stringUtf8(MAX_LIBRARY_ID_LEN),    ArtistPaintStartS2C::libraryImageId,
        ArtistPaintStartS2C::new
    );

    @Override public Type<ArtistPaintStartS2C> type() { return TYPE; }
}
