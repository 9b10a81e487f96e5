/*
 * Writes packet-handling events to the shared "IntelligentVillagers" SLF4J logger, each line
 * tagged with the packet name in brackets and, where a player is passed, with that player's name.
 * All methods are static and keep no state, so they can be called in any order. Any method that
 * takes a player calls getName on it, so that player must not be null.
 */
package com.fenravan.iv.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PacketLogger - Centralized logging for packet operations
 */
public class PacketLogger {
    
    /**
     * Uses the same logger name as MessageUtil and RateLimiter, so these lines go to one log
     * stream and follow the same level settings.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("IntelligentVillagers");
    
    // Log levels
    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_ERROR = 3;
    
    /**
     * Log packet start
     */
    public static void logPacketStart(String packetName, ServerPlayer player, BlockPos pos) {
        // Logged at debug level, so it appears only when debug output is enabled for this logger;
        // a null pos prints as null.
        LOGGER.debug("[{}] START: Player {} at BlockPos {}", packetName, player.getName().getString(), pos);
    }
    
    /**
     * Log packet success
     */
    public static void logPacketSuccess(String packetName, ServerPlayer player, String action) {
        LOGGER.info("[{}] SUCCESS: Player {} - {}", packetName, player.getName().getString(), action);
    }
    
    /**
     * Log packet error
     */
    public static void logPacketError(String packetName, ServerPlayer player, String error) {
        LOGGER.warn("[{}] ERROR: Player {} - {}", packetName, player.getName().getString(), error);
    }
    
    /**
     * Log validation failure
     */
    public static void logValidationError(String packetName, String validationType, String details) {
        LOGGER.warn("[{}] VALIDATION ERROR: {} - {}", packetName, validationType, details);
    }
    
    /**
     * Log rate limit violation
     */
    public static void logRateLimitViolation(String packetName, ServerPlayer player) {
        LOGGER.warn("[{}] RATE LIMIT: Player {} attempted spam", packetName, player.getName().getString());
    }
    
    /**
     * Log packet action
     */
    public static void logAction(String packetName, ServerPlayer player, BlockPos pos, String action, Object... args) {
        // The action text is used as a java.util.Formatter pattern, e.g. action "gave %d items"
        // with args 3 becomes "gave 3 items"; a literal percent sign must be written as %% or
        // formatting throws.
        String formatted = String.format(action, args);
        LOGGER.info("[{}] ACTION: Player {} at {} - {}", packetName, player.getName().getString(), pos, formatted);
    }
    
    /**
     * Log critical error with stack trace
     */
    public static void logPacketCritical(String packetName, ServerPlayer player, String error, Throwable cause) {
        // Four arguments fill three placeholders, so SLF4J takes the trailing Throwable as the
        // exception and prints the stack trace of cause after the message.
        LOGGER.error("[{}] CRITICAL: Player {} - {}", packetName, player.getName().getString(), error, cause);
    }
    
    /**
     * Log inventory change
     */
    public static void logInventoryChange(String packetName, ServerPlayer player, String item, int amount, String action) {
        // Output order is action, then item, then amount, e.g. "removed Emerald x5".
        LOGGER.info("[{}] INVENTORY: Player {} {} {} x{}", packetName, player.getName().getString(), action, item, amount);
    }
    
    /**
     * Log entity spawn
     */
    public static void logEntitySpawn(String packetName, ServerPlayer player, BlockPos pos, String entityType) {
        LOGGER.info("[{}] SPAWN: {} spawned at {} by player {}", packetName, entityType, pos, player.getName().getString());
    }
    
    /**
     * Log block entity change
     */
    public static void logBlockEntityChange(String packetName, BlockPos pos, String changeType) {
        LOGGER.debug("[{}] BLOCK_ENTITY: {} at {}", packetName, changeType, pos);
    }
    
    /**
     * Log connection event
     */
    public static void logConnectionEvent(String packetName, ServerPlayer player, String event) {
        LOGGER.info("[{}] CONNECTION: Player {} - {}", packetName, player.getName().getString(), event);
    }
    
    /**
     * Create debug context string for packet operations
     */
    public static String createDebugContext(String operation, ServerPlayer player, BlockPos pos, String details) {
        // Builds and returns the string without logging it; the first bracket is always "IV", and
        // a null pos or details is formatted as null.
        return String.format(
            "[%s] OP:%s PLAYER:%s POS:%s DETAILS:%s",
            "IV", operation, player.getName().getString(), pos, details
        );
    }
}
