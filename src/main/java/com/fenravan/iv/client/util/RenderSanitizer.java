package com.fenravan.iv.client.util;

/**
 * Strips code points that should not reach the text renderer.
 *
 * <p>Has no Minecraft dependencies.
 */
public final class RenderSanitizer {

    private RenderSanitizer() {}

    /**
     * Replaces the section sign with {@code '&'} so it cannot start a formatting
     * code, keeps newlines and tabs, and drops control, format, private-use and
     * surrogate code points. Returns an empty string for null/empty input.
     */
    public static String clean(String input) {
        if (input == null || input.isEmpty()) return "";
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0, len = input.length(); i < len; ) {
            // The walk goes by code point, so a valid surrogate pair passes as one character. Only
            // unpaired halves report SURROGATE and are dropped.
            int cp = Character.codePointAt(input, i);
            int step = Character.charCount(cp);
            int type = Character.getType(cp);

            if (cp == 0x00A7) {
                out.append('&');
            } else if (cp == '\n' || cp == '\t') {
                out.appendCodePoint(cp);
            } else if (
                type != Character.FORMAT &&
                type != Character.CONTROL &&
                type != Character.PRIVATE_USE &&
                type != Character.SURROGATE
            ) {
                out.appendCodePoint(cp);
            }

            i += step;
        }
        return out.toString();
    }
}
