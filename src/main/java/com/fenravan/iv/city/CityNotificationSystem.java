/*
 * Keeps a queue of city notifications for each player. Each notify method builds a message and a
 * small key-value data record, and addNotification wraps them in a Notification with a 600-tick
 * lifetime. It appends that to the player's queue in a concurrent map keyed by UUID, and also
 * sends the text to the player's chat at once. Callers can read the whole queue with
 * getNotifications, drain it one item at a time with getNextNotification, or drop it with
 * clearNotifications. Each Notification counts its own ticks down through tick(), and that count
 * drives isExpired and the fade in getOpacity.
 */
package com.fenravan.iv.city;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CityNotificationSystem {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CityNotificationSystem.class);
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one queue map.
     */
    private static CityNotificationSystem instance;
    
    /**
     * Keyed by player UUID; both the map and each queue are concurrent collections, so offers and
     * polls may come from different threads.
     */
    private final Map<UUID, Queue<Notification>> notifications = new ConcurrentHashMap<>();
    private static final int NOTIFICATION_DURATION = 600; // 30 seconds at 20 ticks/sec
    
    public static synchronized CityNotificationSystem getInstance() {
        if (instance == null) {
            instance = new CityNotificationSystem();
        }
        return instance;
    }
    
    /**
     * Add refugee request notification.
     * Uses translation keys for internationalization.
     */
    public void notifyRefugeeRequest(Player player, String refugeeName, String originCity, int resourceCostPerDay) {
        // getString flattens the translatable component to plain text here, so the queue stores
        // the resolved string, not the component.
        String message = Component.translatable("notification.refugee_request", 
                refugeeName, 
                originCity, 
                resourceCostPerDay).getString();
        
        // The data record repeats the raw arguments under fixed keys, with the cost turned into
        // text (5 becomes "5"), so readers need not parse the message.
        addNotification(player, message, NotificationType.REFUGEE, 
                new NotificationData("refugee_name", refugeeName)
                        .add("origin_city", originCity)
                        .add("cost_per_day", String.valueOf(resourceCostPerDay))
        );
    }
    
    /**
     * Add war status notification
     */
    public void notifyWarEvent(Player player, String cityName, String eventType) {
        String message = Component.translatable("notification.war_event", 
                cityName, 
                eventType).getString();
        
        addNotification(player, message, NotificationType.WAR, 
                new NotificationData("city_name", cityName)
                        .add("event_type", eventType)
        );
    }
    
    /**
     * Add construction progress notification
     */
    public void notifyConstruction(Player player, String buildingName, String cityName, String status) {
        // The arguments go city, building, status, which differs from the parameter order; the
        // translation's placeholders are filled in this order.
        String message = Component.translatable("notification.construction", 
                cityName,
                buildingName,
                status).getString();
        
        addNotification(player, message, NotificationType.CONSTRUCTION, 
                new NotificationData("building_name", buildingName)
                        .add("city_name", cityName)
                        .add("status", status)
        );
    }
    
    /**
     * Add generic notification with custom message
     */
    public void notifyGeneric(Player player, String message, NotificationType type) {
        // The message is used as given, without translation, with an empty data record.
        addNotification(player, message, type, new NotificationData());
    }
    
    /**
     * Add a notification to player's queue
     */
    private void addNotification(Player player, String messageText, NotificationType type, NotificationData data) {
        UUID playerId = player.getUUID();
        // Every notification starts with the same 600-tick lifetime, whatever its type.
        Notification notification = new Notification(
                messageText,
                type,
                NOTIFICATION_DURATION,
                data
        );
        
        // The first notification for a player creates their queue; later ones go to its tail, so
        // polling returns them oldest first.
        notifications.computeIfAbsent(playerId, k -> new ConcurrentLinkedQueue<>())
                .offer(notification);
        
        // Also show as player message for immediate feedback
        player.displayClientMessage(Component.literal(messageText), false);
        
        // Logged at debug level only.
        LOGGER.debug("Notification added for {}: {} ({})", 
                player.getName().getString(), messageText, type);
    }
    
    /**
     * Get all active notifications for a player.
     */
    public Queue<Notification> getNotifications(UUID playerId) {
        // For a player with no queue this returns a new empty queue that is not stored in the map,
        // so anything added to it is never seen later.
        return notifications.getOrDefault(playerId, new ConcurrentLinkedQueue<>());
    }
    
    /**
     * Get next notification from queue.
     */
    public Notification getNextNotification(UUID playerId) {
        // Polling removes the head, so each notification is returned once; the result is null when
        // the player has no queue or it is empty.
        Queue<Notification> queue = notifications.get(playerId);
        if (queue != null) {
            return queue.poll();
        }
        return null;
    }
    
    /**
     * Clear notifications for a player.
     */
    public void clearNotifications(UUID playerId) {
        // Removes the whole queue; the next notification for that player creates a new one.
        notifications.remove(playerId);
    }
    
    // Data classes
    
    public static class Notification {
        public final String message;
        public final NotificationType type;
        /**
         * Mutable so that tick can count it down.
         */
        public int remainingTicks;
        public final NotificationData data;
        /**
         * Wall-clock milliseconds at construction, kept separately from the tick countdown.
         */
        public final long createdTime;
        
        public Notification(String message, NotificationType type, int durationTicks, NotificationData data) {
            this.message = message;
            this.type = type;
            this.remainingTicks = durationTicks;
            this.data = data;
            this.createdTime = System.currentTimeMillis();
        }
        
        /**
         * Lowers the count by one per call; nothing here stops it at zero.
         */
        public void tick() {
            remainingTicks--;
        }
        
        public boolean isExpired() {
            // True once the count reaches zero, so a 600-tick notification expires on the 600th
            // tick call.
            return remainingTicks <= 0;
        }
        
        public float getOpacity() {
            // Fade out in last 5 seconds (100 ticks)
            if (remainingTicks < 100) {
                // Linear fade below 100 ticks left: 99 gives 0.99, 50 gives 0.5, 0 gives 0; at 100
                // or more the opacity is 1.0.
                return remainingTicks / 100.0f;
            }
            return 1.0f;
        }
    }
    
    public enum NotificationType {
        REFUGEE("refugee"),
        WAR("war"),
        CONSTRUCTION("construction"),
        EVENT("event"),
        WARNING("warning"),
        SUCCESS("success");
        
        /**
         * Lowercase id for each type, kept separately from the enum constant's name.
         */
        public final String id;
        NotificationType(String id) {
            this.id = id;
        }
    }
    
    public static class NotificationData {
        /**
         * A plain HashMap, so when the same key is added twice only the last value remains.
         */
        private final Map<String, String> data = new HashMap<>();
        
        public NotificationData() {}
        
        public NotificationData(String key, String value) {
            data.put(key, value);
        }
        
        /**
         * Returns this so that calls can be chained, as the notify methods do.
         */
        public NotificationData add(String key, String value) {
            data.put(key, value);
            return this;
        }
        
        public String get(String key) {
            return data.get(key);
        }
        
        /**
         * Returns defaultValue only when the key is absent.
         */
        public String get(String key, String defaultValue) {
            return data.getOrDefault(key, defaultValue);
        }
    }
}
