/*
 * Defines a client-to-server payload that names a prison by its marker position plus a prison type
 * string. A hand-written codec serializes both fields in a fixed order, and the TYPE id ties the
 * payload to that codec when it is registered.
 */
package com.fenravan.iv.net.c2s.prison;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: upgrade request for the prison at a marker position. */
public record PrisonUpgradeC2S(BlockPos markerPos, String prisonType) implements CustomPacketPayload
{
    /**
     * Channel id intelligentvillagers:prison_upgrade, which both sides must register identically
     * for the payload to be routed.
     */
    public static final CustomPacketPayload.Type<PrisonUpgradeC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers","prison_upgrade"));
    public static final StreamCodec<ByteBuf, PrisonUpgradeC2S> STREAM_CODEC =
        new StreamCodec<>() {
            // Decode reads the position before the string, mirroring encode; changing the order on
            // only one side would misread every packet.
            @Override public PrisonUpgradeC2S decode(ByteBuf buf) {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                // The 512-character cap applies on both sides, so an oversized type string fails
                // to encode or decode instead of being cut short.
                String type = ByteBufCodecs.stringUtf8(512).decode(buf);
                return new PrisonUpgradeC2S(pos, type);
            }
            @Override public void encode(ByteBuf buf, PrisonUpgradeC2S msg) {
                BlockPos.STREAM_CODEC.encode(buf, msg.markerPos());
                ByteBufCodecs.stringUtf8(512).encode(buf, msg.prisonType());
            }
        };
    @Override public CustomPacketPayload.Type<PrisonUpgradeC2S> type() { return TYPE; }
}
