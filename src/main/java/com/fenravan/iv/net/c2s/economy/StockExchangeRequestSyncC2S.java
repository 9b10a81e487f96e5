/*
 * Answers a client's request for stock exchange screen data with a snapshot of the level's stock
 * market system, sent back to the requesting player in one sync packet. The handler runs on the
 * server thread and walks every stock once to build parallel lists of ids, names, types, prices,
 * percent changes and share counts. It then adds the player's holdings, the player's limit orders,
 * chart history for one stock and timeframe, and per-stock news. All per-stock lists share the
 * same index order, so entry i of each list describes the same stock. The block position and the
 * timeframe from the request are echoed back unchanged.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.stock.CityNews;
import com.fenravan.iv.economy.stock.LimitOrder;
import com.fenravan.iv.economy.stock.PlayerPortfolio;
import com.fenravan.iv.economy.stock.StockData;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.economy.StockExchangeSyncDataS2C;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * PACKET: Stock Exchange Request Sync (Client -> Server)
 * Requests full stock exchange data sync
 */
public record StockExchangeRequestSyncC2S(
        BlockPos pos,
        String timeframe,
        String stockId) implements CustomPacketPayload {
    /**
     * Identifies this payload on the network channel, and client and server register under the
     * same namespace and path.
     */
    public static final Type<StockExchangeRequestSyncC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "stock_exchange_request_sync"));

    /**
     * Wire order is position, then timeframe, then stock id. Each string is limited to 512
     * characters when encoded and decoded.
     */
    public static final StreamCodec<ByteBuf, StockExchangeRequestSyncC2S> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StockExchangeRequestSyncC2S::pos,
            ByteBufCodecs.stringUtf8(512), StockExchangeRequestSyncC2S::timeframe,
            ByteBufCodecs.stringUtf8(512), StockExchangeRequestSyncC2S::stockId,
            StockExchangeRequestSyncC2S::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final StockExchangeRequestSyncC2S packet, final IPayloadContext context) {
        // enqueueWork defers the body to the main server thread, so market data and player state
        // are read there and not on the network thread.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // Only a server-side player can be answered. Any other context player ends the handler
            // with no reply.
            if (!(contextPlayer instanceof ServerPlayer player))
                return;
            ServerLevel level = (ServerLevel) player.level();
            StockMarketSystem stockMarket = StockMarketSystem.get(level);

            // Get all stocks
            List<String> stockIds = new ArrayList<>();
            // These lists are appended to together inside one loop, so they always stay the same
            // length and index-aligned with stockIds.
            List<String> stockNames = new ArrayList<>();
            List<String> stockTypes = new ArrayList<>();
            List<Double> currentPrices = new ArrayList<>();
            List<Double> priceChanges = new ArrayList<>();
            List<Double> availableShares = new ArrayList<>();
            List<Double> totalShares = new ArrayList<>();

            for (var entry : stockMarket.getAllStocks().entrySet()) {
                String id = entry.getKey();
                StockData stock = entry.getValue();

                stockIds.add(id);
                stockNames.add(stock.getName());
                stockTypes.add(stock.getType().name());
                // The current price is widened to double to fit the shared list type used by the
                // sync packet.
                currentPrices.add((double) stock.getCurrentPrice());
                availableShares.add(stock.getAvailableShares());
                totalShares.add((double) stock.getDefinition().getTotalSupply());

                // Calculate price change
                double priceChange = 0.0;
                // The percent change compares the current price with the first entry of the
                // 24-hour history. For example, a first entry of 50 and a current price of 55
                // gives (55 - 50) / 50 * 100 = 10.0. An empty history or a first entry of zero or
                // less leaves the change at 0.0, which avoids dividing by zero.
                List<Double> history = stock.getHistory24h();
                if (!history.isEmpty()) {
                    double oldPrice = history.get(0);
                    if (oldPrice > 0) {
                        priceChange = ((stock.getCurrentPrice() - oldPrice) / oldPrice) * 100.0;
                    }
                }
                priceChanges.add(priceChange);
            }

            // Get player portfolio
            PlayerPortfolio portfolio = stockMarket.getPortfolio(player.getUUID());
            // The HashMap constructor copies the holdings, so the packet does not share the
            // portfolio's own map.
            Map<String, Double> portfolioMap = new HashMap<>(portfolio.getHoldings());

            // Get player limit orders
            List<LimitOrder> playerOrders = stockMarket.getPlayerLimitOrders(player.getUUID());

            // Get chart data for selected stock and timeframe
            List<Double> chartData = new ArrayList<>();
            // A chart is only built when the market has at least one stock. A null or empty
            // requested id falls back to the first listed stock, and an id the market doesn't know
            // leaves the chart as an empty list.
            if (stockIds.size() > 0) {
                String targetStockId = (packet.stockId() != null && !packet.stockId().isEmpty()) ? packet.stockId()
                        : stockIds.get(0);
                StockData targetStock = stockMarket.getStock(targetStockId);
                if (targetStock != null) {
                    chartData = getChartDataForTimeframe(targetStock, packet.timeframe);
                }
            }

            // Get news data
            List<CompoundTag> currentNewsTags = new ArrayList<>();
            List<ListTag> archiveTags = new ArrayList<>();
            // This loop walks stockIds rather than the stock map again, so news entries line up by
            // index with the other lists. A stock that cannot be resolved gets an empty tag and an
            // empty archive as placeholders.
            for (String id : stockIds) {
                StockData stock = stockMarket.getStock(id);
                if (stock != null) {
                    CityNews current = stock.getCurrentNews();
                    // Missing current news becomes an empty compound tag, so the client receives
                    // exactly one tag per stock.
                    currentNewsTags.add(current != null ? current.toNBT() : new CompoundTag());

                    ListTag archive = new ListTag();
                    for (CityNews news : stock.getNewsArchive()) {
                        archive.add(news.toNBT());
                    }
                    archiveTags.add(archive);
                } else {
                    currentNewsTags.add(new CompoundTag());
                    archiveTags.add(new ListTag());
                }
            }

            // Send sync packet
            PacketDistributor.sendToPlayer(player,
                    new StockExchangeSyncDataS2C(
                            packet.pos,
                            stockIds,
                            stockNames,
                            stockTypes,
                            currentPrices,
                            priceChanges,
                            availableShares,
                            totalShares,
                            OnlineSafeCurrencyV39.getBalance(player),
                            portfolioMap,
                            playerOrders,
                            chartData,
                            packet.timeframe,
                            currentNewsTags,
                            archiveTags));
        });
    }

    /**
     * Get chart data for given timeframe
     */
    private static List<Double> getChartDataForTimeframe(StockData stock, String timeframe) {
        // Maps a timeframe label to a history series. Any label other than 1h, 7d or 30d falls
        // back to the 24-hour series. Each branch returns a fresh ArrayList copy.
        return switch (timeframe) {
            case "1h" -> new ArrayList<>(stock.getHistory1h());
            case "7d" -> new ArrayList<>(stock.getHistory7d());
            case "30d" -> new ArrayList<>(stock.getHistory30d());
            default -> new ArrayList<>(stock.getHistory24h());
        };
    }
}
