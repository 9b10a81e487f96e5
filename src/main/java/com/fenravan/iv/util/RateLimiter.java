package com.fenravan.iv.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RateLimiter - Limits how often a player may repeat an action
 */
public class RateLimiter {
    
    /**
     * Same logger name as MessageUtil, so blocked actions appear in the shared log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("IntelligentVillagers");
    
    /**
     * Default rate limit: 500ms between actions per player
     */
    public static final long DEFAULT_RATE_LIMIT = 500;
    
    /**
     * Buy item rate limit: 1 second
     */
    public static final long BUY_RATE_LIMIT = 1000;
    
    /**
     * Queue action rate limit: 200ms
     */
    public static final long QUEUE_RATE_LIMIT = 200;
    
    /**
     * Menu open rate limit: 100ms
     */
    public static final long MENU_RATE_LIMIT = 100;
    
    /**
     * Player action timestamps: map[playerUUID:action] -> lastTimeMs
     */
    private static final Map<String, PlayerRateLimit> rateLimits = new HashMap<>();
    
    /**
     * Check if action is allowed for player
     * 
     * @param playerId Player UUID
     * @param action Action identifier (e.g., "buy", "queue_action")
     * @param limitMs Minimum time between actions in milliseconds
     * @return true if action is allowed, false if on cooldown
     */
    public static boolean isAllowed(UUID playerId, String action, long limitMs) {
        // The key is "<uuid>:<action>", so each action keeps its own independent cooldown per
        // player.
        String key = playerId + ":" + action;
        PlayerRateLimit limit = rateLimits.get(key);
        
        long now = System.currentTimeMillis();
        
        if (limit == null) {
            // First action, allow it
            rateLimits.put(key, new PlayerRateLimit(now));
            // The first call for a key always succeeds and starts that key's timer.
            LOGGER.debug("[RateLimiter] First action '{}' for player {}", action, playerId);
            return true;
        }
        
        // Uses wall-clock time. If the system clock moves backwards, this value can go negative
        // and the action stays blocked until the clock catches up.
        long timeSinceLastAction = now - limit.lastTime;
        
        // The boundary counts as allowed. With a 500 ms limit, exactly 500 ms after the last
        // allowed action passes.
        if (timeSinceLastAction >= limitMs) {
            // Enough time has passed, update and allow
            limit.lastTime = now;
            LOGGER.debug("[RateLimiter] Action '{}' allowed for player {} ({}ms since last)", action, playerId, timeSinceLastAction);
            return true;
        }
        
        // Action on cooldown, deny it
        LOGGER.warn("[RateLimiter] Action '{}' BLOCKED for player {} (only {}ms since last, need {}ms)", 
            action, playerId, timeSinceLastAction, limitMs);
        return false;
    }
    
    /**
     * Check if action is allowed with default limit
     */
    public static boolean isAllowed(UUID playerId, String action) {
        return isAllowed(playerId, action, DEFAULT_RATE_LIMIT);
    }
    
    /**
     * Check if buy action is allowed (1 second cooldown)
     */
    public static boolean canBuy(UUID playerId) {
        return isAllowed(playerId, "buy", BUY_RATE_LIMIT);
    }
    
    /**
     * Check if queue action is allowed (200ms cooldown)
     */
    public static boolean canQueueAction(UUID playerId) {
        return isAllowed(playerId, "queue_action", QUEUE_RATE_LIMIT);
    }
    
    /**
     * Check if menu opening is allowed (100ms cooldown)
     */
    public static boolean canOpenMenu(UUID playerId) {
        return isAllowed(playerId, "open_menu", MENU_RATE_LIMIT);
    }
    
    /**
     * Remove rate limit records that have been inactive for more than 5 minutes
     */
    public static void cleanup() {
        long now = System.currentTimeMillis();
        // Entries idle for more than 300000 ms are dropped. Without periodic calls, the map grows
        // by one entry for each player and action pair.
        long timeout = 300000; // 5 minutes of inactivity
        
        rateLimits.entrySet().removeIf(entry -> 
            now - entry.getValue().lastTime > timeout
        );
    }
    
    /**
     * Reset all rate limits for a player
     */
    public static void reset(UUID playerId) {
        // Matches on the "<uuid>" prefix of the key, which removes every action entry for that
        // player.
        rateLimits.entrySet().removeIf(entry -> 
            entry.getKey().startsWith(playerId.toString())
        );
    }
    
    /**
     * Internal class to store rate limit info
     */
    private static class PlayerRateLimit {
        long lastTime;
        
        PlayerRateLimit(long lastTime) {
            this.lastTime = lastTime;
        }
    }
}
