/*
 * Defines a network payload that carries a list of villages, each with its own list of demand
 * entries, together with a list of routes. STREAM_CODEC writes the villages list and then the
 * routes list, and ByteBufCodecs.list() prefixes each list with its element count. Each nested
 * record has its own codec that writes its fields in a fixed order and reads them back in that
 * same order. Any field that is added, removed or reordered must therefore change encode and
 * decode together.
 */
package com.fenravan.iv.net.s2c.village;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenVillageTradeS2C(List<VillageEntry> villages, List<RouteEntry> routes) implements CustomPacketPayload {
    /**
     * The id under which this payload type is known; type() returns it for every instance.
     */
    public static final Type<OpenVillageTradeS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_village_trade"));

    public static final StreamCodec<ByteBuf, OpenVillageTradeS2C> STREAM_CODEC = new StreamCodec<>() {
        // Each list codec writes a VarInt element count followed by the elements. It is built
        // once, when the outer codec is created, rather than on every call.
        private final StreamCodec<ByteBuf, List<VillageEntry>> VILLAGES = VillageEntry.STREAM_CODEC.apply(ByteBufCodecs.list());
        private final StreamCodec<ByteBuf, List<RouteEntry>> ROUTES = RouteEntry.STREAM_CODEC.apply(ByteBufCodecs.list());

        @Override
        public OpenVillageTradeS2C decode(ByteBuf buf) {
            // Java evaluates constructor arguments left to right, so villages are read before
            // routes, matching the order in which encode writes them.
            return new OpenVillageTradeS2C(VILLAGES.decode(buf), ROUTES.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, OpenVillageTradeS2C msg) {
            VILLAGES.encode(buf, msg.villages());
            ROUTES.encode(buf, msg.routes());
        }
    };

    @Override
    public Type<OpenVillageTradeS2C> type() {
        return TYPE;
    }

    public record VillageEntry(
            long centerKey,
            String name,
            int tier,
            String tierName,
            int population,
            boolean urgent,
            long treasury,
            List<DemandEntry> demand
    ) {
        /**
         * Encodes the eight fields in declaration order. VAR_LONG and VAR_INT take fewer bytes for
         * small non-negative values, while a negative value costs the full width: 10 bytes for a
         * long and 5 for an int.
         */
        public static final StreamCodec<ByteBuf, VillageEntry> STREAM_CODEC = new StreamCodec<>() {
            private final StreamCodec<ByteBuf, List<DemandEntry>> DEMAND = DemandEntry.STREAM_CODEC.apply(ByteBufCodecs.list());

            @Override
            public VillageEntry decode(ByteBuf buf) {
                // Reads the fields in exactly the order encode writes them. The name is limited to
                // 64 characters and the tierName to 32, and a longer string fails decoding.
                return new VillageEntry(
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.stringUtf8(32).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        DEMAND.decode(buf)
                );
            }

            @Override
            public void encode(ByteBuf buf, VillageEntry msg) {
                // The write order must match decode. A name over 64 characters or a tierName over
                // 32 makes encoding throw rather than truncate.
                ByteBufCodecs.VAR_LONG.encode(buf, msg.centerKey());
                ByteBufCodecs.stringUtf8(64).encode(buf, msg.name());
                ByteBufCodecs.VAR_INT.encode(buf, msg.tier());
                ByteBufCodecs.stringUtf8(32).encode(buf, msg.tierName());
                ByteBufCodecs.VAR_INT.encode(buf, msg.population());
                ByteBufCodecs.BOOL.encode(buf, msg.urgent());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.treasury());
                // The demand list goes last, as a count followed by each DemandEntry.
                DEMAND.encode(buf, msg.demand());
            }
        };
    }

    public record DemandEntry(
            String itemId,
            String itemName,
            int perDay,
            int missing,
            long pricePerUnit,
            int urgencyOrdinal
    ) {
        /**
         * Both strings are capped at 128 characters. The counts and the price are variable-length
         * numbers, and urgencyOrdinal is sent as a plain int.
         */
        public static final StreamCodec<ByteBuf, DemandEntry> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public DemandEntry decode(ByteBuf buf) {
                return new DemandEntry(
                        ByteBufCodecs.stringUtf8(128).decode(buf),
                        ByteBufCodecs.stringUtf8(128).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf)
                );
            }

            @Override
            public void encode(ByteBuf buf, DemandEntry msg) {
                // Uses the same order as decode: the two strings, then perDay, missing,
                // pricePerUnit and urgencyOrdinal.
                ByteBufCodecs.stringUtf8(128).encode(buf, msg.itemId());
                ByteBufCodecs.stringUtf8(128).encode(buf, msg.itemName());
                ByteBufCodecs.VAR_INT.encode(buf, msg.perDay());
                ByteBufCodecs.VAR_INT.encode(buf, msg.missing());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.pricePerUnit());
                ByteBufCodecs.VAR_INT.encode(buf, msg.urgencyOrdinal());
            }
        };
    }

    public record RouteEntry(
            String routeId,
            long villageCenterKey,
            String villageName,
            String itemName,
            int amountPerDay,
            long pricePerUnit,
            int daysRemaining,
            long totalEarned
    ) {
        /**
         * routeId and villageName are capped at 64 characters and itemName at 128. The other
         * fields are variable-length numbers, written in declaration order.
         */
        public static final StreamCodec<ByteBuf, RouteEntry> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public RouteEntry decode(ByteBuf buf) {
                // Reads in the same order that encode writes. Swapping the two 64-character
                // strings on one side only would still decode, but it would silently exchange
                // their values.
                return new RouteEntry(
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        ByteBufCodecs.stringUtf8(128).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf)
                );
            }

            @Override
            public void encode(ByteBuf buf, RouteEntry msg) {
                ByteBufCodecs.stringUtf8(64).encode(buf, msg.routeId());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.villageCenterKey());
                ByteBufCodecs.stringUtf8(64).encode(buf, msg.villageName());
                ByteBufCodecs.stringUtf8(128).encode(buf, msg.itemName());
                ByteBufCodecs.VAR_INT.encode(buf, msg.amountPerDay());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.pricePerUnit());
                ByteBufCodecs.VAR_INT.encode(buf, msg.daysRemaining());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.totalEarned());
            }
        };
    }
}
