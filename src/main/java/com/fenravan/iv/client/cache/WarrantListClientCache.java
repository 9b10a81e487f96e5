/*
 * Keeps the latest warrant list on the client as an unmodifiable snapshot in a volatile field; set
 * replaces it, and a null list becomes empty, and get returns it.
 */
package com.fenravan.iv.client.cache;

import com.fenravan.iv.net.c2s.prison.PlayerWarrantListSyncS2C;

import java.util.Collections;
import java.util.List;

/** Client cache for the player warrant list. */
public final class WarrantListClientCache {
    private static volatile List<PlayerWarrantListSyncS2C.Entry> entries = Collections.emptyList();

    private WarrantListClientCache() {}

    public static void set(List<PlayerWarrantListSyncS2C.Entry> list) {
        entries = (list == null) ? Collections.emptyList() : List.copyOf(list);
    }

    public static List<PlayerWarrantListSyncS2C.Entry> get() { return entries; }
}
