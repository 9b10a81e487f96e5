/*
 * Handles a client request to cancel one of its stock limit orders, given by id string. On the
 * server thread it parses the UUID, checks that the order exists and belongs to the sender, and
 * asks StockMarketSystem to cancel it. When the cancel succeeds, it returns what was held back
 * when the order was placed: currency for a buy order, shares for a sell order. After the player
 * check, each outcome, including an unparseable id, is reported to the player as a translated chat
 * message.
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
 * Paket zum Stornieren einer Limit-Order
 */
public record StockExchangeCancelLimitOrderC2S(
        String orderIdString
) implements CustomPacketPayload {

    public static final Type<StockExchangeCancelLimitOrderC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "stock_exchange_cancel_limit_order"));

    /**
     * The order id travels as a UTF-8 string of at most 512 characters and is parsed only in
     * handle, so malformed text reaches the server and is rejected there.
     */
    public static final StreamCodec<ByteBuf, StockExchangeCancelLimitOrderC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), StockExchangeCancelLimitOrderC2S::orderIdString,
            StockExchangeCancelLimitOrderC2S::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StockExchangeCancelLimitOrderC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            StockMarketSystem stockMarket = StockMarketSystem.get(player.serverLevel());

            try {
                // UUID.fromString throws IllegalArgumentException on malformed text, which the
                // catch at the end turns into the invalid-id message.
                UUID orderId = UUID.fromString(packet.orderIdString);
                LimitOrder order = stockMarket.getLimitOrder(orderId);

                if (order == null) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.order_not_found").withStyle(ChatFormatting.RED), false);
                    return;
                }

                // Prüfe ob Order dem Spieler gehört
                if (!order.playerUUID().equals(player.getUUID())) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.not_your_order").withStyle(ChatFormatting.RED), false);
                    return;
                }

                // Versuche Order zu canceln
                boolean cancelled = stockMarket.cancelLimitOrder(orderId);

                // The refund runs only after a successful cancel, and its amounts come from the
                // order record read before cancelLimitOrder was called.
                if (cancelled) {
                    // Rückerstattung
                    if (order.isBuyOrder()) {
                        // The buy refund is limitPrice times shares truncated to a whole number,
                        // so a price of 7 with 2.5 shares gives 17.
                        long refund = (long)(order.limitPrice() * order.shares());
                        OnlineSafeCurrencyV39.addBalance(player.getUUID(), refund);
                    } else {
                        PlayerPortfolio portfolio = stockMarket.getPortfolio(player.getUUID());
                        // A sell order's shares go back into the sender's portfolio under the
                        // order's stock id.
                        portfolio.addShares(order.stockId(), order.shares());
                    }

                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.order_cancelled").withStyle(ChatFormatting.GREEN), false);
                } else {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.cancel_error").withStyle(ChatFormatting.RED), false);
                }

            } catch (IllegalArgumentException e) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.stock.invalid_order_id").withStyle(ChatFormatting.RED), false);
            }
        });
    }
}
