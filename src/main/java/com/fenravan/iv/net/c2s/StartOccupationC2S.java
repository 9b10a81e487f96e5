/*
 * Asks the server to start an occupation against the defender identified by a UUID. Unlike the
 * other payloads in this package it is a plain class with a public final field, and the codec
 * carries the UUID in its text form.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class StartOccupationC2S implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "start_occupation_c2s");
    public static final Type<StartOccupationC2S> TYPE = new Type<>(ID);
    
    public static final StreamCodec<ByteBuf, StartOccupationC2S> CODEC = StreamCodec.composite(
        ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString),
        packet -> packet.defenderUUID,
        StartOccupationC2S::new
    );

    public final UUID defenderUUID;

    public StartOccupationC2S(UUID defenderUUID) {
        this.defenderUUID = defenderUUID;
    }

    @Override
    public Type<StartOccupationC2S> type() {
        return TYPE;
    }
}
