package com.fenravan.iv.voicechat;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.VoiceChatConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages conversation sessions for VoiceChat AI.
 * Handles session lifecycle, cleanup, and cooldowns.
 */
public class SessionManager {
    /**
     * Built eagerly at class load, which also starts the cleanup thread exactly once for the whole
     * process.
     */
    private static final SessionManager INSTANCE = new SessionManager();
    
    private final Map<String, ConversationSession> sessions;
    private final Map<UUID, Long> playerCooldowns;
    
    private SessionManager() {
        this.sessions = new ConcurrentHashMap<>();
        this.playerCooldowns = new ConcurrentHashMap<>();
        
        // Start cleanup task
        startCleanupTask();
    }
    
    public static SessionManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Get or create a session for a player interacting with an NPC.
     */
    public ConversationSession getOrCreateSession(UUID playerId, int npcEntityId) {
        String key = ConversationSession.createKey(playerId, npcEntityId);
        
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent calls for one pair share
        // one session and the log line fires only on creation.
        return sessions.computeIfAbsent(key, k -> {
            IntelligentVillagers.LOGGER.debug("[VoiceChat] Created new session: {}", key);
            return new ConversationSession(playerId, npcEntityId);
        });
    }
    
    /**
     * Get an existing session if it exists.
     */
    public ConversationSession getSession(UUID playerId, int npcEntityId) {
        String key = ConversationSession.createKey(playerId, npcEntityId);
        return sessions.get(key);
    }
    
    /**
     * Clear a specific session.
     */
    public void clearSession(UUID playerId, int npcEntityId) {
        String key = ConversationSession.createKey(playerId, npcEntityId);
        ConversationSession session = sessions.remove(key);
        
        if (session != null) {
            IntelligentVillagers.LOGGER.debug("[VoiceChat] Cleared session: {}", key);
        }
    }
    
    /**
     * Clear all sessions for a player.
     */
    public void clearPlayerSessions(UUID playerId) {
        // removeIf on the concurrent map's entry view removes matching entries in place without a
        // separate key scan.
        sessions.entrySet().removeIf(entry -> {
            if (entry.getValue().getPlayerId().equals(playerId)) {
                IntelligentVillagers.LOGGER.debug("[VoiceChat] Cleared session: {}", entry.getKey());
                return true;
            }
            return false;
        });
    }
    
    /**
     * Clear all sessions for an NPC.
     */
    public void clearNPCSessions(int npcEntityId) {
        sessions.entrySet().removeIf(entry -> {
            if (entry.getValue().getNpcEntityId() == npcEntityId) {
                IntelligentVillagers.LOGGER.debug("[VoiceChat] Cleared session: {}", entry.getKey());
                return true;
            }
            return false;
        });
    }
    
    /**
     * Check if a player is on cooldown.
     */
    public boolean isOnCooldown(UUID playerId) {
        Long lastRequest = playerCooldowns.get(playerId);
        if (lastRequest == null) {
            return false;
        }
        
        long cooldownMs = VoiceChatConfig.COOLDOWN_MS_PER_PLAYER.get();
        // A player is on cooldown only while under the limit. At exactly cooldownMs elapsed the
        // check is already false.
        return System.currentTimeMillis() - lastRequest < cooldownMs;
    }
    
    /**
     * Get remaining cooldown time in milliseconds.
     */
    public long getRemainingCooldown(UUID playerId) {
        Long lastRequest = playerCooldowns.get(playerId);
        if (lastRequest == null) {
            return 0;
        }
        
        long cooldownMs = VoiceChatConfig.COOLDOWN_MS_PER_PLAYER.get();
        long elapsed = System.currentTimeMillis() - lastRequest;
        // Clamped at zero, so an expired cooldown reports 0 instead of a negative value.
        return Math.max(0, cooldownMs - elapsed);
    }
    
    /**
     * Update cooldown for a player.
     */
    public void updateCooldown(UUID playerId) {
        // Only this call starts a cooldown; the checks above never record a request themselves.
        playerCooldowns.put(playerId, System.currentTimeMillis());
    }
    
    /**
     * Start a background task to clean up expired sessions.
     */
    private void startCleanupTask() {
        // The loop never exits except by interrupt; it logs on interrupt and ends without
        // re-arming.
        Thread cleanupThread = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(60000); // Run every minute
                    cleanupExpiredSessions();
                }
            } catch (InterruptedException e) {
                IntelligentVillagers.LOGGER.warn("[VoiceChat] Cleanup task interrupted", e);
            }
        }, "VoiceChat-SessionCleanup");
        
        // Daemon, so this thread never keeps the JVM alive at shutdown.
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }
    
    /**
     * Remove all expired sessions.
     */
    private void cleanupExpiredSessions() {
        int removed = 0;
        
        // ConcurrentHashMap iteration tolerates removals during the loop, so expired entries can
        // be removed while walking it.
        for (Map.Entry<String, ConversationSession> entry : sessions.entrySet()) {
            if (entry.getValue().isExpired()) {
                // Removes by key, so a session recreated under the same key during the loop can be
                // removed even though it is fresh.
                sessions.remove(entry.getKey());
                removed++;
            }
        }
        
        if (removed > 0) {
            IntelligentVillagers.LOGGER.debug("[VoiceChat] Cleaned up {} expired sessions", removed);
        }
        
        // Also clean up old cooldown entries (older than 5 minutes)
        long cutoff = System.currentTimeMillis() - 300000;
        // Entries older than five minutes are dropped to bound the map. This is only harmless
        // while the configured cooldown is shorter than that, since a removed entry means no
        // cooldown.
        playerCooldowns.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }
    
    /**
     * Get statistics for monitoring.
     */
    public SessionStats getStats() {
        // The second count is every tracked cooldown entry, including ones already past their
        // cooldown but not yet cleaned up.
        return new SessionStats(sessions.size(), playerCooldowns.size());
    }
    
    /**
     * Statistics data class.
     */
    public record SessionStats(int activeSessions, int playersOnCooldown) {}
}
