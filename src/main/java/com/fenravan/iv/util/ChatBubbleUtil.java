package com.fenravan.iv.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility for tracking and managing chat bubbles above villagers.
 * Bubbles last 6 seconds and fade out over the last 2 seconds.
 */
public class ChatBubbleUtil {
    
    private static final ChatBubbleUtil INSTANCE = new ChatBubbleUtil();
    
    // Map of entity ID to bubble info
    private final Map<Integer, ChatBubble> activeBubbles = new ConcurrentHashMap<>();
    
    /**
     * The lifetime is 6000 ms with full opacity until 4000 ms, which leaves a 2000 ms fade.
     */
    private static final long BUBBLE_LIFETIME_MS = 6000;
    private static final long FADE_START_MS = 4000;
    
    public static ChatBubbleUtil getInstance() {
        return INSTANCE;
    }
    
    /**
     * Show a chat bubble above an entity for 6 seconds.
     */
    public void showBubble(int entityId, String message) {
        // Each entity keeps only one bubble, and a new message replaces the old one and restarts
        // its timer.
        activeBubbles.put(entityId, new ChatBubble(message, System.currentTimeMillis()));
    }
    
    /**
     * Get the current active bubble for an entity, if any.
     */
    public ChatBubble getBubble(int entityId) {
        ChatBubble bubble = activeBubbles.get(entityId);
        // Reading an expired bubble also removes it, so this getter changes the map.
        if (bubble != null && bubble.isExpired()) {
            activeBubbles.remove(entityId);
            return null;
        }
        return bubble;
    }
    
    /**
     * Remove a bubble immediately.
     */
    public void removeBubble(int entityId) {
        activeBubbles.remove(entityId);
    }
    
    /**
     * Get the opacity for a bubble (1.0 full, 0.0 invisible).
     * Bubble fades out over the last 2 seconds of its lifetime.
     */
    public float getBubbleOpacity(ChatBubble bubble) {
        if (bubble == null) return 0f;
        
        long age = System.currentTimeMillis() - bubble.createdAt;
        if (age < FADE_START_MS) {
            return 1.0f; // Full opacity for first 4 seconds
        }
        
        // Fade out over last 2 seconds (4000ms to 6000ms)
        long fadeTime = BUBBLE_LIFETIME_MS - FADE_START_MS;
        // Worked number: at an age of 5000 ms the opacity is 1 - 1000/2000 = 0.5. The value is
        // clamped at 0 after the bubble's lifetime ends.
        return Math.max(0f, 1.0f - (float)(age - FADE_START_MS) / fadeTime);
    }
    
    /**
     * Cleanup expired bubbles.
     */
    public void cleanupExpired() {
        activeBubbles.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
    
    /**
     * Represents a chat bubble with message and creation time.
     */
    public static class ChatBubble {
        public final String message;
        public final long createdAt;
        
        public ChatBubble(String message, long createdAt) {
            this.message = message;
            this.createdAt = createdAt;
        }
        
        public boolean isExpired() {
            // Wall-clock time is used, not game ticks, so bubbles keep ageing while the game is
            // paused.
            return System.currentTimeMillis() - createdAt > BUBBLE_LIFETIME_MS;
        }
        
        public long getAge() {
            return System.currentTimeMillis() - createdAt;
        }
    }
}
