/*
 * Sends only a farm block position to the server. No on or off value is included, so the packet
 * names the farm but does not carry the new replant state.
 */
package com.fenravan.iv.net.c2s.farm;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: toggles replanting of the farm at farmPos.
 */
public record FarmToggleReplantC2S(BlockPos farmPos) implements CustomPacketPayload {

    public static final Type<FarmToggleReplantC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farm_toggle_replant"));

    /**
     * Encodes and decodes just the position, so the layout is identical to the other
     * single-position farm payloads.
     */
    public static final StreamCodec<ByteBuf, FarmToggleReplantC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, FarmToggleReplantC2S::farmPos,
            FarmToggleReplantC2S::new);

    @Override
    public Type<FarmToggleReplantC2S> type() { return TYPE; }
}
