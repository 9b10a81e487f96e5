/*
 * Carries out a player's buy or sell order from the stock exchange screen. When the level's online
 * economy is enabled, the order is checked for a positive, finite share count and forwarded to the
 * current economy service, and the service's asynchronous result is reported to the player on the
 * server thread. Otherwise the trade runs locally against the level's stock market system. A buy
 * charges the player's balance before shares are granted and refunds it if the grant fails. A sell
 * checks holdings, quotes the revenue, and credits it only after the shares are removed. Each
 * rejection ends with an error message to the player.
 */
package com.fenravan.iv.net.c2s.economy;

import com.google.gson.JsonObject;
import com.fenravan.iv.economy.stock.PlayerPortfolio;
import com.fenravan.iv.economy.stock.StockData;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.globalmarket.EconomyServices;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.util.MessageUtil;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * PACKET: Stock Exchange Trade (Client -> Server)
 * Buy or sell stocks
 */
public record StockExchangeTradeC2S(
    BlockPos pos,
    String stockId,
    double shares,
    boolean isBuying
) implements CustomPacketPayload {
    public static final Type<StockExchangeTradeC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "stock_exchange_trade"));

    /**
     * Wire order is position, stock id (up to 512 characters), share count as a double, and
     * finally the buy flag.
     */
    public static final StreamCodec<ByteBuf, StockExchangeTradeC2S> CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, StockExchangeTradeC2S::pos,
        ByteBufCodecs.stringUtf8(512), StockExchangeTradeC2S::stockId,
        ByteBufCodecs.DOUBLE, StockExchangeTradeC2S::shares,
        ByteBufCodecs.BOOL, StockExchangeTradeC2S::isBuying,
        StockExchangeTradeC2S::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final StockExchangeTradeC2S packet, final IPayloadContext context) {
        // The whole trade runs on the main server thread, so balance and portfolio changes are not
        // interleaved with other game logic.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player))
                return;
            ServerLevel level = (ServerLevel) player.level();
            StockMarketSystem stockMarket = StockMarketSystem.get(level);

            // The stock is looked up before the mode check. In online mode a missing stock is
            // still allowed and only changes the displayed name to the raw id.
            StockData stock = stockMarket.getStock(packet.stockId);

            if (OnlineModeManager.isOnlineEconomyEnabled(level)) {
                // NaN, infinities, zero and negative counts are rejected before anything is sent
                // to the service.
                if (!Double.isFinite(packet.shares) || packet.shares <= 0) {
                    MessageUtil.sendError(player, "Ungueltige Anzahl!");
                    return;
                }
                String stockName = stock != null ? stock.getName() : packet.stockId;
                JsonObject meta = new JsonObject();
                meta.addProperty("source", "StockExchangeTradeC2S");
                meta.addProperty("stockName", stockName);
                // The service returns a future. Its callback is handed to player.server.execute,
                // so the result message is sent on the server thread and not on whichever thread
                // completes the future.
                EconomyServices.current().stockTrade(player, packet.stockId, packet.shares, packet.isBuying, meta)
                    .thenAccept(result -> player.server.execute(() -> {
                        if (result.ok()) {
                            String verb = packet.isBuying ? "gekauft" : "verkauft";
                            MessageUtil.sendSuccess(player, "Online-Aktie " + verb + ": " + packet.shares + "x " + stockName + " | Cash=" + result.cashBalance());
                        } else {
                            MessageUtil.sendError(player, "Online-Aktienhandel abgelehnt: " + result.message());
                        }
                    }));
                // Online mode ends here, so none of the local checks or balance changes below
                // apply to it.
                return;
            }

            // Local trading needs the stock to exist in this level's market before any price is
            // computed.
            if (stock == null) {
                MessageUtil.sendError(player, "Aktie nicht gefunden!");
                return;
            }

            if (!Double.isFinite(packet.shares) || packet.shares <= 0) {
                MessageUtil.sendError(player, "Ungültige Anzahl!");
                return;
            }

            if (OnlineModeManager.isOnlineEconomyEnabled(level)) {
                JsonObject meta = new JsonObject();
                meta.addProperty("source", "StockExchangeTradeC2S");
                meta.addProperty("stockName", stock.getName());
                EconomyServices.current().stockTrade(player, packet.stockId, packet.shares, packet.isBuying, meta)
                    .thenAccept(result -> player.server.execute(() -> {
                        if (result.ok()) {
                            String verb = packet.isBuying ? "gekauft" : "verkauft";
                            MessageUtil.sendSuccess(player, "§aOnline-Aktie " + verb + ": §f" + packet.shares + "x " + stock.getName() + " §7| Cash=§e" + result.cashBalance());
                        } else {
                            MessageUtil.sendError(player, "Online-Aktienhandel abgelehnt: " + result.message());
                        }
                    }));
                return;
            }

            if (packet.isBuying) {
                // The market prices the requested share count as a whole-unit long, and that
                // amount is both checked and withdrawn.
                long totalCost = stockMarket.calculateBuyPrice(packet.stockId, packet.shares);

                if (!OnlineSafeCurrencyV39.hasBalance(player, totalCost)) {
                    MessageUtil.sendError(player, "Nicht genug V! Benötigt: " + OnlineSafeCurrencyV39.format(totalCost));
                    return;
                }

                // removeBalance reports its own success, and its result is checked even after
                // hasBalance passed. If it returns false, nothing is taken and no shares are
                // bought.
                if (!OnlineSafeCurrencyV39.removeBalance(player, totalCost)) {
                    MessageUtil.sendError(player, "Kauf fehlgeschlagen!");
                    return;
                }
                boolean success = stockMarket.buyStock(player.getUUID(), packet.stockId, packet.shares);
                if (success) {
                    MessageUtil.sendSuccess(player, "§aGekauft: §f" + packet.shares + "x " + stock.getName() + " §7für §e" + OnlineSafeCurrencyV39.format(totalCost));
                } else {
                    // When buyStock fails, the exact amount withdrawn above is credited back, so
                    // the balance ends where it started.
                    OnlineSafeCurrencyV39.addBalance(player, totalCost);
                    MessageUtil.sendError(player, "Kauf fehlgeschlagen!");
                }
            } else {
                PlayerPortfolio portfolio = stockMarket.getPortfolio(player.getUUID());
                double owned = portfolio.getShares(packet.stockId);

                // A small tolerance absorbs floating-point drift. For example, owning 2.9999999
                // and selling 3 passes, because 3 - 0.000001 = 2.999999 is less than the amount
                // owned. Owning 2.5 and selling 3 is refused.
                if (owned < packet.shares - 0.000001) {
                    MessageUtil.sendError(player, "Nicht genug Aktien! Du besitzt nur " + String.format("%.2f", owned) + "x");
                    return;
                }

                // Revenue is quoted before sellStock runs and is paid only when sellStock reports
                // success. A failed sale credits nothing.
                long totalRevenue = stockMarket.calculateSellPrice(packet.stockId, packet.shares);
                boolean success = stockMarket.sellStock(player.getUUID(), packet.stockId, packet.shares);
                if (success) {
                    OnlineSafeCurrencyV39.addBalance(player, totalRevenue);
                    MessageUtil.sendSuccess(player, "§aVerkauft: §f" + packet.shares + "x " + stock.getName() + " §7für §e" + OnlineSafeCurrencyV39.format(totalRevenue));
                } else {
                    MessageUtil.sendError(player, "Verkauf fehlgeschlagen!");
                }
            }
        });
    }
}
