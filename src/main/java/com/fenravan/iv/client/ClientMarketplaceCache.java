/*
 * Holds the client's own marketplace listings and transaction history in static lists shared by
 * every caller. Setters replace each list with a copy of the input, and getters return a fresh
 * copy, so callers never hold the live lists. clear() empties both lists in place.
 */
package com.fenravan.iv.client;

import com.fenravan.iv.economy.MarketplaceListing;
import com.fenravan.iv.economy.MarketplaceTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side marketplace data cache
 */
public class ClientMarketplaceCache {
    private static List<MarketplaceListing> myListings = new ArrayList<>();
    private static List<MarketplaceTransaction> transactionHistory = new ArrayList<>();
    
    /**
     * Updates cached listings
     */
    public static void setMyListings(List<MarketplaceListing> listings) {
        // Because the input is copied, later changes to the caller's list do not reach the cache.
        // A null argument throws NullPointerException.
        myListings = new ArrayList<>(listings);
    }
    
    /**
     * Gets cached listings
     */
    public static List<MarketplaceListing> getMyListings() {
        return new ArrayList<>(myListings);
    }
    
    /**
     * Updates transaction history
     */
    public static void setTransactionHistory(List<MarketplaceTransaction> transactions) {
        transactionHistory = new ArrayList<>(transactions);
    }
    
    /**
     * Gets transaction history
     */
    public static List<MarketplaceTransaction> getTransactionHistory() {
        return new ArrayList<>(transactionHistory);
    }
    
    /**
     * Clears all cached data
     */
    public static void clear() {
        myListings.clear();
        transactionHistory.clear();
    }
}
