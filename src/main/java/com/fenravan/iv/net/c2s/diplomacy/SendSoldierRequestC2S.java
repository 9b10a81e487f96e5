/*
 * Defines the payload asking one player for soldiers, split into melee, archer and crossbow
 * counts, with its routing id and codec.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SendSoldierRequestC2S(UUID targetPlayer, int meleeCount, int archerCount, int crossbowCount) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SendSoldierRequestC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "send_soldier_request"));
    /**
     * The target UUID goes first through the general string Codec, then the three counts as fixed
     * four-byte ints in record order. Decode must read them the same way, and the codec puts no
     * limit on negative or very large counts.
     */
    public static final StreamCodec<ByteBuf, SendSoldierRequestC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.fromCodec(Codec.STRING.xmap(UUID::fromString, UUID::toString)),
            SendSoldierRequestC2S::targetPlayer,
            ByteBufCodecs.INT,
            SendSoldierRequestC2S::meleeCount,
            ByteBufCodecs.INT,
            SendSoldierRequestC2S::archerCount,
            ByteBufCodecs.INT,
            SendSoldierRequestC2S::crossbowCount,
            SendSoldierRequestC2S::new
    );

    @Override
    public CustomPacketPayload.Type<SendSoldierRequestC2S> type() {
        return TYPE;
    }
}
