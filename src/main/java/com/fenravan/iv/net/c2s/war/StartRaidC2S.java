/*
 * Sends the server a raid order from one city against another, with a map that pairs each chest
 * position, sent as a string, with the soldier name assigned to it. Decoding caps the number of
 * pairs and the length of each string before it fills a HashMap.
 */
package com.fenravan.iv.net.c2s.war;

import io.netty.handler.codec.DecoderException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The map's keys are chest-position strings and its values are soldier names, which is the order
 * each pair is written and read.
 */
public record StartRaidC2S(
        UUID attackerCityUUID,
        UUID targetCityUUID,
        Map<String, String> soldierToChestAssignments  // Chest Position -> Soldat
) implements CustomPacketPayload {

    public static final Type<StartRaidC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "start_raid"));
    /**
     * Caps the pair count a decoder will accept. Each pair is then a chest string of at most 64
     * characters and a name of at most 64.
     */
    private static final int MAX_ASSIGNMENTS = 128;
    private static final int MAX_CHEST_POS_LEN = 64;
    private static final int MAX_SOLDIER_NAME_LEN = 64;

    public static final StreamCodec<FriendlyByteBuf, StartRaidC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public StartRaidC2S decode(FriendlyByteBuf buf) {
            UUID attackerUUID = buf.readUUID();
            UUID targetUUID = buf.readUUID();
            int assignmentCount = buf.readVarInt();
            if (assignmentCount < 0 || assignmentCount > MAX_ASSIGNMENTS) {
                throw new DecoderException("StartRaidC2S.assignmentCount out of range: " + assignmentCount);
            }
            Map<String, String> assignments = new HashMap<>(assignmentCount);
            for (int i = 0; i < assignmentCount; i++) {
                String chestPos = buf.readUtf(MAX_CHEST_POS_LEN);
                String soldierName = buf.readUtf(MAX_SOLDIER_NAME_LEN);
                // Keys are unique, so if a packet repeats a chest position, the later soldier name
                // replaces the earlier one and the map ends up smaller than the count read.
                assignments.put(chestPos, soldierName);
            }
            return new StartRaidC2S(attackerUUID, targetUUID, assignments);
        }

        @Override
        public void encode(FriendlyByteBuf buf, StartRaidC2S packet) {
            buf.writeUUID(packet.attackerCityUUID);
            buf.writeUUID(packet.targetCityUUID);
            buf.writeVarInt(packet.soldierToChestAssignments.size());
            for (Map.Entry<String, String> entry : packet.soldierToChestAssignments.entrySet()) {
                buf.writeUtf(entry.getKey(), MAX_CHEST_POS_LEN);   // Chest Position (String serialisiert)
                buf.writeUtf(entry.getValue(), MAX_SOLDIER_NAME_LEN); // Soldatenname
            }
        }
    };

    @Override
    public Type<StartRaidC2S> type() {
        return TYPE;
    }
}
