/*
 * Answers a client request that carries no data by sending back the sender's marketplace
 * transaction history. handle runs on the server thread, reads the level's TransactionHistoryData,
 * takes the transactions recorded for the sender's UUID, and sends them in a
 * MarketplaceTransactionHistorySyncS2C to that player only.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.MarketplaceTransaction;
import com.fenravan.iv.economy.TransactionHistoryData;
import com.fenravan.iv.net.s2c.economy.MarketplaceTransactionHistorySyncS2C;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet C2S: Request transaction history
 */
public record MarketplaceRequestTransactionHistoryC2S() implements CustomPacketPayload {
    public static final Type<MarketplaceRequestTransactionHistoryC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_request_transaction_history"));

    /**
     * Unit codec: the payload has no fields, so nothing is written and decoding returns this
     * shared empty instance.
     */
    public static final StreamCodec<ByteBuf, MarketplaceRequestTransactionHistoryC2S> CODEC =
        StreamCodec.unit(new MarketplaceRequestTransactionHistoryC2S());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handle the packet on the server
     */
    public static void handle(MarketplaceRequestTransactionHistoryC2S packet, IPayloadContext ctx) {
        // Runs on the server thread so the saved history is read there and not on the network
        // thread.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
                // The history is looked up per level through the player's own server level.
                TransactionHistoryData transactionHistory = TransactionHistoryData.get(level);

                // Get player transactions
                List<MarketplaceTransaction> transactions = transactionHistory.getTransactionsByPlayer(player.getUUID());

                // The player UUID comes from the connection, so a client cannot request another
                // player's history.
                PacketDistributor.sendToPlayer(player, new MarketplaceTransactionHistorySyncS2C(transactions));
            }
        });
    }
}
