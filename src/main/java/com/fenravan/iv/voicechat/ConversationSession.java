package com.fenravan.iv.voicechat;

import com.fenravan.iv.config.VoiceChatConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents a conversation session between a player and an NPC.
 * Maintains conversation history and session state.
 */
public class ConversationSession {
    private final UUID playerId;
    private final int npcEntityId;
    /**
     * Turns are kept oldest first, which is the order they are sent to the gateway.
     */
    private final List<AIGatewayClient.ConversationTurn> history;
    private long lastInteractionTime;
    private final int maxTurns;
    
    public ConversationSession(UUID playerId, int npcEntityId) {
        this.playerId = playerId;
        this.npcEntityId = npcEntityId;
        this.history = new ArrayList<>();
        this.lastInteractionTime = System.currentTimeMillis();
        // The turn limit is read once at construction, so a config change only affects sessions
        // created afterwards.
        this.maxTurns = VoiceChatConfig.MAX_HISTORY_TURNS.get();
    }
    
    /**
     * Add a user message to the conversation history.
     */
    public void addUserMessage(String message) {
        history.add(AIGatewayClient.ConversationTurn.user(message));
        trimHistory();
        updateLastInteraction();
    }
    
    /**
     * Add an assistant response to the conversation history.
     */
    public void addAssistantResponse(String response) {
        history.add(AIGatewayClient.ConversationTurn.assistant(response));
        trimHistory();
        updateLastInteraction();
    }
    
    /**
     * Get the conversation history.
     */
    public List<AIGatewayClient.ConversationTurn> getHistory() {
        // Callers get a copy, so they can iterate it while new turns are added without touching
        // session state.
        return new ArrayList<>(history);
    }
    
    /**
     * Check if this session has expired.
     */
    public boolean isExpired() {
        // Minutes are widened to long before multiplying; 30 minutes gives 1,800,000 ms.
        long timeoutMs = VoiceChatConfig.SESSION_TIMEOUT_MINUTES.get() * 60L * 1000L;
        return System.currentTimeMillis() - lastInteractionTime > timeoutMs;
    }
    
    /**
     * Clear the conversation history.
     */
    public void clear() {
        history.clear();
        updateLastInteraction();
    }
    
    /**
     * Get the number of turns in the conversation.
     */
    public int getTurnCount() {
        return history.size();
    }
    
    public UUID getPlayerId() {
        return playerId;
    }
    
    public int getNpcEntityId() {
        return npcEntityId;
    }
    
    public long getLastInteractionTime() {
        return lastInteractionTime;
    }
    
    private void updateLastInteraction() {
        this.lastInteractionTime = System.currentTimeMillis();
    }
    
    /**
     * Drops the oldest messages one at a time. With maxTurns 5 the list holds at most 10 messages,
     * and the 11th message evicts the first.
     */
    private void trimHistory() {
        // Keep only the last N turns (each turn is user + assistant = 2 messages)
        while (history.size() > maxTurns * 2) {
            history.remove(0);
        }
    }
    
    /**
     * Create a session key for map storage.
     */
    public static String createKey(UUID playerId, int npcEntityId) {
        // The key joins the UUID and the entity id with a colon; the same player and NPC always
        // map to the same key.
        return playerId.toString() + ":" + npcEntityId;
    }
    
    public String getKey() {
        return createKey(playerId, npcEntityId);
    }
}
