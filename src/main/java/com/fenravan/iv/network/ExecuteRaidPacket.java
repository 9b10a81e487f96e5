/*
 * Payload naming one raid plan by its UUID under the execute_raid id.
 */
package com.fenravan.iv.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ExecuteRaidPacket(UUID planId) implements CustomPacketPayload {
    /**
     * The UUID is sent as its UTF-8 string form and parsed back with UUID.fromString, so decoding
     * a malformed string throws instead of producing a packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExecuteRaidPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
        ExecuteRaidPacket::planId,
        ExecuteRaidPacket::new
    );

    public static final Type<ExecuteRaidPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "execute_raid")
    );

    @Override
    public Type<ExecuteRaidPacket> type() {
        return TYPE;
    }
}
