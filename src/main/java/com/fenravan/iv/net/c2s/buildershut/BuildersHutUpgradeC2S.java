/*
 * Client-to-server payload that names a builder's hut by position and requests its upgrade.
 */
package com.fenravan.iv.net.c2s.buildershut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BuildersHutUpgradeC2S(BlockPos hutPos) implements CustomPacketPayload {
    public static final Type<BuildersHutUpgradeC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "buildershut_upgrade"));
    /**
     * The codec carries the position alone, so the request holds no target level or cost.
     */
    public static final StreamCodec<ByteBuf, BuildersHutUpgradeC2S> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, BuildersHutUpgradeC2S::hutPos,
                    BuildersHutUpgradeC2S::new);
    @Override public Type<BuildersHutUpgradeC2S> type() { return TYPE; }
}
