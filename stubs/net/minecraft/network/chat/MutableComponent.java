// Stand-in for Minecraft's MutableComponent: only what this mod calls; the game itself is not served here.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
    }

    @Override
    public ComponentContents getContents() { return contents; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }

    public MutableComponent withStyle(Style added) {
        Style s = style;
        if (added.getColor() != null) s = s.withColor(added.getColor());
        if (added.boldValue() != null) s = s.withBold(added.boldValue());
        if (added.italicValue() != null) s = s.withItalic(added.italicValue());
        if (added.underlinedValue() != null) s = s.withUnderlined(added.underlinedValue());
        if (added.strikethroughValue() != null) s = s.withStrikethrough(added.strikethroughValue());
        if (added.obfuscatedValue() != null) s = s.withObfuscated(added.obfuscatedValue());
        return setStyle(s);
    }

    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(contents, style, siblings); }

    /**
     * Gives the flattened string here, whereas the game's MutableComponent returns a debug form
     * naming its contents, style and siblings.
     */
    @Override
    public String toString() { return getString(); }
}
