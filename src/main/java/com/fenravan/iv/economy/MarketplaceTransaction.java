/*
 * Holds one marketplace sale between a buyer and a seller: the item, quantity, unit price, clamped
 * total, tax and creation time. The full constructor derives the total and tax once. toNBT and
 * fromNBT write and read every field under matching keys, so a loaded record keeps its saved total
 * and tax instead of recomputing them. getSellerNetAmount subtracts the tax from that total.
 */
package com.fenravan.iv.economy;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Represents a single marketplace transaction record.
 */
public class MarketplaceTransaction {
    private UUID transactionId;
    private UUID buyerUUID;
    private String buyerName;
    private UUID sellerUUID;
    private String sellerName;
    private String itemId;
    private int quantity;
    private int pricePerUnit;
    private int totalPrice;
    private int taxAmount;
    private long timestamp;

    /**
     * Empty constructor for NBT deserialization.
     */
    public MarketplaceTransaction() {
        // A random id is assigned here, but fromNBT replaces it with the stored one; every other
        // field stays at its Java default until set.
        this.transactionId = UUID.randomUUID();
    }

    /**
     * Full constructor for creating a new transaction.
     * Automatically calculates total price and tax.
     */
    public MarketplaceTransaction(UUID buyerUUID, String buyerName, UUID sellerUUID, String sellerName,
                                   String itemId, int quantity, int pricePerUnit) {
        this.transactionId = UUID.randomUUID();
        this.buyerUUID = buyerUUID;
        this.buyerName = buyerName;
        this.sellerUUID = sellerUUID;
        this.sellerName = sellerName;
        this.itemId = itemId;
        this.quantity = quantity;
        this.pricePerUnit = pricePerUnit;
        // The product is formed as a long so that large orders cannot wrap, then clamped into
        // 0..Integer.MAX_VALUE; for example 50,000 per unit times 100,000 units is 5,000,000,000
        // and is stored as 2,147,483,647, while a negative product is stored as 0.
        long total = (long) pricePerUnit * quantity;
        this.totalPrice = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, total));
        // Tax is based on the clamped total, not on the raw product.
        this.taxAmount = calculateTax(this.totalPrice);
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Calculate 1% tax on transaction total (at least 1 for a positive total).
     */
    private int calculateTax(int price) {
        if (price <= 0) {
            return 0;
        }
        // Rounds one percent of the total upward: a total of 250 gives ceil(2.5) = 3, and a total
        // of 1 gives 1.
        return Math.max(1, (int) Math.ceil(price * 0.01));
    }

    /**
     * Get the net amount seller receives (total price - tax).
     */
    public int getSellerNetAmount() {
        // A total of 250 with tax 3 nets the seller 247; a total of 1 nets 0, because its tax is
        // also 1.
        return totalPrice - taxAmount;
    }

    // Getters
    public UUID getTransactionId() {
        return transactionId;
    }

    public UUID getBuyerUUID() {
        return buyerUUID;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public UUID getSellerUUID() {
        return sellerUUID;
    }

    public String getSellerName() {
        return sellerName;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPricePerUnit() {
        return pricePerUnit;
    }

    public int getTotalPrice() {
        return totalPrice;
    }

    public int getTaxAmount() {
        return taxAmount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Serialize transaction to NBT for storage.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("transactionId", transactionId);
        tag.putUUID("buyerUUID", buyerUUID);
        tag.putString("buyerName", buyerName);
        tag.putUUID("sellerUUID", sellerUUID);
        tag.putString("sellerName", sellerName);
        tag.putString("itemId", itemId);
        tag.putInt("quantity", quantity);
        tag.putInt("pricePerUnit", pricePerUnit);
        tag.putInt("totalPrice", totalPrice);
        tag.putInt("taxAmount", taxAmount);
        tag.putLong("timestamp", timestamp);
        return tag;
    }

    /**
     * Deserialize transaction from NBT.
     */
    public static MarketplaceTransaction fromNBT(CompoundTag tag) {
        MarketplaceTransaction transaction = new MarketplaceTransaction();
        // Overwrites the random id from the no-argument constructor so the record keeps its saved
        // identity.
        transaction.transactionId = tag.getUUID("transactionId");
        transaction.buyerUUID = tag.getUUID("buyerUUID");
        transaction.buyerName = tag.getString("buyerName");
        transaction.sellerUUID = tag.getUUID("sellerUUID");
        transaction.sellerName = tag.getString("sellerName");
        transaction.itemId = tag.getString("itemId");
        transaction.quantity = tag.getInt("quantity");
        transaction.pricePerUnit = tag.getInt("pricePerUnit");
        // Total and tax are taken as stored and are never checked against quantity and
        // pricePerUnit.
        transaction.totalPrice = tag.getInt("totalPrice");
        transaction.taxAmount = tag.getInt("taxAmount");
        transaction.timestamp = tag.getLong("timestamp");
        return transaction;
    }

    @Override
    public String toString() {
        // Amounts are printed with a V suffix; the id, total and timestamp are left out.
        return String.format("Transaction[%s x%d @ %dV/unit, buyer=%s, seller=%s, tax=%dV]",
                itemId, quantity, pricePerUnit, buyerName, sellerName, taxAmount);
    }
}
