package com.fenravan.iv.client.economy;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side cache for the player's balance.
 */
@OnlyIn(Dist.CLIENT)
public class ClientBalanceCache {
    /**
     * Starts at zero and returns to zero on reset, so a read before any update gives 0 rather than
     * a stale value.
     */
    private static long playerBalance = 0;

    /**
     * Set the player's balance
     */
    public static void setBalance(long balance) {
        playerBalance = balance;
    }

    /**
     * Get the player's current balance
     */
    public static long getBalance() {
        return playerBalance;
    }

    /**
     * Reset balance to zero
     */
    public static void reset() {
        playerBalance = 0;
    }
}
