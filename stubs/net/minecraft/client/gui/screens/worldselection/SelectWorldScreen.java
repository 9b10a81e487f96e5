// Stand-in for Minecraft's SelectWorldScreen: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    /**
     * Closing leaves no screen here; Minecraft's returns to lastScreen.
     */
    public SelectWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.title"));
    }
}
