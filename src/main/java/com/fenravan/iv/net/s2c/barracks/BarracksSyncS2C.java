/*
 * Syncs a barracks position's state to the client: its level, costs for three recruit kinds and an
 * upgrade, the used and total capacity, and occupant names. Every number is a varint, written and
 * read in one fixed order, followed by a count and that many UTF strings.
 */
package com.fenravan.iv.net.s2c.barracks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BarracksSyncS2C(BlockPos pos, int level, int costSoldier, int costArcher, int costCrossbow, int costUpgrade, int used, int capacity, List<String> occupants) implements CustomPacketPayload {
    public static final Type<BarracksSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BarracksSyncS2C> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> {
            buf.writeBlockPos(v.pos());
            buf.writeVarInt(v.level());
            buf.writeVarInt(v.costSoldier());
            buf.writeVarInt(v.costArcher());
            buf.writeVarInt(v.costCrossbow());
            buf.writeVarInt(v.costUpgrade());
            buf.writeVarInt(v.used());
            buf.writeVarInt(v.capacity());
            // The occupant count comes before the strings so the reader knows how many to read.
            buf.writeVarInt(v.occupants().size());
            // writeUtf without a length argument applies the default limit of 32767 characters,
            // and a longer name throws while encoding.
            for (String s : v.occupants()) buf.writeUtf(s);
        },
        buf -> {
            // The reads mirror the writes one for one. Reordering either side shifts every later
            // field; for example, swapping used and capacity would show 8 used of 3 when the
            // server sent 3 of 8.
            BlockPos pos = buf.readBlockPos();
            int level = buf.readVarInt();
            int costSoldier = buf.readVarInt();
            int costArcher = buf.readVarInt();
            int costCrossbow = buf.readVarInt();
            int costUpgrade = buf.readVarInt();
            int used = buf.readVarInt();
            int capacity = buf.readVarInt();
            int n = buf.readVarInt();
            // An empty occupant list arrives as n = 0, so the loop is skipped and an empty list is
            // returned.
            List<String> list = new ArrayList<>();
            for (int i = 0; i < n; i++) list.add(buf.readUtf());
            return new BarracksSyncS2C(pos, level, costSoldier, costArcher, costCrossbow, costUpgrade, used, capacity, list);
        }
    );
    @Override public Type<BarracksSyncS2C> type() { return TYPE; }
}
