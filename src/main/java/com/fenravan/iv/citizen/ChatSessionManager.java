package com.fenravan.iv.citizen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat Session Manager for iVillagers
 * 
 * Handles chat conflicts by:
 * 1. Keeping one active session and a list of paused sessions per player-citizen pair
 * 2. Automatically switching between active/paused sessions
 * 3. Maintaining conversation history for each paused session
 * 4. Thread-safe concurrent access to session data
 */
public class ChatSessionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatSessionManager.class);
    private static ChatSessionManager instance;
    
    // Active sessions: one active conversation per player-citizen pair at a time
    // Key format: "playerUUID:citizenId"
    private final Map<String, ChatSession> activeSessions;
    
    // Paused sessions: interrupted conversations that can be resumed
    // Key format: "playerUUID:citizenId" -> List of paused sessions (oldest first)
    private final Map<String, List<ChatSession>> pausedSessions;
    
    // Citizen-specific tracking: which player is currently talking to each citizen
    private final Map<Integer, UUID> citizenActivePlayer;
    
    private static final int MAX_PAUSED_SESSIONS_PER_CITIZEN = 5;
    /**
     * 30 * 60 * 1000 = 1,800,000, computed in int arithmetic and widened to long, well within
     * range.
     */
    private static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000; // 30 minutes
    
    private ScheduledExecutorService cleanupExecutor;
    
    /**
     * Represents a chat session between a player and citizen
     */
    public static class ChatSession {
        public final UUID playerId;
        public final int citizenId;
        public final String citizenName;
        public final List<ChatMessage> messages;
        public final long createdAt;
        public long lastActivityAt;
        public boolean isPaused;
        
        public ChatSession(UUID playerId, int citizenId, String citizenName) {
            this.playerId = playerId;
            this.citizenId = citizenId;
            this.citizenName = citizenName;
            // The message list is synchronized because addMessage can be called from any thread
            // while the cleanup thread or other readers access the same session.
            this.messages = Collections.synchronizedList(new ArrayList<>());
            this.createdAt = System.currentTimeMillis();
            this.lastActivityAt = this.createdAt;
            this.isPaused = false;
        }
        
        public void addMessage(String role, String content) {
            messages.add(new ChatMessage(role, content, System.currentTimeMillis()));
            lastActivityAt = System.currentTimeMillis();
        }
        
        public void pause() {
            this.isPaused = true;
            LOGGER.info("Chat session paused: Player {} with Citizen {} ({})", playerId, citizenId, citizenName);
        }
        
        public void resume() {
            this.isPaused = false;
            this.lastActivityAt = System.currentTimeMillis();
            LOGGER.info("Chat session resumed: Player {} with Citizen {} ({})", playerId, citizenId, citizenName);
        }
        
        public boolean isExpired(long sessionTimeoutMs) {
            // The comparison is strict, so a session idle for exactly the timeout is not yet
            // expired.
            return System.currentTimeMillis() - lastActivityAt > sessionTimeoutMs;
        }
        
        public int getMessageCount() {
            return messages.size();
        }
    }
    
    /**
     * Represents a single message in a chat session
     */
    public static class ChatMessage {
        public final String role;
        public final String content;
        public final long timestamp;
        
        public ChatMessage(String role, String content, long timestamp) {
            this.role = role;
            this.content = content;
            this.timestamp = timestamp;
        }
    }
    
    private ChatSessionManager() {
        this.activeSessions = new ConcurrentHashMap<>();
        this.pausedSessions = new ConcurrentHashMap<>();
        this.citizenActivePlayer = new ConcurrentHashMap<>();
        
        // Start cleanup thread to remove expired sessions
        startCleanupThread();
    }
    
    /**
     * Lazy creation is synchronized so that concurrent first calls build only one instance and
     * start only one cleanup thread.
     */
    public static synchronized ChatSessionManager getInstance() {
        if (instance == null) {
            instance = new ChatSessionManager();
        }
        return instance;
    }
    
    /**
     * Gets the active session for a player-citizen pair, or creates a new one
     * If there's an existing active session for another player, pauses it
     * 
     * @param playerId The UUID of the player
     * @param citizenId The ID of the citizen
     * @param citizenName The name of the citizen (used for new sessions)
     * @return The active chat session
     */
    public ChatSession getOrCreateActiveSession(UUID playerId, int citizenId, String citizenName) {
        String sessionKey = getSessionKey(playerId, citizenId);
        
        synchronized (this) {
            // Check if this player already has an active or paused session with this citizen
            ChatSession existing = activeSessions.get(sessionKey);
            // Calling resume on an already active session refreshes lastActivityAt, which keeps a
            // conversation that is being used from being removed by the cleanup sweep.
            if (existing != null && !existing.isPaused) {
                existing.resume(); // Ensure it stays active
                return existing;
            }
            
            // Check if another player is currently talking to this citizen
            UUID currentActivePlayer = citizenActivePlayer.get(citizenId);
            if (currentActivePlayer != null && !currentActivePlayer.equals(playerId)) {
                // Pause the other player's active session
                String otherSessionKey = getSessionKey(currentActivePlayer, citizenId);
                // The other player's session is taken out of the active map before being stored as
                // paused, so one session never sits in both maps at once.
                ChatSession otherSession = activeSessions.remove(otherSessionKey);
                if (otherSession != null) {
                    otherSession.pause();
                    // Store it as a paused session
                    List<ChatSession> pausedList = pausedSessions.computeIfAbsent(otherSessionKey, 
                        k -> Collections.synchronizedList(new ArrayList<>()));
                    pausedList.add(otherSession);
                    
                    // Limit number of paused sessions per pair
                    if (pausedList.size() > MAX_PAUSED_SESSIONS_PER_CITIZEN) {
                        pausedList.remove(0); // Remove oldest
                    }
                    
                    LOGGER.info("Paused active chat for player {} with citizen {} to start new chat for player {}", 
                        currentActivePlayer, citizenId, playerId);
                }
            }
            
            // Check if this player has a paused session to resume
            if (existing == null) {
                List<ChatSession> pausedList = pausedSessions.get(sessionKey);
                if (pausedList != null && !pausedList.isEmpty()) {
                    existing = pausedList.remove(pausedList.size() - 1);
                }
            }
            if (existing != null && existing.isPaused) {
                existing.resume();
                activeSessions.put(sessionKey, existing);
                citizenActivePlayer.put(citizenId, playerId);
                LOGGER.info("Resumed paused chat: Player {} with Citizen {}", playerId, citizenId);
                return existing;
            }
            
            // Create new session
            ChatSession newSession = new ChatSession(playerId, citizenId, citizenName);
            activeSessions.put(sessionKey, newSession);
            citizenActivePlayer.put(citizenId, playerId);
            LOGGER.info("Created new chat session: Player {} with Citizen {}", playerId, citizenId);
            return newSession;
        }
    }
    
    /**
     * Gets the active session for a player-citizen pair, or null if none exists
     */
    public ChatSession getActiveSession(UUID playerId, int citizenId) {
        String sessionKey = getSessionKey(playerId, citizenId);
        ChatSession session = activeSessions.get(sessionKey);
        return session != null && !session.isPaused ? session : null;
    }
    
    /**
     * Gets all paused sessions for a player-citizen pair
     */
    public List<ChatSession> getPausedSessions(UUID playerId, int citizenId) {
        String sessionKey = getSessionKey(playerId, citizenId);
        List<ChatSession> paused = pausedSessions.get(sessionKey);
        // A copy is returned so callers can iterate without holding the synchronized list's lock,
        // and so their changes do not reach the stored list.
        return paused != null ? new ArrayList<>(paused) : Collections.emptyList();
    }
    
    /**
     * Gets the most recent paused session for resuming
     */
    public ChatSession getLatestPausedSession(UUID playerId, int citizenId) {
        List<ChatSession> paused = getPausedSessions(playerId, citizenId);
        // The last element is the most recently paused session because pausing always appends to
        // the end of the list.
        return paused.isEmpty() ? null : paused.get(paused.size() - 1);
    }
    
    /**
     * Pauses all active sessions for a specific player
     */
    public void pauseAllPlayerSessions(UUID playerId) {
        synchronized (this) {
            // Matching keys are collected first and moved afterwards, so the map being scanned is
            // not changed during the loop.
            List<String> keysToMove = new ArrayList<>();
            
            for (Map.Entry<String, ChatSession> entry : activeSessions.entrySet()) {
                if (entry.getValue().playerId.equals(playerId)) {
                    entry.getValue().pause();
                    keysToMove.add(entry.getKey());
                }
            }
            
            for (String key : keysToMove) {
                ChatSession session = activeSessions.remove(key);
                // The paused list is created on first use as a synchronized list, matching the
                // lists created in getOrCreateActiveSession. This path does not apply the per-pair
                // cap.
                List<ChatSession> pausedList = pausedSessions.computeIfAbsent(key,
                    k -> Collections.synchronizedList(new ArrayList<>()));
                pausedList.add(session);
            }
            
            LOGGER.info("Paused {} sessions for player {}", keysToMove.size(), playerId);
        }
    }
    
    /**
     * Clears all sessions for a citizen
     */
    public void clearCitizenSessions(int citizenId) {
        synchronized (this) {
            List<String> keysToClear = new ArrayList<>();
            
            // Find all active sessions for this citizen
            for (String key : activeSessions.keySet()) {
                // The colon is part of the match, so citizen 5 matches "uuid:5" but not "uuid:15",
                // which ends in ":15".
                if (key.endsWith(":" + citizenId)) {
                    keysToClear.add(key);
                }
            }
            
            // Find all paused sessions for this citizen
            for (String key : pausedSessions.keySet()) {
                if (key.endsWith(":" + citizenId)) {
                    keysToClear.add(key);
                }
            }
            
            // Clear them all
            for (String key : keysToClear) {
                activeSessions.remove(key);
                pausedSessions.remove(key);
            }
            
            // The citizen's active-player entry is removed here too, so a later
            // getOrCreateActiveSession does not try to pause a session for a player whose sessions
            // were just cleared.
            citizenActivePlayer.remove(citizenId);
            LOGGER.info("Cleared all sessions for citizen {}", citizenId);
        }
    }
    
    /**
     * Checks if a citizen currently has an active chat with any player
     */
    public boolean hasActiveSession(int citizenId) {
        synchronized (this) {
            UUID activePlayer = citizenActivePlayer.get(citizenId);
            if (activePlayer == null) {
                return false;
            }
            
            // The recorded active player alone is not enough here, so the session must also exist
            // in the active map and be unpaused for this to return true.
            String sessionKey = getSessionKey(activePlayer, citizenId);
            ChatSession session = activeSessions.get(sessionKey);
            return session != null && !session.isPaused;
        }
    }
    
    /**
     * Get statistics about chat sessions
     */
    public Map<String, Integer> getStatistics() {
        Map<String, Integer> stats = new HashMap<>();
        stats.put("activeSessions", activeSessions.size());
        stats.put("totalPausedSessions", pausedSessions.values().stream().mapToInt(List::size).sum());
        // This counts entries in the citizen-to-player map, not the distinct citizens found in the
        // session maps.
        stats.put("uniqueCitizensWithChats", citizenActivePlayer.size());
        return stats;
    }
    
    /**
     * Generates a unique key for a player-citizen pair
     */
    private static String getSessionKey(UUID playerId, int citizenId) {
        // Keys have the form "playerUUID:citizenId". clearCitizenSessions depends on the citizen
        // id being the suffix after the colon.
        return playerId.toString() + ":" + citizenId;
    }
    
    /**
     * Starts a background thread to clean up expired sessions
     */
    private void startCleanupThread() {
        cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ChatSession-Cleanup");
            // As a daemon thread, the cleanup thread does not keep the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });
        
        // The task body is wrapped in a catch because a periodic task that throws is never run
        // again by a scheduled executor. Holding the manager's monitor keeps each sweep from
        // interleaving with the synchronized methods that move sessions between the two maps.
        cleanupExecutor.scheduleAtFixedRate(() -> {
            try {
                synchronized (this) {
                    // Remove expired active sessions
                    activeSessions.entrySet().removeIf(entry -> 
                        entry.getValue().isExpired(SESSION_TIMEOUT_MS));
                    
                    // Remove expired paused sessions
                    for (List<ChatSession> pausedList : pausedSessions.values()) {
                        pausedList.removeIf(session -> session.isExpired(SESSION_TIMEOUT_MS));
                    }
                    
                    // Remove empty paused session lists
                    pausedSessions.entrySet().removeIf(entry -> entry.getValue().isEmpty());
                }
            } catch (Exception e) {
                LOGGER.warn("Error during session cleanup", e);
            }
        }, 60, 60, TimeUnit.SECONDS); // Run every 60 seconds
    }
    
    /**
     * Stops the cleanup executor
     */
    public void shutdown() {
        if (cleanupExecutor != null && !cleanupExecutor.isShutdown()) {
            // shutdownNow interrupts a sweep that is in progress. After this call no further
            // cleanup runs for the rest of the process, because the singleton is never rebuilt.
            cleanupExecutor.shutdownNow();
            LOGGER.info("ChatSessionManager cleanup executor shut down");
        }
    }
}
