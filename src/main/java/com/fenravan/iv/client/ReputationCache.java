package com.fenravan.iv.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side cache for player reputation values toward villagers.
 *
 * <p>Stores effective reputation that accounts for:
 * - Diplomacy (ally = at least 50, war = at most -50)
 * - Direct relations
 *
 * <p>Uses ConcurrentHashMap for thread-safe access.
 */
public class ReputationCache {

    /**
     * Single shared instance; every client caller reads and writes the same map.
     */
    private static final ReputationCache INSTANCE = new ReputationCache();

    /**
     * Maps player UUID to their reputation data.
     */
    private final Map<UUID, ReputationData> reputationMap = new ConcurrentHashMap<>();

    /**
     * Last update tick for cache invalidation.
     */
    private long lastUpdateTick = 0;

    public static ReputationCache getInstance() {
        return INSTANCE;
    }

    /**
     * Stores reputation data for a player.
     *
     * @param playerId The player's UUID
     * @param reputation Effective reputation
     * @param isAlly Whether player is an ally
     * @param isEnemy Whether player is an enemy
     */
    public void setReputation(UUID playerId, int reputation, boolean isAlly, boolean isEnemy) {
        // Ally and war flags win over the numeric value, so an ally at reputation 10 still shows
        // "Allied", and both flags set shows "Allied".
        String statusText;
        int statusColor;

        if (isAlly) {
            statusText = "Allied";
            statusColor = 0x55FF55; // Green
        } else if (isEnemy) {
            statusText = "At War";
            statusColor = 0xFF5555; // Red
        } else if (reputation >= 50) {
            statusText = "Friendly";
            statusColor = 0x55FFFF; // Aqua
        } else if (reputation <= -50) {
            statusText = "Hostile";
            statusColor = 0xFF8800; // Orange
        } else {
            statusText = "Neutral";
            statusColor = 0xAAAAAA; // Gray
        }

        // Replaces any earlier entry for the same player; the status is fixed when stored, not
        // recomputed on read.
        reputationMap.put(playerId, new ReputationData(
            reputation, statusText, statusColor, isAlly, isEnemy
        ));
    }

    /**
     * Gets cached reputation data for a player.
     *
     * @param playerId The player's UUID
     * @return Reputation data, or null if not cached
     */
    public ReputationData getReputation(UUID playerId) {
        return reputationMap.get(playerId);
    }

    /**
     * Checks if we have reputation data for a player.
     */
    public boolean hasReputation(UUID playerId) {
        return reputationMap.containsKey(playerId);
    }

    /**
     * Clears all cached reputation data.
     */
    public void clear() {
        reputationMap.clear();
        lastUpdateTick = 0;
    }

    /**
     * Updates reputation cache from diplomacy state.
     *
     * @param localPlayerId The local player's UUID
     * @param targetPlayerId The target player whose reputation is being updated
     * @param isAlly Whether the target is an ally
     * @param isEnemy Whether the target is an enemy
     * @param baseReputation The base reputation value
     */
    public void updateFromDiplomacyState(UUID localPlayerId, UUID targetPlayerId,
            boolean isAlly, boolean isEnemy, int baseReputation) {

        // Clamps so the stored value agrees with the status: an ally at base 20 becomes 50, an
        // enemy at base -10 becomes -50, and values already beyond the bound pass through. The
        // local player id is not used.
        int effectiveReputation = baseReputation;

        // Apply diplomacy override
        if (isAlly) {
            effectiveReputation = Math.max(50, baseReputation); // At least 50 for allies
        } else if (isEnemy) {
            effectiveReputation = Math.min(-50, baseReputation); // At most -50 for enemies
        }

        setReputation(targetPlayerId, effectiveReputation, isAlly, isEnemy);
    }

    /**
     * Batch update reputations.
     *
     * @param data Map of player UUID to [reputation, isAlly, isEnemy]
     */
    public void updateBatch(Map<UUID, int[]> data) {
        // Entries with fewer than three values are skipped silently. Flags count only when exactly
        // 1, so 2 or -1 read as false.
        for (Map.Entry<UUID, int[]> entry : data.entrySet()) {
            int[] values = entry.getValue();
            if (values.length >= 3) {
                setReputation(
                    entry.getKey(),
                    values[0],  // reputation
                    values[1] == 1,  // isAlly
                    values[2] == 1   // isEnemy
                );
            }
        }
    }

    /**
     * Gets all cached reputation data.
     */
    public Map<UUID, ReputationData> getAllReputations() {
        // Returns the live concurrent map, not a copy, so callers see later updates and can modify
        // the cache.
        return reputationMap;
    }

    /**
     * Sets the last update tick.
     */
    public void setLastUpdateTick(long tick) {
        // This field is a plain long, not volatile, unlike the map.
        this.lastUpdateTick = tick;
    }

    /**
     * Gets the last update tick.
     */
    public long getLastUpdateTick() {
        return lastUpdateTick;
    }

    /**
     * Reputation data for a single player.
     */
    public static class ReputationData {
        public final int reputation;
        public final String statusText;
        public final int statusColor;
        public final boolean isAlly;
        public final boolean isEnemy;

        public ReputationData(int reputation, String statusText, int statusColor,
                boolean isAlly, boolean isEnemy) {
            this.reputation = reputation;
            this.statusText = statusText;
            this.statusColor = statusColor;
            this.isAlly = isAlly;
            this.isEnemy = isEnemy;
        }

        /**
         * Gets compact display format (e.g., "+50" or "-30").
         */
        public String getCompactReputation() {
            // Zero has no sign ("0"); negatives already carry their minus from String.valueOf.
            if (reputation > 0) {
                return "+" + reputation;
            }
            return String.valueOf(reputation);
        }

        /**
         * Gets color for reputation number display.
         */
        public int getReputationColor() {
            // Checked top-down, so each band is inclusive at its lower bound: 50 and up, 25 to 49,
            // 0 to 24, -25 to -1, -50 to -26, below -50.
            if (reputation >= 50) return 0x00FF00;       // Bright green
            if (reputation >= 25) return 0x55FF55;       // Light green
            if (reputation >= 0) return 0xAAAA00;        // Dark yellow
            if (reputation >= -25) return 0xFFAA00;      // Orange
            if (reputation >= -50) return 0xFF5555;      // Light red
            return 0xFF0000;                              // Red
        }
    }
}
