/*
 * Defines the payload a client sends to hire a lumberjack from a hut screen, carrying the hut
 * position and a lumberjack name. Only the type id and the codec are defined here; no handle
 * method appears in the record.
 */
package com.fenravan.iv.net.c2s.lumberjack;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-to-Server packet to hire a lumberjack from the hut GUI.
 */
public record LumberjackHutHireC2S(BlockPos hutPos, String lumberjackName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LumberjackHutHireC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack_hire"));

    /**
     * The name is encoded after the position and is capped at 512 characters; a longer name makes
     * the codec reject the payload.
     */
    public static final StreamCodec<ByteBuf, LumberjackHutHireC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LumberjackHutHireC2S::hutPos,
            ByteBufCodecs.stringUtf8(512), LumberjackHutHireC2S::lumberjackName,
            LumberjackHutHireC2S::new
    );

    @Override
    public CustomPacketPayload.Type<LumberjackHutHireC2S> type() {
        return TYPE;
    }
}
