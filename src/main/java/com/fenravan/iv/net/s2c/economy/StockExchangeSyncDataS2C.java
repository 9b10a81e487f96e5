/*
 * Sends a full stock exchange snapshot for one exchange block and writes it into the player's open
 * StockExchangeMenu. Per-stock values travel as parallel lists where index i refers to the same
 * stock, alongside the balance, a portfolio map, limit orders, chart points, a timeframe, news
 * tags and archived news lists. CODEC writes these in record order in several wire formats:
 * count-prefixed lists, a VarInt-sized map from createMapCodec, LimitOrder's own list codec, and a
 * four-byte count for the archive. handle matches the menu by block position before copying
 * anything.
 */
package com.fenravan.iv.net.s2c.economy;

import com.fenravan.iv.economy.stock.LimitOrder;
import com.fenravan.iv.world.inventory.StockExchangeMenu;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StockExchangeSyncDataS2C(
        BlockPos pos,
        List<String> stockIds,
        List<String> stockNames,
        List<String> stockTypes,
        List<Double> currentPrices,
        List<Double> priceChanges,
        List<Double> availableShares,
        List<Double> totalShares,
        long playerBalance,
        Map<String, Double> playerPortfolio,
        List<LimitOrder> playerLimitOrders,
        List<Double> chartData,
        String chartTimeframe,
        List<CompoundTag> currentNewsTags,
        List<ListTag> archiveTags
) implements CustomPacketPayload {
    public static final Type<StockExchangeSyncDataS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "stock_exchange_sync_data"));
    
    /**
     * Doubles are fixed eight-byte values, so the four per-stock number lists for ten stocks cost
     * 4 × (1 count byte + 80 bytes) = 324 bytes.
     */
    public static final StreamCodec<ByteBuf, StockExchangeSyncDataS2C> CODEC = new StreamCodec<>() {
        @Override
        public StockExchangeSyncDataS2C decode(ByteBuf buf) {
            // Decode order must mirror encode exactly, because a misplaced read shifts every later
            // field.
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            List<String> stockIds = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            List<String> stockNames = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            List<String> stockTypes = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            List<Double> currentPrices = ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).decode(buf);
            List<Double> priceChanges = ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).decode(buf);
            List<Double> availableShares = ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).decode(buf);
            List<Double> totalShares = ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).decode(buf);
            long playerBalance = ByteBufCodecs.VAR_LONG.decode(buf);
            
            // Decode player portfolio as map
            Map<String, Double> playerPortfolio = createMapCodec().decode(buf);
            
            // Limit orders use the codec that LimitOrder supplies, so any change to that codec
            // changes this packet's layout too.
            List<LimitOrder> playerLimitOrders = LimitOrder.LIST_CODEC.decode(buf);
            List<Double> chartData = ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).decode(buf);
            String chartTimeframe = ByteBufCodecs.STRING_UTF8.decode(buf);
            List<CompoundTag> currentNewsTags = ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()).decode(buf);
            
            // The archive count is a fixed four-byte int matching buf.writeInt in encode, unlike
            // the VarInt counts used elsewhere, so readInt and writeInt must stay paired.
            int archiveSize = buf.readInt();
            List<ListTag> archiveTags = new ArrayList<>();
            for (int i = 0; i < archiveSize; i++) {
                // ByteBufCodecs.TAG reads a tag of any type, so each element is cast back to
                // ListTag. encode only ever writes elements of archiveTags, which is typed
                // List<ListTag>.
                archiveTags.add((ListTag) ByteBufCodecs.TAG.decode(buf));
            }
            
            return new StockExchangeSyncDataS2C(pos, stockIds, stockNames, stockTypes, currentPrices, priceChanges, availableShares, totalShares, playerBalance, playerPortfolio, playerLimitOrders, chartData, chartTimeframe, currentNewsTags, archiveTags);
        }
        
        @Override
        public void encode(ByteBuf buf, StockExchangeSyncDataS2C packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.pos);
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, packet.stockIds);
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, packet.stockNames);
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, packet.stockTypes);
            ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).encode(buf, packet.currentPrices);
            ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).encode(buf, packet.priceChanges);
            ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).encode(buf, packet.availableShares);
            ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).encode(buf, packet.totalShares);
            ByteBufCodecs.VAR_LONG.encode(buf, packet.playerBalance);
            
            // Encode player portfolio as map
            createMapCodec().encode(buf, packet.playerPortfolio);
            
            LimitOrder.LIST_CODEC.encode(buf, packet.playerLimitOrders);
            ByteBufCodecs.DOUBLE.apply(ByteBufCodecs.list()).encode(buf, packet.chartData);
            ByteBufCodecs.STRING_UTF8.encode(buf, packet.chartTimeframe);
            ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()).encode(buf, packet.currentNewsTags);
            // Three archived entries are written as the bytes 00 00 00 03, followed by three tags,
            // each with its type id ahead of its contents.
            buf.writeInt(packet.archiveTags.size());
            for (ListTag tag : packet.archiveTags) {
                ByteBufCodecs.TAG.encode(buf, tag);
            }
        }
    };
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Only applies when the player's open menu is a StockExchangeMenu at the same block position.
     * A snapshot for another exchange, or one arriving after the menu closed, is dropped.
     */
    public static void handle(StockExchangeSyncDataS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu currentMenu = context.player().containerMenu;
            if (currentMenu instanceof StockExchangeMenu menu && 
                menu.pos.equals(packet.pos)) {
                
                // Update client menu data
                menu.stockIds = packet.stockIds;
                menu.stockNames = packet.stockNames;
                menu.stockTypes = packet.stockTypes;
                menu.currentPrices = packet.currentPrices;
                menu.priceChanges = packet.priceChanges;
                menu.availableShares = packet.availableShares;
                menu.totalShares = packet.totalShares;
                menu.playerBalance = packet.playerBalance;
                // The portfolio is copied into a fresh HashMap so the menu owns its own map. The
                // other lists are handed over by reference from the decoded packet.
                menu.playerPortfolio = new HashMap<>(packet.playerPortfolio);
                menu.playerLimitOrders = packet.playerLimitOrders;
                menu.chartData = packet.chartData;
                menu.chartTimeframe = packet.chartTimeframe;
                menu.currentNewsTags = packet.currentNewsTags;
                menu.archiveTags = packet.archiveTags;
            }
        });
    }
    
    /**
     * Builds a new codec on each call. It writes a VarInt entry count, then each key as UTF-8
     * followed by its value as an eight-byte double. A portfolio {"ABC": 2.5} becomes count 1, the
     * length-prefixed string "ABC", then the double 2.5.
     */
    private static StreamCodec<ByteBuf, Map<String, Double>> createMapCodec() {
        return new StreamCodec<ByteBuf, Map<String, Double>>() {
            @Override
            public Map<String, Double> decode(ByteBuf buf) {
                int size = ByteBufCodecs.VAR_INT.decode(buf);
                Map<String, Double> map = new HashMap<>();
                // If the stream repeats a key, put keeps the later value and the map ends up with
                // fewer entries than size.
                for (int i = 0; i < size; i++) {
                    String key = ByteBufCodecs.STRING_UTF8.decode(buf);
                    double value = ByteBufCodecs.DOUBLE.decode(buf);
                    map.put(key, value);
                }
                return map;
            }
            
            @Override
            public void encode(ByteBuf buf, Map<String, Double> map) {
                ByteBufCodecs.VAR_INT.encode(buf, map.size());
                // Entries are written in HashMap iteration order, which carries no meaning, since
                // decode rebuilds an unordered HashMap.
                for (Map.Entry<String, Double> entry : map.entrySet()) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, entry.getKey());
                    ByteBufCodecs.DOUBLE.encode(buf, entry.getValue());
                }
            }
        };
    }
}
