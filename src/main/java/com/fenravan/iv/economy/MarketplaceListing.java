package com.fenravan.iv.economy;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Represents a marketplace listing
 */
public class MarketplaceListing {
    private UUID listingId;
    private UUID sellerUUID;
    private String sellerName;
    private String itemId; // registry ID of the listed item
    /**
     * Always held with count 1; the listing's quantity field is the real amount on offer.
     */
    private ItemStack itemStack; // single-item template of the listed stack
    private int quantity;
    private int pricePerUnit; // price per individual item
    private long createdAt; // System.currentTimeMillis()
    /**
     * Zero is a sentinel for no expiry, not an instant in time.
     */
    private long expiresAt; // epoch millis, 0 = never expires
    private MarketplaceCategory category;

    /**
     * Used only as the starting point for loading from NBT; seller, item ID and category stay null
     * until filled in.
     */
    public MarketplaceListing() {
        this.listingId = UUID.randomUUID();
        this.itemStack = ItemStack.EMPTY;
    }

    public MarketplaceListing(UUID sellerUUID, String sellerName, ItemStack stack,
                              int quantity, int pricePerUnit, long expiresAt) {
        this.listingId = UUID.randomUUID();
        this.sellerUUID = sellerUUID;
        this.sellerName = sellerName;
        this.itemStack = stack.copy();
        // Reducing to one item means the caller's stack keeps its own count and later changes to
        // it do not reach this listing.
        this.itemStack.setCount(1); // Store single item
        this.itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        this.quantity = quantity;
        this.pricePerUnit = pricePerUnit;
        this.createdAt = System.currentTimeMillis();
        this.expiresAt = expiresAt;
        this.category = MarketplaceCategory.fromItemId(this.itemId);
    }

    /**
     * Calculate the price of a purchase
     */
    public int calculatePrice(int qty) {
        // A total beyond the int range throws ArithmeticException instead of wrapping around to a
        // wrong or negative total.
        return Math.multiplyExact(pricePerUnit, qty);
    }

    /**
     * Check if listing has expired
     */
    public boolean isExpired() {
        if (expiresAt == 0) return false; // No expiry
        return System.currentTimeMillis() > expiresAt;
    }

    /**
     * Reduce quantity after purchase
     */
    public void reduceQuantity(int amount) {
        // Clamped at zero, so selling more than is left cannot make the quantity negative.
        this.quantity = Math.max(0, this.quantity - amount);
    }

    /**
     * Atomically reserve units for a purchase.
     *
     * This is intentionally synchronized on the listing object so concurrent buyers cannot
     * reserve the same last unit. Callers that fail after reserving must release the reserved
     * units again.
     */
    public synchronized boolean reserveQuantity(int amount) {
        // Rejects non-positive requests as well as requests larger than the remaining stock,
        // leaving the quantity unchanged.
        if (amount <= 0 || this.quantity < amount) {
            return false;
        }

        this.quantity -= amount;
        return true;
    }

    /**
     * Return units to a listing if a purchase fails after reservation.
     */
    public synchronized void releaseQuantity(int amount) {
        if (amount <= 0) {
            return;
        }
        this.quantity += amount;
    }

    /**
     * Check if the listing is still valid (not expired and has quantity)
     */
    public boolean isValid() {
        return quantity > 0 && !isExpired();
    }

    // Getters and Setters
    public UUID getListingId() {
        return listingId;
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

    public ItemStack getItemStack() {
        return itemStack;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPricePerUnit() {
        return pricePerUnit;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public MarketplaceCategory getCategory() {
        return category;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Save listing to NBT
     */
    public CompoundTag toNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("listingId", listingId);
        tag.putUUID("sellerUUID", sellerUUID);
        tag.putString("sellerName", sellerName);
        tag.putString("itemId", itemId);
        // An empty template is left out; loading then rebuilds the item from itemId.
        if (!itemStack.isEmpty()) {
            tag.put("itemStack", itemStack.save(provider, new CompoundTag()));
        }
        tag.putInt("quantity", quantity);
        tag.putInt("pricePerUnit", pricePerUnit);
        tag.putLong("createdAt", createdAt);
        tag.putLong("expiresAt", expiresAt);
        tag.putString("category", category.getId());
        return tag;
    }

    /**
     * Load listing from NBT
     */
    public static MarketplaceListing fromNBT(CompoundTag tag, HolderLookup.Provider provider) {
        MarketplaceListing listing = new MarketplaceListing();
        // Both IDs are required; throwing here lets the loader skip this one entry.
        if (!tag.hasUUID("listingId")) {
            throw new IllegalStateException("Marketplace listing missing listingId");
        }
        if (!tag.hasUUID("sellerUUID")) {
            throw new IllegalStateException("Marketplace listing missing sellerUUID");
        }
        listing.listingId = tag.getUUID("listingId");
        listing.sellerUUID = tag.getUUID("sellerUUID");
        listing.sellerName = tag.getString("sellerName");
        listing.itemId = tag.getString("itemId");
        if (tag.contains("itemStack")) {
            listing.itemStack = ItemStack.parseOptional(provider, tag.getCompound("itemStack"));
        } else {
            // Reconstruct ItemStack from itemId
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(listing.itemId));
            listing.itemStack = new ItemStack(item);
        }
        listing.quantity = tag.getInt("quantity");
        listing.pricePerUnit = tag.getInt("pricePerUnit");
        listing.createdAt = tag.getLong("createdAt");
        listing.expiresAt = tag.getLong("expiresAt");

        // Unknown category IDs fall back to ITEMS
        String catId = tag.getString("category");
        listing.category = MarketplaceCategory.ITEMS;
        for (MarketplaceCategory cat : MarketplaceCategory.values()) {
            if (cat.getId().equals(catId)) {
                listing.category = cat;
                break;
            }
        }

        return listing;
    }

    @Override
    public String toString() {
        return String.format("Listing[%s x%d @ %dV/unit by %s]",
            itemId, quantity, pricePerUnit, sellerName);
    }
}
