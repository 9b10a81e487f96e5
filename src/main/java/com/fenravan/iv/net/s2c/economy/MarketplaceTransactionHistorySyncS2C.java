/*
 * Sends the player's marketplace transaction history to the client, where it replaces the contents
 * of ClientMarketplaceCache. TRANSACTION_CODEC writes eleven fields of each transaction as
 * strings, VarInts and a VarLong. On decode it puts those fields into a CompoundTag and builds the
 * transaction with MarketplaceTransaction.fromNBT. CODEC wraps that element codec in a
 * count-prefixed list, and handle stores the decoded list on the client thread.
 */
package com.fenravan.iv.net.s2c.economy;

import com.fenravan.iv.client.ClientMarketplaceCache;
import com.fenravan.iv.economy.MarketplaceTransaction;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MarketplaceTransactionHistorySyncS2C(
    List<MarketplaceTransaction> transactions
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MarketplaceTransactionHistorySyncS2C> TYPE = 
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_transaction_history_sync"));
    
    /**
     * Encode and decode must keep the same eleven-field order. The three UUIDs travel as their
     * 36-character text form, and UUID.fromString throws IllegalArgumentException on a string that
     * is not a valid UUID, which fails decoding of the whole packet.
     */
    private static final StreamCodec<ByteBuf, MarketplaceTransaction> TRANSACTION_CODEC = new StreamCodec<ByteBuf, MarketplaceTransaction>() {
        @Override
        public MarketplaceTransaction decode(ByteBuf buf) {
            // These key names are the ones fromNBT receives the values under, so renaming a key
            // here changes what that conversion finds.
            CompoundTag transactionTag = new CompoundTag();
            transactionTag.putUUID("transactionId", UUID.fromString(ByteBufCodecs.STRING_UTF8.decode(buf)));
            transactionTag.putUUID("buyerUUID", UUID.fromString(ByteBufCodecs.STRING_UTF8.decode(buf)));
            transactionTag.putString("buyerName", ByteBufCodecs.STRING_UTF8.decode(buf));
            transactionTag.putUUID("sellerUUID", UUID.fromString(ByteBufCodecs.STRING_UTF8.decode(buf)));
            transactionTag.putString("sellerName", ByteBufCodecs.STRING_UTF8.decode(buf));
            transactionTag.putString("itemId", ByteBufCodecs.STRING_UTF8.decode(buf));
            transactionTag.putInt("quantity", ByteBufCodecs.VAR_INT.decode(buf));
            transactionTag.putInt("pricePerUnit", ByteBufCodecs.VAR_INT.decode(buf));
            // totalPrice and taxAmount are sent as stored rather than recomputed from quantity and
            // pricePerUnit, so the client shows the server's figures.
            transactionTag.putInt("totalPrice", ByteBufCodecs.VAR_INT.decode(buf));
            transactionTag.putInt("taxAmount", ByteBufCodecs.VAR_INT.decode(buf));
            transactionTag.putLong("timestamp", ByteBufCodecs.VAR_LONG.decode(buf));
            return MarketplaceTransaction.fromNBT(transactionTag);
        }
        
        @Override
        public void encode(ByteBuf buf, MarketplaceTransaction transaction) {
            ByteBufCodecs.STRING_UTF8.encode(buf, transaction.getTransactionId().toString());
            ByteBufCodecs.STRING_UTF8.encode(buf, transaction.getBuyerUUID().toString());
            ByteBufCodecs.STRING_UTF8.encode(buf, transaction.getBuyerName());
            ByteBufCodecs.STRING_UTF8.encode(buf, transaction.getSellerUUID().toString());
            ByteBufCodecs.STRING_UTF8.encode(buf, transaction.getSellerName());
            ByteBufCodecs.STRING_UTF8.encode(buf, transaction.getItemId());
            ByteBufCodecs.VAR_INT.encode(buf, transaction.getQuantity());
            ByteBufCodecs.VAR_INT.encode(buf, transaction.getPricePerUnit());
            ByteBufCodecs.VAR_INT.encode(buf, transaction.getTotalPrice());
            ByteBufCodecs.VAR_INT.encode(buf, transaction.getTaxAmount());
            ByteBufCodecs.VAR_LONG.encode(buf, transaction.getTimestamp());
        }
    };
    
    /**
     * A history of two transactions is written as a VarInt 2, followed by the eleven fields of
     * each transaction back to back.
     */
    public static final StreamCodec<ByteBuf, MarketplaceTransactionHistorySyncS2C> CODEC = StreamCodec.composite(
        TRANSACTION_CODEC.apply(ByteBufCodecs.list()),
        MarketplaceTransactionHistorySyncS2C::transactions,
        MarketplaceTransactionHistorySyncS2C::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Hands the decoded list to ClientMarketplaceCache on the client's main thread via
     * enqueueWork, instead of on the network thread that decoded it.
     */
    public static void handle(final MarketplaceTransactionHistorySyncS2C data, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientMarketplaceCache.setTransactionHistory(data.transactions);
        });
    }
}
