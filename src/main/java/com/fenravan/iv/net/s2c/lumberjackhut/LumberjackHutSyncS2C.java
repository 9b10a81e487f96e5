/*
 * Sends the state of one lumberjack hut to the client: its position, its lumberjack names, an
 * integer count per string key, and two optional corner positions. Encode and decode must walk the
 * fields in the same fixed order. That order is the position, then a var-int name count and the
 * names, then a var-int entry count and key/value pairs, then a presence boolean before each
 * corner. The flags let either corner be null without shifting the bytes that follow.
 */
package com.fenravan.iv.net.s2c.lumberjackhut;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LumberjackHutSyncS2C(BlockPos hutPos, List<String> lumberjacks, Map<String, Integer> treeCounts, BlockPos area1, BlockPos area2) implements CustomPacketPayload {
    public static final Type<LumberjackHutSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjackhut_sync"));
    public static final StreamCodec<ByteBuf, LumberjackHutSyncS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, LumberjackHutSyncS2C packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.hutPos);
            ByteBufCodecs.VAR_INT.encode(buf, packet.lumberjacks.size());
            for (String name : packet.lumberjacks) {
                ByteBufCodecs.STRING_UTF8.encode(buf, name);
            }
            // Entries go out in the iteration order of the supplied map, and each key is followed
            // directly by its var-int value. Decode rebuilds them into a HashMap, so the client
            // gets no particular order.
            ByteBufCodecs.VAR_INT.encode(buf, packet.treeCounts.size());
            for (Map.Entry<String, Integer> entry : packet.treeCounts.entrySet()) {
                ByteBufCodecs.STRING_UTF8.encode(buf, entry.getKey());
                ByteBufCodecs.VAR_INT.encode(buf, entry.getValue());
            }
            // A one-byte flag comes before each corner so null can be sent. For example, area1 set
            // and area2 null writes true, the position, then false.
            buf.writeBoolean(packet.area1 != null);
            if (packet.area1 != null) {
                BlockPos.STREAM_CODEC.encode(buf, packet.area1);
            }
            buf.writeBoolean(packet.area2 != null);
            if (packet.area2 != null) {
                BlockPos.STREAM_CODEC.encode(buf, packet.area2);
            }
        }

        @Override
        public LumberjackHutSyncS2C decode(ByteBuf buf) {
            BlockPos hutPos = BlockPos.STREAM_CODEC.decode(buf);
            int lumberjackCount = ByteBufCodecs.VAR_INT.decode(buf);
            List<String> lumberjacks = new ArrayList<>();
            for (int i = 0; i < lumberjackCount; i++) {
                lumberjacks.add(ByteBufCodecs.STRING_UTF8.decode(buf));
            }
            int treeCountSize = ByteBufCodecs.VAR_INT.decode(buf);
            Map<String, Integer> treeCounts = new HashMap<>();
            for (int i = 0; i < treeCountSize; i++) {
                String key = ByteBufCodecs.STRING_UTF8.decode(buf);
                int value = ByteBufCodecs.VAR_INT.decode(buf);
                treeCounts.put(key, value);
            }
            // Each corner starts as null and stays null when the flag read back is false, matching
            // what the encoder skipped.
            BlockPos area1 = null;
            if (buf.readBoolean()) {
                area1 = BlockPos.STREAM_CODEC.decode(buf);
            }
            BlockPos area2 = null;
            if (buf.readBoolean()) {
                area2 = BlockPos.STREAM_CODEC.decode(buf);
            }
            return new LumberjackHutSyncS2C(hutPos, lumberjacks, treeCounts, area1, area2);
        }
    };

    @Override
    public Type<LumberjackHutSyncS2C> type() {
        return TYPE;
    }
}
