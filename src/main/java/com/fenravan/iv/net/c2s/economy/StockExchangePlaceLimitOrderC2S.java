/*
 * Handles a client request to place a stock limit order. On the server thread it validates the
 * stock id, share count and limit price, then computes the total cost. Next it reserves the stake,
 * taking currency from the buyer's balance for a buy or shares from the portfolio for a sell. Only
 * then does it register a new LimitOrder with a random id and the current time in
 * StockMarketSystem. Each rejection returns before the order is placed and tells the player why.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.stock.LimitOrder;
import com.fenravan.iv.economy.stock.PlayerPortfolio;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Paket zum Platzieren einer Limit-Order
 */
public record StockExchangePlaceLimitOrderC2S(
        String stockId,
        boolean isBuyOrder,
        double shares,
        long limitPrice
) implements CustomPacketPayload {

    /**
     * Caps the shares in one order, while MAX_LIMIT_ORDER_TOTAL caps both the limit price and a
     * buy order's total cost.
     */
    private static final double MAX_LIMIT_ORDER_SHARES = 1_000_000.0;
    private static final long MAX_LIMIT_ORDER_TOTAL = 1_000_000_000_000L;

    public static final Type<StockExchangePlaceLimitOrderC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "stock_exchange_place_limit_order"));

    /**
     * Fields are decoded in record order: the stock id string of up to 512 characters, the buy
     * flag, shares as a double and the limit price as a variable-length long.
     */
    public static final StreamCodec<ByteBuf, StockExchangePlaceLimitOrderC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), StockExchangePlaceLimitOrderC2S::stockId,
            ByteBufCodecs.BOOL, StockExchangePlaceLimitOrderC2S::isBuyOrder,
            ByteBufCodecs.DOUBLE, StockExchangePlaceLimitOrderC2S::shares,
            ByteBufCodecs.VAR_LONG, StockExchangePlaceLimitOrderC2S::limitPrice,
            StockExchangePlaceLimitOrderC2S::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StockExchangePlaceLimitOrderC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            StockMarketSystem stockMarket = StockMarketSystem.get(player.serverLevel());

            // Validierung
            if (stockMarket.getStock(packet.stockId) == null) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.not_found").withStyle(ChatFormatting.RED), false);
                return;
            }

            // Double.isFinite is needed because NaN compares false against both bounds and would
            // otherwise pass this check.
            if (!Double.isFinite(packet.shares) || packet.shares <= 0 || packet.shares > MAX_LIMIT_ORDER_SHARES) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.invalid_amount").withStyle(ChatFormatting.RED), false);
                return;
            }

            if (packet.limitPrice <= 0 || packet.limitPrice > MAX_LIMIT_ORDER_TOTAL) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.invalid_price").withStyle(ChatFormatting.RED), false);
                return;
            }

            // The cost is computed for sell orders too, but it is only checked and used for buys.
            long totalCost = safeTotalCost(packet.limitPrice, packet.shares);
            if (packet.isBuyOrder && (totalCost <= 0 || totalCost > MAX_LIMIT_ORDER_TOTAL)) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.invalid_price").withStyle(ChatFormatting.RED), false);
                return;
            }

            // Bei Kauf-Orders: V reservieren
            if (packet.isBuyOrder) {
                // The balance check supplies the error message, and the result of removeBalance is
                // checked as well, so a buy order is created only after the currency has actually
                // been taken.
                if (!OnlineSafeCurrencyV39.hasBalance(player, totalCost)) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.not_enough_v", totalCost).withStyle(ChatFormatting.RED), false);
                    return;
                }
                if (!OnlineSafeCurrencyV39.removeBalance(player, totalCost, "STOCK_LIMIT_ORDER_RESERVE")) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.not_enough_v", totalCost).withStyle(ChatFormatting.RED), false);
                    return;
                }
            }

            // Bei Verkaufs-Orders: Aktien reservieren
            if (!packet.isBuyOrder) {
                PlayerPortfolio portfolio = stockMarket.getPortfolio(player.getUUID());
                double ownedShares = portfolio.getShares(packet.stockId);
                // The 1e-6 tolerance lets a holding that is short only by floating-point rounding
                // cover the order, so 2.9999999 owned against 3.0 requested passes.
                if (ownedShares < packet.shares - 1e-6) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.not_enough_shares", String.format("%.2f", ownedShares)).withStyle(ChatFormatting.RED), false);
                    return;
                }
                if (!portfolio.removeShares(packet.stockId, packet.shares)) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.not_enough_shares", String.format("%.2f", ownedShares)).withStyle(ChatFormatting.RED), false);
                    return;
                }
            }

            // Erstelle Limit-Order
            LimitOrder order = new LimitOrder(
                    UUID.randomUUID(),
                    player.getUUID(),
                    packet.stockId,
                    packet.isBuyOrder,
                    packet.shares,
                    packet.limitPrice,
                    System.currentTimeMillis()
            );

            // Orders are placed only after the stake has been withdrawn, so each order created
            // here already has its cost or shares held back.
            stockMarket.placeLimitOrder(order);

            // This confirmation uses literal German text with a § colour code instead of a
            // translation key.
            String orderType = packet.isBuyOrder ? "Kauf" : "Verkauf";
            player.sendSystemMessage( Component.literal("§aLimit-Order platziert: " + orderType + " " +
                    String.format("%.2f", packet.shares) + " Aktien bei " + packet.limitPrice + " V"), false);
        });
    }


    /**
     * Returns the product rounded up to a whole amount, so 7 and 2.5 give ceil(17.5) = 18. It
     * returns -1 when the product is not finite, not positive or above Long.MAX_VALUE, which the
     * caller's range check then rejects.
     */
    private static long safeTotalCost(long limitPrice, double shares) {
        double total = limitPrice * shares;
        if (!Double.isFinite(total) || total <= 0 || total > Long.MAX_VALUE) return -1L;
        return (long) Math.ceil(total);
    }

}
