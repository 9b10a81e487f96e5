// Stand-in for Minecraft's Style: only what this mod calls; the game itself is not served here.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Holds only colour and the five format flags; the game's Style also carries click and hover
 * events, insertion text and font, which this stub has no place for.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public TextColor getColor() { return color; }

    public boolean isBold() { return bold == Boolean.TRUE; }

    public boolean isItalic() { return italic == Boolean.TRUE; }

    public boolean isUnderlined() { return underlined == Boolean.TRUE; }

    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }

    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }

    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated); }

    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated); }

    public Style withItalic(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated); }

    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated); }

    public Style withStrikethrough(Boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated); }

    public Style withObfuscated(Boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    Boolean boldValue() { return bold; }

    Boolean italicValue() { return italic; }

    Boolean underlinedValue() { return underlined; }

    Boolean strikethroughValue() { return strikethrough; }

    Boolean obfuscatedValue() { return obfuscated; }

    static Style of(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
            && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
            && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated); }
}
