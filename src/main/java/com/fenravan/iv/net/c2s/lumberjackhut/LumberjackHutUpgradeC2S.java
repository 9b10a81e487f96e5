/*
 * Carries a block position from client to server as an upgrade request for the Lumberjack Hut at
 * that spot. The upgrade level is not part of the payload.
 */
package com.fenravan.iv.net.c2s.lumberjackhut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: upgrade request for the Lumberjack Hut at hutPos.
 */
public record LumberjackHutUpgradeC2S(BlockPos hutPos) implements CustomPacketPayload {

    /**
     * The lumberjackhut_upgrade id routes this payload on the wire.
     */
    public static final Type<LumberjackHutUpgradeC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjackhut_upgrade"));

    /**
     * This codec writes and reads only hutPos, using the vanilla BlockPos codec.
     */
    public static final StreamCodec<ByteBuf, LumberjackHutUpgradeC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, LumberjackHutUpgradeC2S::hutPos,
            LumberjackHutUpgradeC2S::new);

    @Override
    public Type<LumberjackHutUpgradeC2S> type() { return TYPE; }
}
