package com.fenravan.iv.client.cache;

import com.fenravan.iv.net.s2c.war.ConquestTargetsS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client-side cache for conquest target cities.
 * Stores available cities that can be attacked for conquest.
 */
public class ConquestTargetCache {
    
    /**
     * Represents a city target available for conquest attack
     */
    public record CityTarget(
        UUID cityId,                  // null if no city founded
        UUID ownerUUID,
        String cityName,
        String ownerName,             // Player name
        int x,
        int y,
        int z,
        int soldiers,
        boolean isConquered,
        boolean online,
        boolean alreadyAtWar
    ) {
        /**
         * Check if this target has a city
         */
        public boolean hasCity() {
            // Both an id and a non-empty name are needed, since the city id is null when no city
            // was founded.
            return cityId != null && cityName != null && !cityName.isEmpty();
        }
    }

    private static final List<CityTarget> cachedTargets = new CopyOnWriteArrayList<>();
    private static long lastUpdateTime = 0L;
    private static boolean dataReceived = false;
    
    /**
     * Update the target cache with new data from server
     */
    public static void updateTargets(List<ConquestTargetsS2C.CityTargetData> targets) {
        // Readers iterate a copy-on-write list, but between clear and refill a reader can see a
        // partial or empty list.
        cachedTargets.clear();
        
        for (ConquestTargetsS2C.CityTargetData data : targets) {
            cachedTargets.add(new CityTarget(
                data.cityId() != null && !data.cityId().isEmpty() ? java.util.UUID.fromString(data.cityId()) : null,
                data.ownerUUID() != null && !data.ownerUUID().isEmpty() ? java.util.UUID.fromString(data.ownerUUID()) : null,
                data.cityName(),
                data.ownerName(),
                data.x(),
                data.y(),
                data.z(),
                data.soldiers(),
                data.isConquered(),
                data.online(),
                data.alreadyAtWar()
            ));
        }
        
        lastUpdateTime = System.currentTimeMillis();
        // Set after the list is filled; the timestamp and flag are not volatile, so other threads
        // may see them late.
        dataReceived = true;
    }
    
    /**
     * Get all cached city targets
     */
    public static List<CityTarget> getTargets() {
        // Returns a copy so callers cannot change the cache.
        return new ArrayList<>(cachedTargets);
    }
    
    /**
     * Check if data has been received
     */
    public static boolean hasData() {
        return dataReceived;
    }
    
    /**
     * Get last update time
     */
    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }
    
    /**
     * Clear the cache
     */
    public static void clear() {
        // lastUpdateTime is kept as it was when the cache is cleared.
        cachedTargets.clear();
        dataReceived = false;
    }
}
