/*
 * Keeps one report per city in a static concurrent map, so the network code that stores reports
 * and the screens that read them share it without locking; a newer report for the same city
 * replaces the older one.
 */
package com.fenravan.iv.client;

import com.fenravan.iv.net.s2c.war.ReconDataS2C;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The last spy reconnaissance report received for each city, kept for the war screens. */
public final class ReconDataCache {
    private static final Map<UUID, ReconDataS2C> REPORTS = new ConcurrentHashMap<>();

    private ReconDataCache() {}

    public static void cacheReconData(UUID cityId, ReconDataS2C report) {
        // Null ids or reports are skipped, since a ConcurrentHashMap rejects null keys and values
        // with an exception.
        if (cityId != null && report != null) REPORTS.put(cityId, report);
    }

    public static boolean hasReconData(UUID cityId) {
        return cityId != null && REPORTS.containsKey(cityId);
    }

    public static ReconDataS2C getReconData(UUID cityId) {
        return cityId == null ? null : REPORTS.get(cityId);
    }
}
