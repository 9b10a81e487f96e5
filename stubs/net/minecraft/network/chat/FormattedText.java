// Stand-in for Minecraft's FormattedText: only what this mod calls; the game itself is not served here.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) { return () -> text; }
}
