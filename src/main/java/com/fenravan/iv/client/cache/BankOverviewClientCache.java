package com.fenravan.iv.client.cache;

import com.fenravan.iv.economy.BankAccountEntry;

import java.util.Collections;
import java.util.List;

/** Client-side cache for global bank overview data. Stores the most recent S2C payload. */
public final class BankOverviewClientCache {

    private static volatile List<BankAccountEntry> entries = Collections.emptyList();
    private static volatile long lastUpdatedMs = 0L;

    private BankOverviewClientCache() { }

    /** Store the latest bank overview entries from the server. */
    public static void set(List<BankAccountEntry> list) {
        // The list is copied, so later changes by the caller do not affect the snapshot; null
        // becomes empty.
        entries = (list == null) ? Collections.emptyList() : List.copyOf(list);
        lastUpdatedMs = System.currentTimeMillis();
    }

    /** Get the current cached bank overview entries (snapshot). */
    public static List<BankAccountEntry> get() { return entries; }

    /** Get the timestamp of the last update. */
    public static long getLastUpdatedMs() { return lastUpdatedMs; }

    /** Get total deposited across all accounts. */
    public static long totalDeposited() {
        long sum = 0L;
        // The sum is a plain long with no overflow check.
        for (BankAccountEntry e : entries) sum += e.balance();
        return sum;
    }
}
