/*
 * Sends a set of village center positions to the client as an int count followed by each position
 * packed into one long with BlockPos.asLong and restored with BlockPos.of.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncVillageCentersS2C(Set<BlockPos> villageCenters) implements CustomPacketPayload {
    public static final Type<SyncVillageCentersS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "sync_village_centers"));

    public static final StreamCodec<ByteBuf, SyncVillageCentersS2C> CODEC = new StreamCodec<ByteBuf, SyncVillageCentersS2C>() {
        @Override
        public void encode(ByteBuf buf, SyncVillageCentersS2C packet) {
            // The count is a fixed four-byte int rather than a VarInt, and decode must read it
            // with readInt to stay aligned.
            buf.writeInt(packet.villageCenters.size());
            for (BlockPos pos : packet.villageCenters) {
                buf.writeLong(pos.asLong());
            }
        }

        @Override
        public SyncVillageCentersS2C decode(ByteBuf buf) {
            int size = buf.readInt();
            // Decoded positions go into a HashSet, so repeated longs would collapse and the
            // resulting set could be smaller than size.
            Set<BlockPos> centers = new HashSet<>(size);
            for (int i = 0; i < size; i++) {
                centers.add(BlockPos.of(buf.readLong()));
            }
            return new SyncVillageCentersS2C(centers);
        }
    };

    @Override
    public Type<SyncVillageCentersS2C> type() {
        return TYPE;
    }
}
