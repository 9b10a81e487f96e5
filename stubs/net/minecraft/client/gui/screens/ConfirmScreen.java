// Stand-in for Minecraft's ConfirmScreen: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;

    /**
     * No buttons are added here, so the callback never runs; Minecraft's adds yes and no.
     */
    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }
}
