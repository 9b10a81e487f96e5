package com.fenravan.iv.citizen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises chat messages that address an NPC by name: the name at the start ("Anna, bring
 * wood", "@Anna ...", "Hey Anna ...") or after a comma at the end ("bring wood, Anna"). Case is
 * ignored; the name must stand as whole words.
 */
public final class CitizenAddressParser {
    private static final String GREETING = "(?:(?:hey|hi|hallo|hello|ok|okay|yo)[\\s,!]+)?";
    private static final String SEPARATOR = "(?:[\\s,:;.!?-]+|$)";

    private CitizenAddressParser() {
    }

    public static boolean isAddressed(String message, String name) {
        return match(message, name) != null;
    }

    /** The message without the address; the message itself (trimmed) when it does not address the name. */
    public static String stripAddress(String message, String name) {
        if (message == null) return "";
        Matcher m = match(message, name);
        if (m == null) return message.trim();
        return (message.substring(0, m.start()) + message.substring(m.end())).trim();
    }

    private static Matcher match(String message, String name) {
        if (message == null || name == null || name.isBlank()) return null;
        String quoted = Pattern.quote(name.trim());
        Matcher leading = Pattern.compile("^\\s*@?" + GREETING + "@?" + quoted + SEPARATOR,
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(message);
        if (leading.find()) return leading;
        Matcher trailing = Pattern.compile("[\\s]*,\\s*@?" + quoted + "[\\s.!?]*$",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(message);
        return trailing.find() ? trailing : null;
    }
}
