// Stand-in for Minecraft's StringWidget: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        // The font is dropped here; Minecraft's StringWidget keeps it to draw the text.
        super(x, y, width, height, message);
    }
}
