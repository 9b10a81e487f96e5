// Stand-in for Minecraft's ChatFormatting: only what this mod calls; the game itself is not served here.
package net.minecraft;

import net.minecraft.util.StringRepresentable;

public enum ChatFormatting implements StringRepresentable {
    BLACK("BLACK", '0', 0x000000),
    DARK_BLUE("DARK_BLUE", '1', 0x0000AA),
    DARK_GREEN("DARK_GREEN", '2', 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 0x00AAAA),
    DARK_RED("DARK_RED", '4', 0xAA0000),
    DARK_PURPLE("DARK_PURPLE", '5', 0xAA00AA),
    GOLD("GOLD", '6', 0xFFAA00),
    GRAY("GRAY", '7', 0xAAAAAA),
    DARK_GRAY("DARK_GRAY", '8', 0x555555),
    BLUE("BLUE", '9', 0x5555FF),
    GREEN("GREEN", 'a', 0x55FF55),
    AQUA("AQUA", 'b', 0x55FFFF),
    RED("RED", 'c', 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 0xFF55FF),
    YELLOW("YELLOW", 'e', 0xFFFF55),
    WHITE("WHITE", 'f', 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', null),
    BOLD("BOLD", 'l', null),
    STRIKETHROUGH("STRIKETHROUGH", 'm', null),
    UNDERLINE("UNDERLINE", 'n', null),
    ITALIC("ITALIC", 'o', null),
    RESET("RESET", 'r', null);

    private final String name;
    private final char code;
    private final Integer color;

    ChatFormatting(String name, char code, Integer color) {
        this.name = name;
        this.code = code;
        this.color = color;
    }

    public char getChar() { return code; }

    public boolean isFormat() { return color == null && this != RESET; }

    public boolean isColor() { return color != null; }

    public Integer getColor() { return color; }

    public String getName() { return name.toLowerCase(java.util.Locale.ROOT); }

    @Override
    public String getSerializedName() { return getName(); }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String stripFormatting(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9A-FK-OR]", "");
    }

    public static ChatFormatting getByName(String name) {
        if (name == null) return null;
        // Only the exact name, in any case, matches here, so "darkaqua" gives null, while the game
        // also drops characters other than letters before matching.
        for (ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(java.util.Locale.ROOT))) return f;
        return null;
    }
}
