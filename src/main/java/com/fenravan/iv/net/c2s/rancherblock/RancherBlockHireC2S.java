/*
 * Client-to-server payload that pairs a ranch block position with a rancher name, registered as
 * "intelligentvillagers:rancher_hire". It only carries data and defines no handler.
 */
package com.fenravan.iv.net.c2s.rancherblock;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RancherBlockHireC2S(BlockPos ranchPos, String rancherName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RancherBlockHireC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_hire"));
    /**
     * Encodes the position first, then the name, in declaration order. stringUtf8(512) caps the
     * name at 512 characters. A longer name makes encoding or decoding throw rather than being cut
     * short.
     */
    public static final StreamCodec<ByteBuf, RancherBlockHireC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RancherBlockHireC2S::ranchPos,
                    ByteBufCodecs.stringUtf8(512), RancherBlockHireC2S::rancherName,
                    RancherBlockHireC2S::new);

    @Override
    public Type<RancherBlockHireC2S> type() {
        return TYPE;
    }
}
