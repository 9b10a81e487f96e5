/*
 * Asks to give an alliance member a new AllianceRank, sending the member's UUID and the rank as
 * two length-capped UTF-8 strings.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import com.fenravan.iv.diplomacy.AllianceRank;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChangeAllianceMemberRankC2S(UUID memberUUID, AllianceRank newRank) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ChangeAllianceMemberRankC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "change_alliance_member_rank"));
    /**
     * The rank is sent by its enum name and read back with valueOf. Renaming a constant breaks old
     * names, while reordering does not. An unknown name throws IllegalArgumentException during
     * decode.
     */
    public static final StreamCodec<ByteBuf, ChangeAllianceMemberRankC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString), ChangeAllianceMemberRankC2S::memberUUID, ByteBufCodecs.stringUtf8(512).map(AllianceRank::valueOf, Enum::name), ChangeAllianceMemberRankC2S::newRank, ChangeAllianceMemberRankC2S::new);

    public CustomPacketPayload.Type<ChangeAllianceMemberRankC2S> type() {
        return TYPE;
    }
}
