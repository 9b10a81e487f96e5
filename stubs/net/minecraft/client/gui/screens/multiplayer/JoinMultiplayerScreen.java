// Stand-in for Minecraft's JoinMultiplayerScreen: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final ServerList servers = new ServerList();

    /**
     * lastScreen is dropped; Minecraft's returns to it on close.
     */
    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.translatable("multiplayer.title"));
    }

    public ServerList getServers() { return servers; }
}
