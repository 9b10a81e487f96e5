/*
 * Sends the server an attack order naming the attacking city, the target city and the soldiers to
 * send, each city by UUID and each soldier by name. The codec writes both UUIDs, then a count,
 * then that many length-capped strings; decoding checks the count before it allocates the list.
 */
package com.fenravan.iv.net.c2s.war;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StartAttackC2S(
        UUID attackerCityUUID,
        UUID targetCityUUID,
        List<String> soldierNames
) implements CustomPacketPayload {

    public static final Type<StartAttackC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "start_attack"));
    /**
     * Upper bound on the declared soldier count, checked in decode before the list is allocated so
     * that a large declared count cannot size a huge list.
     */
    private static final int MAX_SOLDIERS = 128;
    private static final int MAX_SOLDIER_NAME_LEN = 64;

    public static final StreamCodec<FriendlyByteBuf, StartAttackC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public StartAttackC2S decode(FriendlyByteBuf buf) {
            UUID attackerUUID = buf.readUUID();
            UUID targetUUID = buf.readUUID();
            // A var-int count outside 0..128, such as 200, aborts decoding with a
            // DecoderException; 0 is accepted and yields an empty list.
            int soldierCount = buf.readVarInt();
            if (soldierCount < 0 || soldierCount > MAX_SOLDIERS) {
                throw new DecoderException("StartAttackC2S.soldierCount out of range: " + soldierCount);
            }
            List<String> soldiers = new ArrayList<>(soldierCount);
            for (int i = 0; i < soldierCount; i++) {
                soldiers.add(buf.readUtf(MAX_SOLDIER_NAME_LEN));
            }
            return new StartAttackC2S(attackerUUID, targetUUID, soldiers);
        }

        @Override
        public void encode(FriendlyByteBuf buf, StartAttackC2S packet) {
            buf.writeUUID(packet.attackerCityUUID);
            buf.writeUUID(packet.targetCityUUID);
            buf.writeVarInt(packet.soldierNames.size());
            // Each name is written with the same 64-character limit that decode reads with, so a
            // longer name fails here on the sending side.
            for (String s : packet.soldierNames) buf.writeUtf(s, MAX_SOLDIER_NAME_LEN);
        }
    };

    @Override
    public Type<StartAttackC2S> type() {
        return TYPE;
    }
}
