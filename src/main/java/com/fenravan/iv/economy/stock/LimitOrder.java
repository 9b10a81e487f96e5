/*
 * Holds one player's limit order for a stock: a share amount, a target price as a whole number, a
 * buy or sell flag and a creation time. A new order gets a random id and the current time. The
 * second constructor restores all saved fields. Orders are stored as NBT, with ids kept as
 * strings, and sent over the network through CODEC. LIST_CODEC sends several orders as one list.
 */
package com.fenravan.iv.economy.stock;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public class LimitOrder {
    private final UUID orderId;
    private final UUID playerUUID;
    private final String stockId;
    private final double shares;
    private final long targetPrice;
    private final boolean isBuyOrder;
    private final long createdTime;

    /**
     * Each call gives a fresh random orderId and the wall-clock millisecond time, so two orders
     * with identical arguments are still distinct.
     */
    public LimitOrder(UUID playerUUID, String stockId, double shares, long targetPrice, boolean isBuyOrder) {
        this.orderId = UUID.randomUUID();
        this.playerUUID = playerUUID;
        this.stockId = stockId;
        this.shares = shares;
        this.targetPrice = targetPrice;
        this.isBuyOrder = isBuyOrder;
        this.createdTime = System.currentTimeMillis();
    }

    /**
     * The parameter order differs from the other constructor: isBuyOrder comes before shares.
     * fromNBT and CODEC.decode both pass arguments in this order.
     */
    public LimitOrder(UUID orderId, UUID playerUUID, String stockId, boolean isBuyOrder, double shares,
                      long targetPrice, long createdTime) {
        this.orderId = orderId;
        this.playerUUID = playerUUID;
        this.stockId = stockId;
        this.shares = shares;
        this.targetPrice = targetPrice;
        this.isBuyOrder = isBuyOrder;
        this.createdTime = createdTime;
    }

    public UUID getOrderId() { return orderId; }
    public UUID getPlayerUUID() { return playerUUID; }
    public String getStockId() { return stockId; }
    public double getShares() { return shares; }
    public long getTargetPrice() { return targetPrice; }
    public boolean isBuyOrder() { return isBuyOrder; }
    public long getCreatedTime() { return createdTime; }

    /**
     * Second set of accessors over the same fields; limitPrice returns targetPrice.
     */
    public UUID orderId() { return orderId; }
    public UUID playerUUID() { return playerUUID; }
    public String stockId() { return stockId; }
    public double shares() { return shares; }
    public long limitPrice() { return targetPrice; }
    public long createdTime() { return createdTime; }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        // Both UUIDs are written as strings, so fromNBT must parse them with UUID.fromString,
        // which throws on a malformed value.
        tag.putString("orderId", orderId.toString());
        tag.putString("playerUUID", playerUUID.toString());
        tag.putString("stockId", stockId);
        tag.putDouble("shares", shares);
        tag.putLong("targetPrice", targetPrice);
        tag.putBoolean("isBuyOrder", isBuyOrder);
        tag.putLong("createdTime", createdTime);
        return tag;
    }

    public static LimitOrder fromNBT(CompoundTag tag) {
        // If getDouble throws, shares are read through getInt instead and widened, so the order
        // always ends up with a double share count.
        double parsedShares = 0.0;
        try {
            parsedShares = tag.getDouble("shares");
        } catch (Exception e) {
            parsedShares = tag.getInt("shares");
        }
        return new LimitOrder(
                UUID.fromString(tag.getString("orderId")),
                UUID.fromString(tag.getString("playerUUID")),
                tag.getString("stockId"),
                tag.getBoolean("isBuyOrder"),
                parsedShares,
                tag.getLong("targetPrice"),
                tag.getLong("createdTime")
        );
    }

    // ============================================================
    // STREAMCODEC FOR ORDER SERIALIZATION
    // ============================================================

    public static final StreamCodec<ByteBuf, LimitOrder> CODEC = new StreamCodec<>() {
        // Fields are read in exactly the order encode writes them: order id, player id, stock id,
        // buy flag, shares, target price, creation time. Changing one side without the other
        // misreads every later field.
        public LimitOrder decode(ByteBuf buf) {
            String orderIdStr = ByteBufCodecs.STRING_UTF8.decode(buf);
            java.util.UUID orderId = java.util.UUID.fromString(orderIdStr);
            java.util.UUID playerUUID = java.util.UUID.fromString(ByteBufCodecs.STRING_UTF8.decode(buf));
            String stockId = ByteBufCodecs.STRING_UTF8.decode(buf);
            boolean isBuyOrder = ByteBufCodecs.BOOL.decode(buf);
            double shares = ByteBufCodecs.DOUBLE.decode(buf);
            // Price and time use variable-length longs, so small values take fewer bytes on the
            // wire.
            long targetPrice = ByteBufCodecs.VAR_LONG.decode(buf);
            long createdTime = ByteBufCodecs.VAR_LONG.decode(buf);

            return new LimitOrder(orderId, playerUUID, stockId, isBuyOrder, shares, targetPrice, createdTime);
        }

        public void encode(ByteBuf buf, LimitOrder order) {
            ByteBufCodecs.STRING_UTF8.encode(buf, order.orderId.toString());
            ByteBufCodecs.STRING_UTF8.encode(buf, order.playerUUID.toString());
            ByteBufCodecs.STRING_UTF8.encode(buf, order.stockId);
            ByteBufCodecs.BOOL.encode(buf, order.isBuyOrder);
            ByteBufCodecs.DOUBLE.encode(buf, order.shares);
            ByteBufCodecs.VAR_LONG.encode(buf, order.targetPrice);
            ByteBufCodecs.VAR_LONG.encode(buf, order.createdTime);
        }
    };

    /**
     * Wraps CODEC with the list codec builder, so a whole list of orders encodes as one value.
     */
    public static final StreamCodec<ByteBuf, List<LimitOrder>> LIST_CODEC = CODEC.apply(
            ByteBufCodecs.list()
    );
}
