/*
 * Client-to-server payload carrying a restaurant position and a worker type string, asking to hire
 * a worker there. It declares only its id and codec; which type strings are accepted is decided by
 * the handler it is registered with.
 */
package com.fenravan.iv.net.c2s.restaurant;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HireRestaurantWorkerC2S(BlockPos blockPos, String workerType) implements CustomPacketPayload {
    /**
     * Routing id for this payload, separate from the fire-worker channel.
     */
    public static final CustomPacketPayload.Type<HireRestaurantWorkerC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hire_restaurant_worker"));

    /**
     * Position first, then the worker type as a UTF-8 string of at most 512 characters.
     */
    public static final StreamCodec<ByteBuf, HireRestaurantWorkerC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, HireRestaurantWorkerC2S::blockPos,
            ByteBufCodecs.stringUtf8(512), HireRestaurantWorkerC2S::workerType,
            HireRestaurantWorkerC2S::new
    );

    @Override
    public CustomPacketPayload.Type<HireRestaurantWorkerC2S> type() {
        return TYPE;
    }
}
