/*
 * Sends a farm's state to a client in one payload: its position, farmer names, a map from crop
 * name to count and up to two area corners. The custom codec writes these in a fixed sequence and
 * decode reads them back in the same sequence, so any field added or moved must change both
 * methods together. A missing corner travels as a false flag with no position after it.
 */
package com.fenravan.iv.net.s2c.farm;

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

/**
 * Sync payload for a farm: its farmers, per-crop counts and two
 * optional area corners, where null means the corner is unset.
 */
public record FarmSyncS2C(BlockPos farmPos, List<String> farmers, Map<String, Integer> cropCounts, BlockPos area1, BlockPos area2) implements CustomPacketPayload {
    public static final Type<FarmSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farm_sync"));
    public static final StreamCodec<ByteBuf, FarmSyncS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, FarmSyncS2C packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.farmPos);
            ByteBufCodecs.VAR_INT.encode(buf, packet.farmers.size());
            for (String name : packet.farmers) {
                ByteBufCodecs.STRING_UTF8.encode(buf, name);
            }
            // Each crop entry is a UTF-8 key followed by a VarInt count; entries go out in
            // whatever order the map iterates, which decode does not rely on since it rebuilds a
            // map.
            ByteBufCodecs.VAR_INT.encode(buf, packet.cropCounts.size());
            for (Map.Entry<String, Integer> entry : packet.cropCounts.entrySet()) {
                ByteBufCodecs.STRING_UTF8.encode(buf, entry.getKey());
                ByteBufCodecs.VAR_INT.encode(buf, entry.getValue());
            }
            // The flag comes before the corner so decode knows whether a position follows; an
            // unset corner costs one byte, a set corner one byte plus the encoded position.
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
        public FarmSyncS2C decode(ByteBuf buf) {
            BlockPos farmPos = BlockPos.STREAM_CODEC.decode(buf);
            int farmerCount = ByteBufCodecs.VAR_INT.decode(buf);
            List<String> farmers = new ArrayList<>();
            for (int i = 0; i < farmerCount; i++) {
                farmers.add(ByteBufCodecs.STRING_UTF8.decode(buf));
            }
            int cropCountSize = ByteBufCodecs.VAR_INT.decode(buf);
            // A new HashMap is built here, so the sender's iteration order is not kept, and a key
            // repeated in the stream would keep its later value.
            Map<String, Integer> cropCounts = new HashMap<>();
            for (int i = 0; i < cropCountSize; i++) {
                String key = ByteBufCodecs.STRING_UTF8.decode(buf);
                int value = ByteBufCodecs.VAR_INT.decode(buf);
                cropCounts.put(key, value);
            }
            // Each corner stays null unless its flag reads true, matching the null-means-unset
            // rule of the record.
            BlockPos area1 = null;
            if (buf.readBoolean()) {
                area1 = BlockPos.STREAM_CODEC.decode(buf);
            }
            BlockPos area2 = null;
            if (buf.readBoolean()) {
                area2 = BlockPos.STREAM_CODEC.decode(buf);
            }
            return new FarmSyncS2C(farmPos, farmers, cropCounts, area1, area2);
        }
    };

    @Override
    public Type<FarmSyncS2C> type() {
        return TYPE;
    }
}
