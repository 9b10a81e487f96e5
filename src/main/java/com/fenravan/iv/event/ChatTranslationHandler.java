package com.fenravan.iv.event;

import com.fenravan.iv.translation.ChatMessageTranslator;
import com.fenravan.iv.translation.TranslationManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "intelligentvillagers")
public class ChatTranslationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatTranslationHandler.class);

    /**
     * Despite its name, this fires on every item tooltip, so the language info is logged each time
     * a tooltip is built.
     */
    @SubscribeEvent
    public static void onClientSetup(ItemTooltipEvent event) {
        // Logs translation language info whenever an item tooltip is built
        TranslationManager.getInstance().logLanguageInfo();
    }

    /**
     * Handle outgoing messages (commands, etc.)
     */
    public static void translateOutgoingMessage(String message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            // Only translate if it's a command starting with /iv
            if (message.startsWith("/iv ")) {
                String[] parts = message.split(" ");
                // Any text after "/iv " gives at least two parts, so this only fails when the
                // message is "/iv " followed by spaces alone.
                if (parts.length > 1) {
                    String translatedCommand = ChatMessageTranslator.getInstance().formatMessage("Command", message);
                    LOGGER.debug("Translated command: {}", translatedCommand);
                }
            }
        }
    }

    /**
     * Utility method for other classes to use translations safely
     */
    public static Component getSafeTranslation(String messageKey, Object... args) {
        // Any exception from the manager is turned into a literal component, so callers always get
        // a non-null result.
        try {
            TranslationManager tm = TranslationManager.getInstance();
            if (args.length > 0) {
                return tm.translate(messageKey, args);
            } else {
                return tm.translate(messageKey);
            }
        } catch (Exception e) {
            // Fall back to a literal built from the key
            String msg = args.length > 0 ? String.format("Error: " + messageKey, args) : "Error: " + messageKey;
            return Component.literal(msg);
        }
    }

    /**
     * Create a properly formatted translation component for mod messages.
     * This ensures consistent formatting across all mod messages.
     */
    public static Component formatModMessage(String prefix, String messageKey, Object... args) {
        Component message = getSafeTranslation(messageKey, args);
        
        // Pick the prefix color from the message key
        String color = "§a"; // Default green
        // The match is a plain substring test, so for example "error" anywhere in the key, such as
        // "iv.errors.list", turns the prefix red.
        if (messageKey.contains("error") || messageKey.contains("denied")) {
            color = "§c"; // Red for errors
        } else if (messageKey.contains("warning")) {
            color = "§e"; // Yellow for warnings
        }
        
        // Only the bracketed prefix carries the colour code; the translated message is appended
        // unchanged after it.
        return Component.literal(color + "[" + prefix + "] ").append(message);
    }

    /**
     * Convenience method for error messages
     */
    public static Component formatErrorMessage(String messageKey, Object... args) {
        return formatModMessage("Error", messageKey, args);
    }

    /**
     * Convenience method for success messages
     */
    public static Component formatSuccessMessage(String messageKey, Object... args) {
        return formatModMessage("Success", messageKey, args);
    }

    /**
     * Convenience method for warning messages
     */
    public static Component formatWarningMessage(String messageKey, Object... args) {
        return formatModMessage("Warning", messageKey, args);
    }

}
