package com.fenravan.iv.util;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unified message sending system for IV
 * Provides consistent feedback to players
 * 
 * IMPORTANT: All player messages are logged to IV log (LOGGER) for debugging
 */
public class MessageUtil {
    
    /**
     * Shares the logger name used by PacketLogger and RateLimiter, so all three write into the
     * same log stream.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("IntelligentVillagers");
    
    // Message prefixes for consistency
    private static final String MSG_PREFIX = "[IV]";
    private static final String ERR_ICON = "X";
    private static final String OK_ICON = "+";
    
    /**
     * Send an error message to player (action bar) AND log to IV log
     */
    public static void sendError(ServerPlayer player, String message) {
        sendError(player, message, null);
    }
    
    /**
     * Send an error with exception details to player AND log to IV log
     */
    public static void sendError(ServerPlayer player, String message, Throwable exception) {
        // Produces "[IV] X <message>". The message is inserted verbatim as a literal, so it is
        // never looked up as a translation key.
        String displayMsg = String.format("%s %s %s", MSG_PREFIX, ERR_ICON, message);
        // Passing true sends the text to the action bar, where a newer message replaces the older
        // one rather than stacking in chat.
        player.displayClientMessage(Component.literal(displayMsg), true);
        if (exception != null) {
            // SLF4J treats a trailing Throwable with no matching placeholder as the exception, so
            // the stack trace is logged and the message fills the single {}.
            LOGGER.error("IV Error: {}", message, exception);
        } else {
            // Without an exception the entry is logged as a warning rather than an error, so only
            // failures with a cause reach ERROR level.
            LOGGER.warn("IV Error: {}", message);
        }
    }
    
    /**
     * Send a success message to player (action bar) AND log to IV log
     */
    public static void sendSuccess(ServerPlayer player, String message) {
        String displayMsg = String.format("%s %s %s", MSG_PREFIX, OK_ICON, message);
        player.displayClientMessage(Component.literal(displayMsg), true);
        LOGGER.info("IV Success: {}", message);
    }
    
    /**
     * Send an info message to player (action bar) AND log to IV log
     */
    public static void sendInfo(ServerPlayer player, String message) {
        // Info messages carry the prefix but no icon, which sets them apart from success and error
        // messages in the action bar.
        String displayMsg = String.format("%s %s", MSG_PREFIX, message);
        player.displayClientMessage(Component.literal(displayMsg), true);
        LOGGER.info("IV Info: {}", message);
    }
    
    /**
     * Log a message ONLY to IV log (no player message)
     */
    public static void logDebug(String message, Object... args) {
        // The message is concatenated into the format string, so any "{}" inside it is consumed by
        // args. A caller message that contains braces but passes no args logs those braces as
        // written.
        LOGGER.debug("IV Debug: " + message, args);
    }
    
    /**
     * Log packet information to IV log
     */
    public static void logPacket(String handlerName, String action, String details) {
        // Logged at INFO level, unlike PacketLogger.logBlockEntityChange, which logs at DEBUG
        // level.
        LOGGER.info("Packet[{}]: {} - {}", handlerName, action, details);
    }
    
    /**
     * Send action error to player AND log to IV log
     */
    public static void sendActionError(ServerPlayer player, String message) {
        sendError(player, message);
    }
    
    /**
     * Send error for block not found AND log to IV log
     */
    public static void sendBlockNotFound(ServerPlayer player) {
        // The player sees the translated text, but the log records only the key.
        sendTranslatableError(player, "message.intelligentvillagers.block_not_found");
    }
    
    /**
     * Send error for wrong block type AND log to IV log
     */
    public static void sendWrongBlockType(ServerPlayer player, String expected) {
        // This builds the same "[IV] X " prefix as MSG_PREFIX and ERR_ICON from a hard-coded "[IV]
        // ". Changing MSG_PREFIX does not change these translatable variants.
        player.displayClientMessage(
            Component.literal("[IV] " + ERR_ICON + " ")
                .append(Component.translatable("message.intelligentvillagers.wrong_block_type", expected)),
            true
        );
        LOGGER.warn("IV Error: Wrong block type, expected: {}", expected);
    }
    
    /**
     * Send error for structure at capacity AND log to IV log
     */
    public static void sendCapacityFull(ServerPlayer player, String structure, int max) {
        player.displayClientMessage(
            Component.literal("[IV] " + ERR_ICON + " ")
                .append(Component.translatable("message.intelligentvillagers.capacity_full", structure, max)),
            true
        );
        LOGGER.warn("IV Error: {} full, max: {}", structure, max);
    }
    
    /**
     * Send error for insufficient resources AND log to IV log
     */
    public static void sendInsufficientResources(ServerPlayer player, String resource, int needed) {
        player.displayClientMessage(
            Component.literal("[IV] " + ERR_ICON + " ")
                .append(Component.translatable("message.intelligentvillagers.insufficient_resources", resource, needed)),
            true
        );
        LOGGER.warn("IV Error: Not enough {}, needed: {}", resource, needed);
    }
    
    /**
     * Send error for insufficient emeralds AND log to IV log
     */
    public static void sendInsufficientEmeralds(ServerPlayer player, int needed) {
        // "Emeralds" is passed as a plain English argument into the translated template, so this
        // word is never localized.
        sendInsufficientResources(player, "Emeralds", needed);
    }
    
    /**
     * Send success message for item purchase AND log to IV log
     */
    public static void sendItemPurchased(ServerPlayer player, String itemName, int cost) {
        player.displayClientMessage(
            Component.literal("[IV] " + OK_ICON + " ")
                .append(Component.translatable("message.intelligentvillagers.item_purchased", itemName, cost)),
            true
        );
        LOGGER.info("IV Success: {} purchased for {} Emeralds", itemName, cost);
    }
    
    /**
     * Send error for entity not found AND log to IV log
     */
    public static void sendEntityNotFound(ServerPlayer player, String entityType) {
        player.displayClientMessage(
            Component.literal("[IV] " + ERR_ICON + " ")
                .append(Component.translatable("message.intelligentvillagers.entity_not_found", entityType)),
            true
        );
        LOGGER.warn("IV Error: No {} nearby", entityType);
    }
    
    /**
     * Send success message for entity assignment AND log to IV log
     */
    public static void sendEntityAssigned(ServerPlayer player, String entityType, int current, int max) {
        player.displayClientMessage(
            Component.literal("[IV] " + OK_ICON + " ")
                .append(Component.translatable("message.intelligentvillagers.entity_assigned", entityType, current, max)),
            true
        );
        LOGGER.info("IV Success: {} assigned ({}/{})", entityType, current, max);
    }
    
    /**
     * Send action success AND log to IV log
     */
    public static void sendActionSuccess(ServerPlayer player, String action) {
        sendSuccess(player, action);
    }
    
    /**
     * Send population limit reached AND log to IV log
     */
    public static void sendPopulationLimitReached(ServerPlayer player, int max) {
        player.displayClientMessage(
            Component.literal("[IV] " + ERR_ICON + " ")
                .append(Component.translatable("message.intelligentvillagers.population_limit", max)),
            true
        );
        LOGGER.warn("IV Error: Population limit reached, max: {}", max);
    }
    
    /**
     * Send no free slots message AND log to IV log
     */
    public static void sendNoFreeSlots(ServerPlayer player, String slotType, int used, int capacity) {
        player.displayClientMessage(
            Component.literal("[IV] " + ERR_ICON + " ")
                .append(Component.translatable("message.intelligentvillagers.no_free_slots", slotType, used, capacity)),
            true
        );
        LOGGER.warn("IV Error: No free {} ({}/{} used)", slotType, used, capacity);
    }
    
    /**
     * Send position set message AND log to IV log
     */
    public static void sendPositionSet(ServerPlayer player, String description, BlockPos pos) {
        // A null position is reported to the player as an error ("not set") and is never treated
        // as success. Only the non-null branch calls toShortString.
        if (pos == null) {
            player.displayClientMessage(
                Component.literal("[IV] " + ERR_ICON + " ")
                    .append(Component.translatable("message.intelligentvillagers.position_not_set", description)),
                true
            );
            LOGGER.warn("IV Error: {} not set", description);
        } else {
            player.displayClientMessage(
                Component.literal("[IV] " + OK_ICON + " ")
                    .append(Component.translatable("message.intelligentvillagers.position_set", description, pos.toShortString())),
                true
            );
            // toShortString is called twice, once for the player and once for the log; both
            // produce the same comma-separated coordinates.
            LOGGER.info("IV Success: {} set at {}", description, pos.toShortString());
        }
    }
    
    /**
     * Send entity lookup result AND log to IV log
     */
    public static void sendEntityLookup(ServerPlayer player, String entityType, boolean found) {
        if (found) {
            player.displayClientMessage(
                Component.literal("[IV] " + OK_ICON + " ")
                    .append(Component.translatable("message.intelligentvillagers.entity_found", entityType)),
                true
            );
            LOGGER.info("IV Success: {} found", entityType);
        } else {
            // A failed lookup delegates to sendEntityNotFound, so the player sees the same error
            // message and the log gets the same warning.
            sendEntityNotFound(player, entityType);
        }
    }
    
    /**
     * Send capacity warning AND log to IV log
     */
    public static void sendCapacityWarning(ServerPlayer player, String structureName, int current, int max) {
        // Reaching max counts as full. For example, current 5 with max 5 gives the error style,
        // while 4 with max 5 gives the plain status style.
        if (current >= max) {
            player.displayClientMessage(
                Component.literal("[IV] " + ERR_ICON + " ")
                    .append(Component.translatable("message.intelligentvillagers.capacity_warning_full", structureName, current, max)),
                true
            );
            LOGGER.warn("IV Error: {} full ({}/{})", structureName, current, max);
        } else {
            // Below capacity the message has no icon and logs at INFO level, so it reads as
            // information rather than success.
            player.displayClientMessage(
                Component.literal("[IV] ")
                    .append(Component.translatable("message.intelligentvillagers.capacity_warning_status", structureName, current, max)),
                true
            );
            LOGGER.info("IV Info: {}: {}/{}", structureName, current, max);
        }
    }
    
    /**
     * Send error message using translation key
     * Multi-language safe, logs to IV log
     */
    public static void sendTranslatableError(ServerPlayer player, String translationKey, Object... args) {
        player.displayClientMessage(
            Component.literal("[IV] " + ERR_ICON + " ")
                .append(Component.translatable(translationKey, args)),
            true
        );
        // The args are not logged, only the key, so the log cannot reproduce the exact text the
        // player saw.
        LOGGER.warn("IV Error: key={}", translationKey);
    }
    
    /**
     * Send success message using translation key
     * Multi-language safe, logs to IV log
     */
    public static void sendTranslatableSuccess(ServerPlayer player, String translationKey, Object... args) {
        player.displayClientMessage(
            Component.literal("[IV] " + OK_ICON + " ")
                .append(Component.translatable(translationKey, args)),
            true
        );
        LOGGER.info("IV Success: key={}", translationKey);
    }
    
    /**
     * Send info message using translation key
     * Multi-language safe, logs to IV log
     */
    public static void sendTranslatableInfo(ServerPlayer player, String translationKey, Object... args) {
        player.displayClientMessage(
            Component.literal("[IV] ")
                .append(Component.translatable(translationKey, args)),
            true
        );
        LOGGER.info("IV Info: key={}", translationKey);
    }
    
    /**
     * Error with key
     */
    public static void sendErrorKey(ServerPlayer player, String translationKey) {
        // Overload with no varargs. A call with only a key resolves here and forwards an empty
        // argument array.
        sendTranslatableError(player, translationKey);
    }
    
    /**
     * Error with key and args
     */
    public static void sendErrorKey(ServerPlayer player, String translationKey, Object... args) {
        sendTranslatableError(player, translationKey, args);
    }
    
    /**
     * Success with key
     */
    public static void sendSuccessKey(ServerPlayer player, String translationKey) {
        sendTranslatableSuccess(player, translationKey);
    }
    
    /**
     * Success with key and args
     */
    public static void sendSuccessKey(ServerPlayer player, String translationKey, Object... args) {
        sendTranslatableSuccess(player, translationKey, args);
    }
    
    /**
     * Info with key
     */
    public static void sendInfoKey(ServerPlayer player, String translationKey) {
        sendTranslatableInfo(player, translationKey);
    }
    
    /**
     * Info with key and args
     */
    public static void sendInfoKey(ServerPlayer player, String translationKey, Object... args) {
        sendTranslatableInfo(player, translationKey, args);
    }
    
    /**
     * Send error message to player (action bar) using translation key
     * Multi-language safe, appears in action bar
     */
    public static void sendErrorDisplayMessage(ServerPlayer player, String translationKey) {
        // Uses legacy § colour codes in literal text instead of the "[IV]" prefix, so these
        // display messages look different from the rest of this class.
        player.displayClientMessage(
            Component.literal("§c")  // Red color
                .append(Component.translatable(translationKey))
                .append(Component.literal("§r")),  // Reset formatting
            true  // isActionBar = true for action bar display
        );
        LOGGER.warn("IV Error: key={}", translationKey);
    }
    
    /**
     * Send success message to player (action bar) using translation key
     * Multi-language safe, appears in action bar
     */
    public static void sendSuccessDisplayMessage(ServerPlayer player, String translationKey) {
        player.displayClientMessage(
            Component.literal("§a")  // Green color
                .append(Component.translatable(translationKey))
                .append(Component.literal("§r")),  // Reset formatting
            true  // isActionBar = true for action bar display
        );
        LOGGER.info("IV Success: key={}", translationKey);
    }
    
    /**
     * Send plain info message to player (action bar)
     */
    public static void sendInfoDisplayMessage(ServerPlayer player, String message) {
        player.displayClientMessage(
            Component.literal("§e" + message + "§r"),  // Yellow color
            true  // isActionBar = true for action bar display
        );
        LOGGER.info("IV Info: {}", message);
    }
    
    /**
     * Send multi-line error message to player (action bar)
     * Lines are joined with newlines
     */
    public static void sendMultiLineErrorDisplayMessage(ServerPlayer player, String... lines) {
        // Joins the lines with "\n" and no trailing newline. An empty lines array yields an empty
        // message, which is still sent and logged.
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) msg.append("\n");
            msg.append(lines[i]);
        }
        // No prefix or colour is added here; the caller's lines are shown exactly as given.
        player.displayClientMessage(Component.literal(msg.toString()), true);
        LOGGER.warn("IV Error (multi-line): {}", msg);
    }
}
