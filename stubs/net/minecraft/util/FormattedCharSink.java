// Stand-in for Minecraft's FormattedCharSink: only what this mod calls; the game itself is not served here.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
