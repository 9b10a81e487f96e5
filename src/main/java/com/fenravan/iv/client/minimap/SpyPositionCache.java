/*
 * Keeps the latest spy positions keyed by spy UUID. Each sync clears the map and refills it from
 * the packet's parallel arrays, so spies missing from a packet disappear.
 */
package com.fenravan.iv.client.minimap;

import com.fenravan.iv.net.s2c.spy.SpyPositionSyncS2C;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side cache for live spy position data.
 * Replaced on every SpyPositionSyncS2C packet.
 */
public final class SpyPositionCache {

    public record SpyPosEntry(UUID spyUUID, double x, double z, int phase) {}

    private static final ConcurrentHashMap<UUID, SpyPosEntry> positions = new ConcurrentHashMap<>();

    private SpyPositionCache() {}

    public static void update(SpyPositionSyncS2C packet) {
        positions.clear();
        for (int i = 0; i < packet.count(); i++) {
            // Index i is shared by all the packet arrays, and the UUID is rebuilt from its most
            // and least significant halves; a repeated UUID keeps the last entry.
            UUID uuid = new UUID(packet.spyUUIDsMsb()[i], packet.spyUUIDsLsb()[i]);
            positions.put(uuid, new SpyPosEntry(
                uuid,
                packet.xPositions()[i],
                packet.zPositions()[i],
                packet.phases()[i]
            ));
        }
    }

    /** Returns the current spy positions. Safe to call from any thread. */
    public static Collection<SpyPosEntry> getPositions() {
        // This is the map's live values view rather than a copy, so it reflects later updates and
        // clears.
        return positions.values();
    }

    public static boolean hasActiveSpies() {
        return !positions.isEmpty();
    }

    public static void clear() {
        positions.clear();
    }
}
