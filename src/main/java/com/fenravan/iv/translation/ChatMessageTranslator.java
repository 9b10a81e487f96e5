package com.fenravan.iv.translation;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Übersetzer für Chat-Nachrichten
 * Übersetzt Chat-Komponenten und Nachrichten basierend auf der Spielereinstellung
 */
public class ChatMessageTranslator {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatMessageTranslator.class);
    private static final ChatMessageTranslator INSTANCE = new ChatMessageTranslator();
    
    // Mapping von bekannten Fehlermeldungen zu Übersetzungsschlüsseln
    private static final String[][] MESSAGE_MAPPINGS = {
        { "Sawmill nicht gefunden!", "message.intelligentvillagers.generic_error" },
        { "Sawmill ist bereits auf Max-Level!", "message.intelligentvillagers.generic_error" },
        { "Nicht genug Emeralds!", "message.intelligentvillagers.not_enough_emeralds" },
        { "Farmer nicht gefunden!", "message.intelligentvillagers.generic_error" },
        { "Bergarbeiter nicht gefunden!", "message.intelligentvillagers.generic_error" },
        { "Keine Windmühle gefunden!", "message.intelligentvillagers.generic_error" },
        { "Lager nicht gefunden!", "message.intelligentvillagers.generic_error" },
        { "Farm not found!", "message.intelligentvillagers.generic_error" },
        { "Mine not found!", "message.intelligentvillagers.generic_error" },
        { "No workers available!", "message.intelligentvillagers.generic_error" },
        { "Action denied!", "message.intelligentvillagers.action_denied" },
    };
    
    private ChatMessageTranslator() {
        // Private Konstruktor für Singleton
    }
    
    /**
     * Gibt die Singleton-Instanz zurück
     */
    public static ChatMessageTranslator getInstance() {
        // The instance is created eagerly when the class initialises, so every call returns the
        // same object.
        return INSTANCE;
    }
    
    /**
     * Übersetzt eine Chat-Nachricht
     * Bekannte Fehlertexte werden auf ihren Übersetzungsschlüssel abgebildet
     */
    public Component translateChatMessage(String translationKey) {
        TranslationManager tm = TranslationManager.getInstance();
        
        // Prüfe, ob es ein bekannter Fehlertext ist
        for (String[] mapping : MESSAGE_MAPPINGS) {
            // Matching is by substring, not equality, so a longer text that contains a known
            // phrase also matches. Entries are checked in array order and the first hit wins. A
            // null argument throws a NullPointerException here.
            if (translationKey.contains(mapping[0])) {
                return tm.translate(mapping[1]);
            }
        }
        
        // Ansonsten unverändert als Text verwenden
        return Component.literal(translationKey);
    }
    
    /**
     * Baut eine NPC-Antwort aus Name und Antworttext
     */
    public Component translateNPCResponse(String npcName, String responseText) {
        TranslationManager tm = TranslationManager.getInstance();
        
        // NPC-Name wird unverändert gelassen
        MutableComponent npcPart = Component.literal("§e" + npcName + "§r: ");
        
        // Antwort wird unverändert übernommen
        MutableComponent responsePart = Component.literal(responseText);
        
        // append adds responsePart as a sibling of npcPart, so the name part's style is not
        // applied to the response.
        return npcPart.append(responsePart);
    }
    
    /**
     * Verarbeitet eine System-Nachricht
     */
    public Component translateSystemMessage(String message, Object... args) {
        TranslationManager tm = TranslationManager.getInstance();
        
        // Die Nachricht kann Farbcodes enthalten
        
        // Parse Farbcodes
        if (message.startsWith("§")) {
            // Taking two characters assumes the section sign is followed by one code character. A
            // message that is just "§" makes substring(0, 2) throw
            // StringIndexOutOfBoundsException.
            String colorCode = message.substring(0, 2);
            String textWithoutColor = message.substring(2);
            
            // Prüfe, ob es ein [Prefix] hat
            if (textWithoutColor.startsWith("[") && textWithoutColor.contains("] ")) {
                // Only the first "] " is used. For "§6[Farm] Crop ready" this gives colorCode
                // "§6", prefix "Farm" and content "Crop ready". Text without a leading "[" or
                // without "] " falls through to the plain literal below.
                int idx = textWithoutColor.indexOf("] ");
                String prefix = textWithoutColor.substring(1, idx);
                String content = textWithoutColor.substring(idx + 2);
                
                String key = "message.intelligentvillagers." + prefix.toLowerCase().replace(" ", "_");
                
                // The rebuilt string has the same characters as the input, so both branches return
                // the message text unchanged. The varargs are not used in this method.
                return Component.literal(colorCode + "[" + prefix + "] " + content);
            }
        }
        
        // Unverändert als Text zurückgeben
        return Component.literal(message);
    }
    
    /**
     * Erstellt einen Chat-Eintrag mit Prefix
     */
    public String formatMessage(String prefix, String message) {
        TranslationManager tm = TranslationManager.getInstance();
        return tm.formatMessage(prefix, message);
    }
    
    /**
     * Gibt eine übersetzte Fehlermeldung zurück
     */
    public Component getErrorMessage(String errorKey, Object... args) {
        TranslationManager tm = TranslationManager.getInstance();
        
        // Empty varargs take the no-argument overload. Calling with no arguments at all yields a
        // zero-length array, not null.
        if (args.length > 0) {
            // errorKey is a suffix and gets the "message.intelligentvillagers." prefix. Passing a
            // full key from TranslationKeyRegistry here would produce a double-prefixed key.
            return tm.translate("message.intelligentvillagers." + errorKey, args);
        } else {
            return tm.translate("message.intelligentvillagers." + errorKey);
        }
    }
    
    /**
     * Gibt eine erfolgreiche Nachricht zurück
     */
    public Component getSuccessMessage(String messageKey, Object... args) {
        String successColor = "§a";
        
        // getString flattens the translated component to plain text, so any styling or click
        // events it carried are dropped. Only the leading legacy colour code survives.
        String message = getMessageText("message.intelligentvillagers." + messageKey, args);
        return Component.literal(successColor + message);
    }
    
    /**
     * Gibt eine Warnmeldung zurück
     */
    public Component getWarningMessage(String messageKey, Object... args) {
        String warningColor = "§e";
        // Same flow as getSuccessMessage; only the leading colour code differs.
        String message = getMessageText("message.intelligentvillagers." + messageKey, args);
        return Component.literal(warningColor + message);
    }
    
    /**
     * Hilfsmethode um Text zu übersetzen
     */
    private String getMessageText(String key, Object... args) {
        // Branches on the argument count the same way as getErrorMessage, so both overloads of
        // translate stay reachable.
        Component comp = args.length > 0 ? 
            TranslationManager.getInstance().translate(key, args) :
            TranslationManager.getInstance().translate(key);
        
        return comp.getString();
    }
    
    /**
     * Prüft, ob ein Text einen bekannten [Prefix] enthält (eine Mod-Nachricht ist)
     */
    public boolean isModMessage(String text) {
        // This is a case-sensitive substring test, and the brackets are required. "[farm]" or
        // "Farm:" return false, while "[Farm]" anywhere in the text returns true.
        return text.contains("[IV]") || text.contains("[Warehouse]") || 
               text.contains("[Barracks]") || text.contains("[Farm]") || 
               text.contains("[Mine]");
    }
    
    /**
     * Logge eine übersetzte Nachricht
     */
    public void logTranslated(String messageKey, Object... args) {
        // messageKey is passed through as a full key with no prefix added, unlike getErrorMessage
        // and the message helpers.
        Component component = args.length > 0 ? 
            TranslationManager.getInstance().translate(messageKey, args) :
            TranslationManager.getInstance().translate(messageKey);
        
        String message = component.getString();
        // Output goes to the log at INFO level through SLF4J placeholder substitution; nothing is
        // sent to any player.
        LOGGER.info("Translation: {}", message);
    }
}
