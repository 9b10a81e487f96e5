/*
 * Decides whether a chat message is a robbery demand by testing it against one phrase pattern
 * chosen from the player's client language. The language code's prefix selects German, Spanish,
 * French or Croatian patterns, with English used for everything else, including failures while
 * reading the setting. Only the selected language's pattern is tried, so an English phrase typed
 * by a German-language player does not match.
 */
package com.fenravan.iv.crime;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

public final class RobberyDemandMatcher {
    private RobberyDemandMatcher() {
    }

    /**
     * Each pattern must match the whole message, hence the leading and trailing .*; \b with (?iu)
     * lets keywords appear anywhere, case-insensitively; DE adds U so \b treats Unicode letters like ü as word characters.
     */
    private static final Pattern DE = Pattern.compile("(?iuU).*\\b(geld\\s*her|her\\s*(mit\\s*)?(dem\\s*)?geld|überfall|ueberfall|hände\\s*hoch|haende\\s*hoch|zahl\\s*aus|gib\\s*mir|ausraub)\\b.*");
    /**
     * The word boundaries keep "rob" from matching inside longer words such as "robot", while
     * "hold.?up" accepts "holdup", "hold-up" and "hold up".
     */
    private static final Pattern EN = Pattern.compile("(?iu).*\\b(give\\s*me\\s*(the\\s*)?money|hand\\s*over|hold.?up|this\\s*is\\s*a\\s*robbery|rob(bery)?|empty\\s*the\\s*vault|money\\s*now)\\b.*");
    private static final Pattern ES = Pattern.compile("(?iu).*\\b(dame\\s*(el\\s*)?dinero|atraco|esto\\s*es\\s*un\\s*atraco|las\\s*manos\\s*arriba)\\b.*");
    private static final Pattern FR = Pattern.compile("(?iu).*\\b(donne(\\-moi|\\s*moi)\\s*l['´]?\\s*argent|braquage|hold.?up|mains\\s*en\\s*l['´]?\\s*air)\\b.*");
    private static final Pattern HR = Pattern.compile("(?iu).*\\b(daj\\s*mi\\s*novac|pljačka|pljacka|ruke\\s*u\\s*vis)\\b.*");

    public static boolean matches(String message, ServerPlayer player) {
        // Null, empty or whitespace-only messages are rejected before any language lookup.
        if (message == null || message.isBlank()) return false;
        String lang = detectLanguage(player);
        // For example, a player with language "fr_fr" is tested only against FR, so "braquage !"
        // matches but "give me the money" does not.
        return switch (lang) {
            case "de" -> DE.matcher(message).matches();
            case "es" -> ES.matcher(message).matches();
            case "fr" -> FR.matcher(message).matches();
            case "hr" -> HR.matcher(message).matches();
            default -> EN.matcher(message).matches();
        };
    }

    private static String detectLanguage(ServerPlayer player) {
        try {
            // Only the first two letters matter after lower-casing: "de_de" and "de_at" both
            // select German.
            String code = player.clientInformation().language();
            if (code == null || code.isEmpty()) return "en";
            String lower = code.toLowerCase(Locale.ROOT);
            if (lower.startsWith("de")) return "de";
            if (lower.startsWith("es")) return "es";
            if (lower.startsWith("fr")) return "fr";
            if (lower.startsWith("hr")) return "hr";
            return "en";
        } catch (Throwable t) {
            return "en";
        }
    }
}
