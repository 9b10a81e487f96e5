// Stand-in for Minecraft's PauseScreen: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        // The title is always menu.game here; Minecraft uses menu.paused when showPauseMenu is
        // false.
        super(Component.translatable("menu.game"));
    }
}
