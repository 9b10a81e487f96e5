/*
 * Stores marketplace transactions as saved world data held in the overworld. Transactions are
 * keyed by id, and two secondary maps link buyer and seller UUIDs to transaction ids for
 * per-player lookups. load rebuilds both indexes from the saved list, while save writes only the
 * transactions. addTransaction updates all three maps and marks the data dirty so the game writes
 * it. Most read methods first call cleanupOldTransactions, which drops entries older than 90 days,
 * and then sort the results newest first; the two total methods skip that step and count whatever
 * is still held.
 */
package com.fenravan.iv.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * SavedData for persisting marketplace transaction history
 */
public class TransactionHistoryData extends SavedData {

    /**
     * Serves as the storage key, so changing it means existing saves are no longer found and a new
     * empty instance is created.
     */
    private static final String DATA_NAME = "transaction_history_data";
    /**
     * 90*24*60*60 fits in an int (7,776,000), and the final 1000L makes the product a long,
     * 7,776,000,000 ms, which avoids int overflow.
     */
    private static final long MAX_TRANSACTION_AGE = 90 * 24 * 60 * 60 * 1000L; // 90 days in milliseconds

    private final Map<UUID, MarketplaceTransaction> transactions = new HashMap<>();
    /**
     * Holds only ids. After cleanup a key can remain mapped to an empty list.
     */
    private final Map<UUID, List<UUID>> buyerIndex = new HashMap<>();
    private final Map<UUID, List<UUID>> sellerIndex = new HashMap<>();

    /**
     * Gets or creates the TransactionHistoryData instance (stored in the overworld)
     */
    public static TransactionHistoryData get(ServerLevel level) {
        // Always uses the overworld's storage whatever level is passed, so all dimensions share
        // one instance.
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();
        // Returns the cached instance, or reads it from disk through load, or creates an empty one
        // if none was saved.
        return storage.computeIfAbsent(
            new SavedData.Factory<>(
                TransactionHistoryData::new,
                TransactionHistoryData::load
            ),
            DATA_NAME
        );
    }

    /**
     * Creates a new empty instance
     */
    public TransactionHistoryData() {
    }

    /**
     * Loads data from NBT
     */
    public static TransactionHistoryData load(CompoundTag tag, HolderLookup.Provider registries) {
        TransactionHistoryData data = new TransactionHistoryData();

        // Load transactions
        if (tag.contains("transactions", Tag.TAG_LIST)) {
            ListTag transactionsTag = tag.getList("transactions", Tag.TAG_COMPOUND);

            for (int i = 0; i < transactionsTag.size(); i++) {
                CompoundTag transactionTag = transactionsTag.getCompound(i);
                MarketplaceTransaction transaction = MarketplaceTransaction.fromNBT(transactionTag);

                // The indexes are not saved, so they are rebuilt here while each entry is read.
                // Expired entries come back until the next cleanup.
                data.transactions.put(transaction.getTransactionId(), transaction);
                data.buyerIndex.computeIfAbsent(transaction.getBuyerUUID(), k -> new ArrayList<>())
                    .add(transaction.getTransactionId());
                data.sellerIndex.computeIfAbsent(transaction.getSellerUUID(), k -> new ArrayList<>())
                    .add(transaction.getTransactionId());
            }
        }

        return data;
    }

    /**
     * Saves data to NBT
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Save transactions
        ListTag transactionsTag = new ListTag();
        for (MarketplaceTransaction transaction : transactions.values()) {
            transactionsTag.add(transaction.toNBT());
        }
        // Writes only the main map; load rebuilds the buyer and seller indexes.
        tag.put("transactions", transactionsTag);

        return tag;
    }

    /**
     * Adds a new transaction to history
     */
    public void addTransaction(MarketplaceTransaction transaction) {
        // Adding the same id twice replaces the map entry but appends the id to the index lists
        // again, so buyer or seller queries would return it twice.
        transactions.put(transaction.getTransactionId(), transaction);
        buyerIndex.computeIfAbsent(transaction.getBuyerUUID(), k -> new ArrayList<>())
            .add(transaction.getTransactionId());
        sellerIndex.computeIfAbsent(transaction.getSellerUUID(), k -> new ArrayList<>())
            .add(transaction.getTransactionId());
        setDirty();
    }

    /**
     * Gets all transactions for a specific buyer
     */
    public List<MarketplaceTransaction> getTransactionsByBuyer(UUID buyerUUID) {
        // Cleanup can call setDirty, so a read may also cause the data to be saved.
        cleanupOldTransactions();
        List<UUID> transactionIds = buyerIndex.getOrDefault(buyerUUID, Collections.emptyList());
        // Ids that no longer resolve are filtered out. Results are sorted by descending timestamp,
        // so timestamps 100, 300, 200 come back as 300, 200, 100.
        return transactionIds.stream()
            .map(this.transactions::get)
            .filter(Objects::nonNull)
            .sorted(Comparator.comparingLong(MarketplaceTransaction::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Gets all transactions for a specific seller
     */
    public List<MarketplaceTransaction> getTransactionsBySeller(UUID sellerUUID) {
        cleanupOldTransactions();
        List<UUID> transactionIds = sellerIndex.getOrDefault(sellerUUID, Collections.emptyList());
        return transactionIds.stream()
            .map(this.transactions::get)
            .filter(Objects::nonNull)
            .sorted(Comparator.comparingLong(MarketplaceTransaction::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Gets all transactions involving a specific player (as buyer or seller)
     */
    public List<MarketplaceTransaction> getTransactionsByPlayer(UUID playerUUID) {
        cleanupOldTransactions();
        // The set merges the two index lists so that a trade in which the player is both buyer and
        // seller appears once.
        Set<UUID> allTransactionIds = new HashSet<>();
        allTransactionIds.addAll(buyerIndex.getOrDefault(playerUUID, Collections.emptyList()));
        allTransactionIds.addAll(sellerIndex.getOrDefault(playerUUID, Collections.emptyList()));

        return allTransactionIds.stream()
            .map(this.transactions::get)
            .filter(Objects::nonNull)
            .sorted(Comparator.comparingLong(MarketplaceTransaction::getTimestamp).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Gets recent transactions (limited to last N)
     */
    public List<MarketplaceTransaction> getRecentTransactions(int limit) {
        cleanupOldTransactions();
        // A limit of 0 gives an empty list, and a negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return transactions.values().stream()
            .sorted(Comparator.comparingLong(MarketplaceTransaction::getTimestamp).reversed())
            .limit(limit)
            .collect(Collectors.toList());
    }

    /**
     * Gets total tax collected across all transactions
     */
    public int getTotalTaxCollected() {
        // Does not run cleanup first, so expired transactions still held are included in the sum.
        return transactions.values().stream()
            .mapToInt(MarketplaceTransaction::getTaxAmount)
            .sum();
    }

    /**
     * Gets total sales volume
     */
    public int getTotalSalesVolume() {
        return transactions.values().stream()
            .mapToInt(MarketplaceTransaction::getTotalPrice)
            .sum();
    }

    /**
     * Removes transactions older than MAX_TRANSACTION_AGE
     */
    private void cleanupOldTransactions() {
        // Only timestamps strictly earlier than the cutoff are removed, so an entry exactly 90
        // days old is kept.
        long cutoffTime = System.currentTimeMillis() - MAX_TRANSACTION_AGE;
        // Ids are collected first and removed afterwards, because removing from the map while
        // iterating its entrySet would throw ConcurrentModificationException.
        List<UUID> toRemove = new ArrayList<>();

        for (Map.Entry<UUID, MarketplaceTransaction> entry : transactions.entrySet()) {
            if (entry.getValue().getTimestamp() < cutoffTime) {
                toRemove.add(entry.getKey());
            }
        }

        if (!toRemove.isEmpty()) {
            for (UUID transactionId : toRemove) {
                MarketplaceTransaction transaction = transactions.remove(transactionId);
                if (transaction != null) {
                    // Remove from indices
                    List<UUID> buyerTxs = buyerIndex.get(transaction.getBuyerUUID());
                    if (buyerTxs != null) {
                        // The argument is a UUID, so List.remove(Object) is chosen and deletes the
                        // first matching id rather than an index.
                        buyerTxs.remove(transactionId);
                    }

                    List<UUID> sellerTxs = sellerIndex.get(transaction.getSellerUUID());
                    if (sellerTxs != null) {
                        sellerTxs.remove(transactionId);
                    }
                }
            }
            // Marks the data dirty only when something was removed, so reads that prune nothing do
            // not trigger a save.
            setDirty();
        }
    }

    /**
     * Gets the total number of transactions (after cleanup)
     */
    public int getTotalTransactions() {
        cleanupOldTransactions();
        return transactions.size();
    }
}
