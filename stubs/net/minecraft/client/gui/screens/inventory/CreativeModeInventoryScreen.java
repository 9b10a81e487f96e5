// Stand-in for Minecraft's CreativeModeInventoryScreen: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreativeModeInventoryScreen extends Screen {
    public CreativeModeInventoryScreen() {
        super(Component.empty());
    }
}
