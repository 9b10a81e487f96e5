package com.fenravan.iv.client.minimap;

import com.fenravan.iv.net.s2c.map.CityEntityPositionSyncS2C;

/**
 * Client-side cache of all entity world positions streamed by
 * {@link com.fenravan.iv.net.s2c.map.CityEntityPositionSyncS2C}.
 */
public final class CityEntityPositionCache {

    public record RemoteEntityEntry(double x, double z, int typeOrdinal) {}

    /**
     * Readers always get a complete array, since update builds a new one before assigning it;
     * treat the array as read-only.
     */
    private static volatile RemoteEntityEntry[] entries = new RemoteEntityEntry[0];
    private static volatile boolean             hasData = false;

    private CityEntityPositionCache() {}

    /**
     * Replace the cache from a newly received packet.
     */
    public static void update(CityEntityPositionSyncS2C packet) {
        // Assumes the x, z and type arrays in the packet each hold at least count elements.
        int count = packet.count();
        if (count == 0) {
            entries = new RemoteEntityEntry[0];
            hasData = false;
            return;
        }
        RemoteEntityEntry[] newEntries = new RemoteEntityEntry[count];
        for (int i = 0; i < count; i++) {
            newEntries[i] = new RemoteEntityEntry(
                packet.xPositions()[i], packet.zPositions()[i], packet.entityTypes()[i]);
        }
        // Swap in the fully built array so readers see either the old or the new one.
        entries = newEntries;
        // Set after entries, so a reader that sees true also sees the new array.
        hasData = true;
    }

    /** All currently known entity positions.  Never null. */
    public static RemoteEntityEntry[] getEntries() { return entries; }

    public static boolean hasData() { return hasData; }

    public static void clear() {
        entries = new RemoteEntityEntry[0];
        hasData = false;
    }
}
