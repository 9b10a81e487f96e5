/*
 * Sends the server an order to launch a conquest from one city against another, with the soldiers
 * chosen by name and a flag for auto mode. The wire form is two UUIDs, a var-int soldier count,
 * the names, and finally the auto-mode boolean.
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

/**
 * C2S: Launch a conquest.
 * The attackerCityUUID is from which the expedition departs, targetCityUUID is the conquest target.
 * isAutoMode selects the auto mode.
 */
public record StartConquestC2S(
        UUID attackerCityUUID,
        UUID targetCityUUID,
        List<String> soldierNames,
        boolean isAutoMode
) implements CustomPacketPayload {

    public static final Type<StartConquestC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "start_conquest"));
    /**
     * Decode rejects any declared soldier count above this before the list is allocated.
     */
    private static final int MAX_SOLDIERS = 128;
    private static final int MAX_SOLDIER_NAME_LEN = 64;

    public static final StreamCodec<FriendlyByteBuf, StartConquestC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public StartConquestC2S decode(FriendlyByteBuf buf) {
            UUID attackerUUID = buf.readUUID();
            UUID targetUUID = buf.readUUID();
            int soldierCount = buf.readVarInt();
            // A negative var-int, or one above 128, throws a DecoderException and aborts decoding;
            // 0 gives an empty soldier list.
            if (soldierCount < 0 || soldierCount > MAX_SOLDIERS) {
                throw new DecoderException("StartConquestC2S.soldierCount out of range: " + soldierCount);
            }
            List<String> soldiers = new ArrayList<>(soldierCount);
            for (int i = 0; i < soldierCount; i++) {
                soldiers.add(buf.readUtf(MAX_SOLDIER_NAME_LEN));
            }
            // The boolean sits after the variable-length name list, so it can only be read once
            // every name has been consumed. Encode writes it last for the same reason.
            boolean autoMode = buf.readBoolean();
            return new StartConquestC2S(attackerUUID, targetUUID, soldiers, autoMode);
        }

        @Override
        public void encode(FriendlyByteBuf buf, StartConquestC2S packet) {
            buf.writeUUID(packet.attackerCityUUID);
            buf.writeUUID(packet.targetCityUUID);
            buf.writeVarInt(packet.soldierNames.size());
            for (String s : packet.soldierNames) buf.writeUtf(s, MAX_SOLDIER_NAME_LEN);
            buf.writeBoolean(packet.isAutoMode);
        }
    };

    @Override
    public Type<StartConquestC2S> type() {
        return TYPE;
    }
}
