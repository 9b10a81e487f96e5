/*
 * Client-to-server update for one managed pen, addressed by the rancher block position plus the
 * pen's UUID. The UUID travels as its string form. The animal type and breeding flag are Optional,
 * so either can be absent from a message. The secondary constructor wraps nullable arguments into
 * these Optionals, and getPenId turns the string back into a UUID.
 */
package com.fenravan.iv.net.c2s.rancherblock;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: update settings for a managed pen.
 */
public record RancherBlockPenConfigC2S(
        BlockPos rancherPos,
        String penIdString,
        Optional<String> animalType,
        Optional<Boolean> breedingEnabled
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RancherBlockPenConfigC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancherblock_pen_config"));

    /**
     * A null animalType or breedingEnabled becomes Optional.empty(). penId must not be null,
     * because toString is called on it.
     */
    public RancherBlockPenConfigC2S(BlockPos rancherPos, java.util.UUID penId, @Nullable String animalType, @Nullable Boolean breedingEnabled) {
        this(rancherPos, penId.toString(), Optional.ofNullable(animalType), Optional.ofNullable(breedingEnabled));
    }

    /**
     * Parses again on every call. A penIdString that is not a valid UUID throws
     * IllegalArgumentException; the wire field accepts any string up to 512 characters, so such a
     * value can arrive.
     */
    public java.util.UUID getPenId() {
        return java.util.UUID.fromString(penIdString);
    }

    /**
     * Each optional field is written as a presence boolean followed by the value when present. An
     * empty breedingEnabled therefore costs one byte, and a present one costs two.
     */
    public static final StreamCodec<ByteBuf, RancherBlockPenConfigC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RancherBlockPenConfigC2S::rancherPos,
                    ByteBufCodecs.stringUtf8(512), RancherBlockPenConfigC2S::penIdString,
                    ByteBufCodecs.optional(ByteBufCodecs.stringUtf8(512)), RancherBlockPenConfigC2S::animalType,
                    ByteBufCodecs.optional(ByteBufCodecs.BOOL), RancherBlockPenConfigC2S::breedingEnabled,
                    RancherBlockPenConfigC2S::new);

    @Override
    public Type<RancherBlockPenConfigC2S> type() {
        return TYPE;
    }
}
