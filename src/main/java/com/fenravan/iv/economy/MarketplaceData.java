/*
 * Keeps every marketplace listing and every pending refund for sellers who were offline, and saves
 * both into the world's persistent data. One shared instance is fetched through the overworld's
 * storage. Each read method first purges listings that are out of stock or expired, so callers
 * only see live ones. Items left on a purged listing go straight to the seller's inventory if they
 * are online. Otherwise they are queued in the refund map, and claimOfflineRefunds empties that
 * queue on the seller's next login. Every change marks the data dirty so the game writes it back
 * on save.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.IntelligentVillagers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * SavedData for marketplace listings and player-specific marketplace data
 * Stores active listings and pending offline refunds
 */
public class MarketplaceData extends SavedData {
    /**
     * Key under which the data is stored; renaming it would make existing worlds load an empty
     * marketplace.
     */
    private static final String DATA_NAME = "marketplace_data";

    /**
     * Keyed by each listing's own ID, so adding a listing whose ID is already present replaces the
     * old one.
     */
    private final Map<UUID, MarketplaceListing> listings;
    /** Refunds waiting for a player to log back in (seller's listing expired while offline). */
    private final Map<UUID, List<ItemStack>> offlineRefunds;

    public MarketplaceData() {
        this.listings = new HashMap<>();
        this.offlineRefunds = new HashMap<>();
    }

    /**
     * Always reads from the overworld's storage, whatever dimension the caller passes, so all
     * dimensions share one marketplace.
     */
    public static MarketplaceData get(ServerLevel level) {
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();
        return storage.computeIfAbsent(
            new SavedData.Factory<>(
                MarketplaceData::new,
                MarketplaceData::load
            ),
            DATA_NAME
        );
    }

    public static MarketplaceData load(CompoundTag tag, HolderLookup.Provider provider) {
        MarketplaceData data = new MarketplaceData();

        // 9 is the NBT list tag type and 10 the compound tag type; a missing or wrongly typed
        // "listings" entry just leaves the map empty.
        if (tag.contains("listings", 9)) {
            ListTag listingsTag = tag.getList("listings", 10);
            for (int i = 0; i < listingsTag.size(); i++) {
                CompoundTag listingTag = listingsTag.getCompound(i);
                // A listing that fails to parse, for example one without a listingId, is logged
                // and skipped so the rest of the save still loads.
                try {
                    MarketplaceListing listing = MarketplaceListing.fromNBT(listingTag, provider);
                    data.listings.put(listing.getListingId(), listing);
                } catch (RuntimeException ex) {
                    IntelligentVillagers.LOGGER.error(
                            "Marketplace: Skipping corrupt listing entry #{} during load: {}", i, ex.getMessage());
                }
            }
        }

        if (tag.contains("offlineRefunds", 9)) {
            ListTag refundList = tag.getList("offlineRefunds", 10);
            for (int i = 0; i < refundList.size(); i++) {
                CompoundTag refundTag = refundList.getCompound(i);
                try {
                    UUID seller = refundTag.getUUID("seller");
                    // The count is restored from the separate "count" field, not from the parsed
                    // stack tag.
                    ItemStack stack = ItemStack.parseOptional(provider, refundTag.getCompound("stack"));
                    int count = refundTag.getInt("count");
                    // Empty stacks and counts of zero or less are dropped silently rather than
                    // queued as refunds.
                    if (stack.isEmpty() || count <= 0) {
                        continue;
                    }
                    ItemStack fullStack = stack.copyWithCount(count);
                    data.offlineRefunds.computeIfAbsent(seller, k -> new ArrayList<>()).add(fullStack);
                } catch (RuntimeException ex) {
                    IntelligentVillagers.LOGGER.error(
                            "Marketplace: Skipping corrupt offline-refund entry #{}: {}", i, ex.getMessage());
                }
            }
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag listingsTag = new ListTag();
        for (MarketplaceListing listing : listings.values()) {
            listingsTag.add(listing.toNBT(provider));
        }
        tag.put("listings", listingsTag);

        // The refund list is written only when something is pending; load treats a missing tag as
        // "no refunds".
        if (!offlineRefunds.isEmpty()) {
            ListTag refundList = new ListTag();
            for (Map.Entry<UUID, List<ItemStack>> entry : offlineRefunds.entrySet()) {
                for (ItemStack stack : entry.getValue()) {
                    CompoundTag refundTag = new CompoundTag();
                    refundTag.putUUID("seller", entry.getKey());
                    refundTag.put("stack", stack.save(provider, new CompoundTag()));
                    // Count is written beside the stack tag because load rebuilds the stack with
                    // copyWithCount from this value.
                    refundTag.putInt("count", stack.getCount());
                    refundList.add(refundTag);
                }
            }
            tag.put("offlineRefunds", refundList);
        }

        return tag;
    }

    /**
     * Add a new listing
     */
    public void addListing(MarketplaceListing listing) {
        listings.put(listing.getListingId(), listing);
        setDirty();
    }

    /**
     * Remove a listing.
     *
     * Returns true only if a listing with this ID was present and has now been removed.
     */
    public boolean removeListing(UUID listingId) {
        MarketplaceListing removed = listings.remove(listingId);
        if (removed != null) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Queue item stacks that should be handed back to the seller the next time they log in.
     * Items are copied, never referenced.
     */
    public void queueRefund(UUID sellerUuid, List<ItemStack> stacks) {
        // Null seller, null list or empty list is a no-op and does not mark the data dirty.
        if (sellerUuid == null || stacks == null || stacks.isEmpty()) return;

        // The list is created before any stack is checked; the else-branch below removes it again
        // if it stayed empty.
        List<ItemStack> pending = offlineRefunds.computeIfAbsent(sellerUuid, ignored -> new ArrayList<>());
        boolean added = false;
        for (ItemStack stack : stacks) {
            // Null and empty stacks are skipped; copies are stored so later changes to the
            // caller's stacks don't alter the refund.
            if (stack == null || stack.isEmpty()) continue;
            pending.add(stack.copy());
            added = true;
        }

        if (added) {
            setDirty();
        } else if (pending.isEmpty()) {
            offlineRefunds.remove(sellerUuid);
        }
    }

    /**
     * Get a listing by ID
     */
    @Nullable
    public MarketplaceListing getListing(UUID listingId) {
        return listings.get(listingId);
    }

    @Nullable
    public MarketplaceListing getListingById(UUID listingId) {
        return getListing(listingId);
    }

    /**
     * Get all active listings
     */
    public List<MarketplaceListing> getAllListings() {
        // A purge runs before the copy, so the returned list holds only valid listings and can be
        // changed without touching the map.
        cleanupExpiredListings();
        return new ArrayList<>(listings.values());
    }

    /**
     * Get listings by seller
     */
    public List<MarketplaceListing> getListingsBySeller(UUID sellerUUID) {
        cleanupExpiredListings();
        return listings.values().stream()
            .filter(l -> l.getSellerUUID().equals(sellerUUID))
            .collect(Collectors.toList());
    }

    /**
     * Get listings by category
     */
    public List<MarketplaceListing> getListingsByCategory(MarketplaceCategory category) {
        cleanupExpiredListings();
        // ALL returns every listing, not a category match.
        if (category == MarketplaceCategory.ALL) {
            return getAllListings();
        }
        return listings.values().stream()
            .filter(l -> l.getCategory() == category)
            .collect(Collectors.toList());
    }

    /**
     * Search listings by item ID
     */
    public List<MarketplaceListing> searchListings(String query) {
        cleanupExpiredListings();
        // Case-insensitive substring match on the item's registry ID, so "oak" matches both
        // "minecraft:oak_log" and "minecraft:dark_oak_planks".
        String lowerQuery = query.toLowerCase();
        return listings.values().stream()
            .filter(l -> l.getItemId().toLowerCase().contains(lowerQuery))
            .collect(Collectors.toList());
    }

    /**
     * Advanced search with filters
     */
    public List<MarketplaceListing> searchWithFilters(String query, MarketplaceCategory category,
                                                       int minPrice, int maxPrice, String sortBy) {
        cleanupExpiredListings();
        List<MarketplaceListing> results = listings.values().stream()
            .filter(MarketplaceListing::isValid)
            .collect(Collectors.toList());

        // Text search
        if (query != null && !query.isEmpty()) {
            String lowerQuery = query.toLowerCase();
            results = results.stream()
                .filter(l -> l.getItemId().toLowerCase().contains(lowerQuery))
                .collect(Collectors.toList());
        }

        // Category filter
        if (category != null && category != MarketplaceCategory.ALL) {
            results = results.stream()
                .filter(l -> l.getCategory() == category)
                .collect(Collectors.toList());
        }

        // Price range filter
        if (minPrice > 0) {
            results = results.stream()
                .filter(l -> l.getPricePerUnit() >= minPrice)
                .collect(Collectors.toList());
        }
        if (maxPrice > 0) {
            results = results.stream()
                .filter(l -> l.getPricePerUnit() <= maxPrice)
                .collect(Collectors.toList());
        }

        // Sorting
        if (sortBy != null) {
            // Null or unrecognised sort keys fall back to ascending price per unit; "date_new"
            // reverses the creation time so the newest listing comes first.
            switch (sortBy) {
                case "price_asc":
                    results.sort(Comparator.comparingInt(MarketplaceListing::getPricePerUnit));
                    break;
                case "price_desc":
                    results.sort(Comparator.comparingInt(MarketplaceListing::getPricePerUnit).reversed());
                    break;
                case "quantity_asc":
                    results.sort(Comparator.comparingInt(MarketplaceListing::getQuantity));
                    break;
                case "quantity_desc":
                    results.sort(Comparator.comparingInt(MarketplaceListing::getQuantity).reversed());
                    break;
                case "date_new":
                    results.sort(Comparator.comparingLong(MarketplaceListing::getCreatedAt).reversed());
                    break;
                case "date_old":
                    results.sort(Comparator.comparingLong(MarketplaceListing::getCreatedAt));
                    break;
                default:
                    results.sort(Comparator.comparingInt(MarketplaceListing::getPricePerUnit));
            }
        } else {
            results.sort(Comparator.comparingInt(MarketplaceListing::getPricePerUnit));
        }

        return results;
    }

    /**
     * Clean up expired listings.
     *
     * Invalid listings are removed. Stock still left on a removed listing is returned to the
     * seller while a server is running: into the inventory when online, otherwise queued as an
     * offline refund claimed on the next login.
     */
    private void cleanupExpiredListings() {
        // IDs are gathered first and removed after the loop, because removing entries while
        // iterating the map's entry set would throw.
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, MarketplaceListing> entry : listings.entrySet()) {
            MarketplaceListing listing = entry.getValue();
            if (listing.isValid()) continue;

            toRemove.add(entry.getKey());

            // A listing with no stock left is removed without any refund.
            if (listing.getQuantity() <= 0 || listing.getItemStack().isEmpty()) continue;

            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Without a running server the listing is still removed and no items are handed back.
            if (server == null) continue;

            ServerPlayer seller = server.getPlayerList().getPlayer(listing.getSellerUUID());

            // The stored template holds a single item, so its count is set to the listing's
            // remaining quantity.
            ItemStack refund = listing.getItemStack().copy();
            refund.setCount(listing.getQuantity());

            if (seller != null) {
                // Whatever part of the stack doesn't fit in the inventory is dropped at the
                // seller's position.
                if (!seller.getInventory().add(refund)) {
                    seller.drop(refund, false);
                }
                seller.displayClientMessage(
                        Component.literal("§eDein Marketplace-Angebot ist abgelaufen. "
                                + listing.getQuantity() + " Items wurden zurückerstattet."),
                        false
                );
            } else {
                // Seller is offline — hold the items for them and give them back on next login.
                List<ItemStack> pending = offlineRefunds.computeIfAbsent(listing.getSellerUUID(), k -> new ArrayList<>());
                // Splits the refund into stacks no larger than the item's max stack size, e.g. 150
                // items with a max of 64 are queued as 64, 64 and 22.
                int remaining = refund.getCount();
                while (remaining > 0) {
                    int part = Math.min(remaining, refund.getMaxStackSize());
                    pending.add(refund.copyWithCount(part));
                    remaining -= part;
                }
                IntelligentVillagers.LOGGER.info(
                        "Marketplace listing {} expired, seller {} offline — {} items queued for refund on next login",
                        listing.getListingId(), listing.getSellerUUID(), listing.getQuantity());
            }
        }

        // This single setDirty also covers any refunds queued in the loop above, since a refund
        // only happens for a listing that is also in toRemove.
        if (!toRemove.isEmpty()) {
            toRemove.forEach(listings::remove);
            setDirty();
        }
    }

    /**
     * Hand over expired-listing refunds that were generated while {@code player} was offline.
     * Each pending stack is copied into the player's inventory (overflow is dropped at their
     * feet, same as normal item hand-overs). Returns the number of stacks delivered.
     */
    public int claimOfflineRefunds(Player player) {
        // The entry is removed before delivery, so a second call delivers nothing and each refund
        // is handed out only once.
        List<ItemStack> pending = offlineRefunds.remove(player.getUUID());
        if (pending == null || pending.isEmpty()) return 0;

        int delivered = 0;
        for (ItemStack stack : pending) {
            ItemStack leftover = stack.copy();
            // Copies each stack so the player gets a fresh stack; whatever the inventory can't
            // take is dropped at the player's feet.
            if (!player.getInventory().add(leftover)) {
                player.drop(leftover, false);
            }
            // Counts stacks, not items, so the number in the message and the return value is how
            // many stacks were handed over.
            delivered++;
        }

        if (delivered > 0) {
            player.displayClientMessage(
                    Component.literal("§a" + delivered + " Marketplace-Rückerstattung(en) wurden nachgereicht."),
                    false
            );
            // Marked dirty because the refund map lost this player's entry.
            setDirty();
        }
        return delivered;
    }

    /**
     * Get total number of listings
     */
    public int getTotalListings() {
        // Purges first so the count leaves out expired and sold-out listings.
        cleanupExpiredListings();
        return listings.size();
    }
}
