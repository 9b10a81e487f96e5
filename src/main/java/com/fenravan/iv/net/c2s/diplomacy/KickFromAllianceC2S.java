/*
 * Defines the payload a client sends to have one player, given by UUID, removed from an alliance,
 * with its routing id and codec.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: Leader wirft einen Spieler aus der Allianz.
 */
public record KickFromAllianceC2S(UUID targetPlayer) implements CustomPacketPayload {

    public static final Type<KickFromAllianceC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "kick_from_alliance"));

    /**
     * Unlike most sibling payloads, the UUID is written in binary form through UUIDUtil rather
     * than as text, so decoding involves no string parsing.
     */
    public static final StreamCodec<ByteBuf, KickFromAllianceC2S> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, KickFromAllianceC2S::targetPlayer,
            KickFromAllianceC2S::new);

    @Override
    public Type<KickFromAllianceC2S> type() {
        return TYPE;
    }
}
