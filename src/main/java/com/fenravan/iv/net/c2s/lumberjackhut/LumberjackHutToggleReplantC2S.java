/*
 * Asks the server to flip replant mode for the Lumberjack Hut at the given position. The payload
 * is only the position, so the new mode is not sent and is left to whoever receives it.
 */
package com.fenravan.iv.net.c2s.lumberjackhut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: toggle replant mode of the Lumberjack Hut at hutPos.
 */
public record LumberjackHutToggleReplantC2S(BlockPos hutPos) implements CustomPacketPayload {

    /**
     * This id keeps the toggle distinct from the sync, scan and upgrade payloads, which share the
     * same shape.
     */
    public static final Type<LumberjackHutToggleReplantC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjackhut_toggle_replant"));

    /**
     * This codec encodes the one BlockPos field and decodes it back into a new record.
     */
    public static final StreamCodec<ByteBuf, LumberjackHutToggleReplantC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, LumberjackHutToggleReplantC2S::hutPos,
            LumberjackHutToggleReplantC2S::new);

    @Override
    public Type<LumberjackHutToggleReplantC2S> type() { return TYPE; }
}
