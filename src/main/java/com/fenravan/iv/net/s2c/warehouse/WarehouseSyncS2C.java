/*
 * Sends a snapshot of one warehouse's state to the client: its position, chest positions as longs,
 * route and worker strings, and five ints for two selection values, a cost, an upgrade level and a
 * worker cap. The codec built with StreamCodec.of writes each list as a VarInt length followed by
 * its elements, then the five ints as fixed four-byte values. The decoder reads them back in the
 * same order into new ArrayLists. Adding or reordering a field means changing both lambdas the
 * same way.
 */
package com.fenravan.iv.net.s2c.warehouse;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WarehouseSyncS2C(BlockPos pos,
                               java.util.List<Long> chestList,
                               java.util.List<String> routeList,
                               java.util.List<String> workers,
                               int selSrc,
                               int selDst,
                               int cost,
                               int upgradeLevel,
                               int maxWorkers) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WarehouseSyncS2C> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_sync")
    );

    public static final StreamCodec<ByteBuf, WarehouseSyncS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                BlockPos.STREAM_CODEC.encode(buf, msg.pos());
                // Chest positions are sent as packed longs
                ByteBufCodecs.VAR_INT.encode(buf, msg.chestList().size());
                // Each long is VarLong-encoded, so its byte count grows with magnitude, and a null
                // element would throw NullPointerException when it is unboxed here.
                for (Long pos : msg.chestList()) ByteBufCodecs.VAR_LONG.encode(buf, pos);

                ByteBufCodecs.VAR_INT.encode(buf, msg.routeList().size());
                for (String r : msg.routeList()) ByteBufCodecs.STRING_UTF8.encode(buf, r);

                ByteBufCodecs.VAR_INT.encode(buf, msg.workers().size());
                for (String w : msg.workers()) ByteBufCodecs.STRING_UTF8.encode(buf, w);

                // These use fixed-width INT rather than VarInt, so each always takes four bytes,
                // and a negative value such as -1 costs no more than a positive one.
                ByteBufCodecs.INT.encode(buf, msg.selSrc());
                ByteBufCodecs.INT.encode(buf, msg.selDst());
                ByteBufCodecs.INT.encode(buf, msg.cost());
                ByteBufCodecs.INT.encode(buf, msg.upgradeLevel());
                ByteBufCodecs.INT.encode(buf, msg.maxWorkers());
            },
            (buf) -> {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);

                int chestSize = ByteBufCodecs.VAR_INT.decode(buf);
                java.util.List<Long> chestList = new java.util.ArrayList<>();
                // The decoder relies on the sent size: a chestSize of 3 reads exactly three
                // VarLongs before it moves on to the route count.
                for (int i = 0; i < chestSize; i++) chestList.add(ByteBufCodecs.VAR_LONG.decode(buf));

                int routeSize = ByteBufCodecs.VAR_INT.decode(buf);
                java.util.List<String> routeList = new java.util.ArrayList<>();
                for (int i = 0; i < routeSize; i++) routeList.add(ByteBufCodecs.STRING_UTF8.decode(buf));

                int wSize = ByteBufCodecs.VAR_INT.decode(buf);
                java.util.List<String> workers = new java.util.ArrayList<>();
                for (int i = 0; i < wSize; i++) workers.add(ByteBufCodecs.STRING_UTF8.decode(buf));

                int selSrc = ByteBufCodecs.INT.decode(buf);
                int selDst = ByteBufCodecs.INT.decode(buf);
                int cost = ByteBufCodecs.INT.decode(buf);
                int upgradeLevel = ByteBufCodecs.INT.decode(buf);
                int maxWorkers = ByteBufCodecs.INT.decode(buf);

                return new WarehouseSyncS2C(pos, chestList, routeList, workers, selSrc, selDst, cost, upgradeLevel, maxWorkers);
            }
    );

    @Override
    public CustomPacketPayload.Type<WarehouseSyncS2C> type() {
        return TYPE;
    }
}
