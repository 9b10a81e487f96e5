/*
 * Keeps a block's list of player sale listings and a transport tier, saves both to NBT, and opens
 * MarketplaceMenu at this block's position. Listings are added, copied out and removed by index
 * through public methods, and each change marks the entity changed so it gets saved. When
 * serverTick runs each server tick, it drops expired listings every 100 ticks. Saving also skips
 * expired listings, so a listing past its expiry does not come back after a reload. Loading
 * rebuilds each listing from its stored creation time, which gives back the same expiry.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.MarketplaceMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * BlockEntity for the Marketplace block.
 * Stores marketplace listings for players to sell items.
 * 
 * Data is saved to the world using NBT.
 * Implements MenuProvider to open the MarketplaceMenu.
 * 
 * Transport Tier Upgrade: tiers range from 1 to 3.
 */
public class MarketplaceBlockEntity extends BlockEntity implements MenuProvider, UpgradableBlockEntity {
    /**
     * Counts server ticks since the last cleanup; it is not written to NBT, so after a reload the
     * count starts again from 0.
     */
    private int tickCounter = 0;
    /**
     * Insertion order is the index order that removeListing uses; removing one shifts every later
     * listing down by one.
     */
    private final List<MarketplaceListing> listings = new ArrayList<>();
    private int transportTier = 1; // Default to the lowest tier

    /**
     * Represents a listing in the marketplace.
     */
    public static class MarketplaceListing {
        public final UUID seller;
        public final String itemName;
        public final int price;
        /**
         * The only mutable listing field; getListings copies only the list, so changing quantity
         * on a returned listing changes the stored one.
         */
        public int quantity;
        public final long creationTime;
        public final long expirationTime;

        public MarketplaceListing(UUID seller, String itemName, int price, int quantity) {
            // Stamps wall-clock time, so expiry follows real time rather than game ticks and keeps
            // running while the world is unloaded.
            this(seller, itemName, price, quantity, System.currentTimeMillis());
        }

        public MarketplaceListing(UUID seller, String itemName, int price, int quantity, long creationTime) {
            this.seller = seller;
            this.itemName = itemName;
            this.price = price;
            this.quantity = quantity;
            this.creationTime = creationTime;
            // Listings expire after 7 days (604800000 ms)
            this.expirationTime = this.creationTime + 604800000L;
        }

        /**
         * The check is strictly after the expiry instant. A listing created at 1,000 ms expires at
         * 604,801,000 ms and still counts as live at exactly that value.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expirationTime;
        }
    }

    public MarketplaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MARKETPLACE.get(), pos, state);
    }

    // ========================================
    // UPGRADABLE BLOCK ENTITY IMPLEMENTATION
    // ========================================

    @Override
    public int getUpgradeLevel() {
        return transportTier;
    }

    @Override
    public void setUpgradeLevel(int level) {
        // Goes through clampUpgradeLevel, the same call loadAdditional uses, so a tier set here
        // and a tier read from NBT are handled alike; setChanged then flags it for saving.
        this.transportTier = clampUpgradeLevel(level);
        setChanged();
    }

    @Override
    public int getMaxUpgradeLevel() {
        return 3;
    }

    @Override
    public int getMinUpgradeLevel() {
        return 1;
    }

    /**
     * Gets the transport tier (1 to 3).
     */
    public int getTransportTier() {
        return transportTier;
    }

    /**
     * Sets the transport tier (1 to 3).
     * This is a convenience method that delegates to setUpgradeLevel().
     */
    public void setTransportTier(int tier) {
        setUpgradeLevel(tier);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.marketplace");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Only the block position is passed to the menu; the player argument is not used.
        return new MarketplaceMenu(containerId, playerInventory, this.worldPosition);
    }

    /**
     * Called every tick on the server side to clean up expired listings every 100 ticks (5 seconds).
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, MarketplaceBlockEntity be) {
        // Returns on clients, so the counter and the listings only change on the server.
        if (level.isClientSide) return;

        be.tickCounter++;
        // The counter resets to 0 once it reaches 100, so cleanup and setChanged run on every
        // 100th call, even when nothing expired.
        if (be.tickCounter >= 100) {
            be.tickCounter = 0;
            
            // Clean up expired listings
            be.cleanupExpiredListings();
            
            // Mark block entity as changed to persist data
            be.setChanged();
        }
    }

    /**
     * Remove expired listings from this marketplace.
     */
    private void cleanupExpiredListings() {
        int initialCount = listings.size();
        // removeIf checks each listing against the current time. The sizes before and after give
        // the count for the log: 5 listings with 2 expired logs 2.
        listings.removeIf(MarketplaceListing::isExpired);
        
        if (initialCount > listings.size()) {
            LoggerFactory.getLogger(MarketplaceBlockEntity.class)
                .info("Cleaned up {} expired listings from marketplace at {}", 
                    initialCount - listings.size(), worldPosition);
        }
    }

    /**
     * Gets a copy of all listings in this marketplace.
     */
    public List<MarketplaceListing> getListings() {
        // Only the list is copied and the listing objects are shared. Callers cannot add or remove
        // entries here, but they see and can change the same quantity fields.
        return new ArrayList<>(listings);
    }

    /**
     * Adds a new listing to this marketplace.
     */
    public void addListing(MarketplaceListing listing) {
        listings.add(listing);
        setChanged();
    }

    /**
     * Removes a listing at the specified index.
     */
    public void removeListing(int index) {
        // An out-of-range index is ignored, with no error and without marking the entity changed.
        if (index >= 0 && index < listings.size()) {
            listings.remove(index);
            setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // Save transport tier
        tag.putInt("transportTier", transportTier);
        
        // Save marketplace listings
        try {
            // Only live listings are written, so expired ones are dropped on the next save even if
            // cleanup has not run yet. expirationTime is not stored because the constructor
            // rebuilds it from creationTime.
            ListTag listingsTag = new ListTag();
            for (MarketplaceListing listing : listings) {
                if (!listing.isExpired()) {
                    CompoundTag listingTag = new CompoundTag();
                    listingTag.putUUID("seller", listing.seller);
                    listingTag.putString("item", listing.itemName);
                    listingTag.putInt("price", listing.price);
                    listingTag.putInt("quantity", listing.quantity);
                    listingTag.putLong("creationTime", listing.creationTime);
                    listingsTag.add(listingTag);
                }
            }
            tag.put("Listings", listingsTag);
            LoggerFactory.getLogger(MarketplaceBlockEntity.class)
                .debug("Saved {} marketplace listings", listings.size());
        } catch (Exception e) {
            // If writing throws, the tier is already in the tag but the Listings key may be
            // absent; loading such a tag leaves the in-memory list as it was.
            LoggerFactory.getLogger(MarketplaceBlockEntity.class)
                .warn("Error saving marketplace listings: {}", e.getMessage());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        // Load transport tier (default to the lowest tier)
        this.transportTier = clampUpgradeLevel(tag.contains("transportTier") ? tag.getInt("transportTier") : 1);
        
        // Load marketplace listings
        try {
            if (tag.contains("Listings")) {
                // 10 is the NBT compound tag type; a list stored with a different element type
                // reads as empty.
                ListTag listingsTag = tag.getList("Listings", 10);
                // The list is cleared only when the key exists, so a tag without listings keeps
                // whatever is already in memory.
                listings.clear();
                for (int i = 0; i < listingsTag.size(); i++) {
                    CompoundTag listingTag = listingsTag.getCompound(i);
                    UUID seller = listingTag.getUUID("seller");
                    String item = listingTag.getString("item");
                    int price = listingTag.getInt("price");
                    int quantity = listingTag.getInt("quantity");
                    // Entries saved without a creation time are treated as created now, which
                    // gives them a fresh expiry period.
                    long creationTime = listingTag.contains("creationTime")
                        ? listingTag.getLong("creationTime") : System.currentTimeMillis();
                    
                    // Expired entries are not filtered here; the next cleanup in serverTick
                    // removes them.
                    MarketplaceListing listing = new MarketplaceListing(seller, item, price, quantity, creationTime);
                    listings.add(listing);
                }
                LoggerFactory.getLogger(MarketplaceBlockEntity.class)
                    .debug("Loaded {} marketplace listings", listings.size());
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(MarketplaceBlockEntity.class)
                .warn("Error loading marketplace listings: {}", e.getMessage());
        }
    }
}
