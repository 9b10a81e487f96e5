// Stand-in for Minecraft's AlertScreen: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AlertScreen extends Screen {
    private final Runnable callback;
    private final Component messageText;

    /**
     * okButton and shouldCloseOnEsc are ignored here; Minecraft's AlertScreen uses both.
     */
    public AlertScreen(Runnable callback, Component title, Component messageText, Component okButton, boolean shouldCloseOnEsc) {
        super(title);
        this.callback = callback;
        this.messageText = messageText;
    }
}
