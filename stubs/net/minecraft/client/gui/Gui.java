// Stand-in for Minecraft's Gui: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() { return chat; }

    private Component overlayMessage;

    /**
     * animateColor is ignored here.
     */
    public void setOverlayMessage(Component message, boolean animateColor) { overlayMessage = message; }

    /** The action-bar text set since the last call, or null. */
    public Component takeOverlayMessage() {
        Component message = overlayMessage;
        overlayMessage = null;
        return message;
    }
}
