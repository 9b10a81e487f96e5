/*
 * Carries a request to place a whole architecture structure: which structure, which material, the
 * anchor block position and the clicked face.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet sent from Client to Server to place a complete architecture structure.
 */
public record PlaceArchitectureC2S(
        String structureId,
        String materialName,
        BlockPos position,
        Direction face
) implements CustomPacketPayload {

    public static final Type<PlaceArchitectureC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "place_architecture"));

    /**
     * Both strings are capped at 512 characters on encode and decode. Fields are read in the
     * listed order, so the four codec pairs must follow the record component order for composite
     * to call the canonical constructor.
     */
    public static final StreamCodec<ByteBuf, PlaceArchitectureC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(512), PlaceArchitectureC2S::structureId,
                    ByteBufCodecs.stringUtf8(512), PlaceArchitectureC2S::materialName,
                    BlockPos.STREAM_CODEC, PlaceArchitectureC2S::position,
                    net.minecraft.core.Direction.STREAM_CODEC, PlaceArchitectureC2S::face,
                    PlaceArchitectureC2S::new
            );

    @Override
    public Type<PlaceArchitectureC2S> type() {
        return TYPE;
    }
}
