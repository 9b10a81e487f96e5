/*
 * Defines the field-less payload that signals leaving the current alliance, plus its routing id
 * and codec.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: spieler verlässt seine aktuelle Allianz.
 */
public record LeaveAllianceC2S() implements CustomPacketPayload {

    public static final Type<LeaveAllianceC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "leave_alliance"));

    /**
     * A unit codec writes no bytes, and each decode yields this one shared instance, which is
     * enough because the record has no components to carry.
     */
    public static final StreamCodec<ByteBuf, LeaveAllianceC2S> STREAM_CODEC = StreamCodec.unit(new LeaveAllianceC2S());

    @Override
    public Type<LeaveAllianceC2S> type() {
        return TYPE;
    }
}
