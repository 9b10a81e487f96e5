/*
 * Client-to-server payload that carries only a ranch block position, under the id
 * "intelligentvillagers:rancher_hire_worker". It defines no handle method, so the reaction to it
 * is not part of this record.
 */
package com.fenravan.iv.net.c2s.rancher;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RancherHireWorkerC2S(BlockPos ranchPos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RancherHireWorkerC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_hire_worker"));
    /**
     * Encodes exactly one BlockPos. The sender and the receiver must both use this single-field
     * layout.
     */
    public static final StreamCodec<FriendlyByteBuf, RancherHireWorkerC2S> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, RancherHireWorkerC2S::ranchPos, RancherHireWorkerC2S::new);

    @Override
    public Type<RancherHireWorkerC2S> type() {
        return TYPE;
    }
}
