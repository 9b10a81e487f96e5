/*
 * Payload a client sends to ask for an upgrade of the solar array at a block position; it carries
 * only that position.
 */
package com.fenravan.iv.net.c2s.solararray;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SolarArrayUpgradeC2S(BlockPos pos) implements CustomPacketPayload {
    public static final Type<SolarArrayUpgradeC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "solar_array_upgrade"));

    /**
     * A hand-written codec that encodes and decodes just the position through BlockPos's own
     * codec. The two methods must stay symmetric.
     */
    public static final StreamCodec<io.netty.buffer.ByteBuf, SolarArrayUpgradeC2S> STREAM_CODEC =
        new StreamCodec<>() {
            @Override public SolarArrayUpgradeC2S decode(io.netty.buffer.ByteBuf buf) {
                return new SolarArrayUpgradeC2S(BlockPos.STREAM_CODEC.decode(buf));
            }
            @Override public void encode(io.netty.buffer.ByteBuf buf, SolarArrayUpgradeC2S msg) {
                BlockPos.STREAM_CODEC.encode(buf, msg.pos());
            }
        };

    @Override
    public Type<SolarArrayUpgradeC2S> type() { return TYPE; }
}
