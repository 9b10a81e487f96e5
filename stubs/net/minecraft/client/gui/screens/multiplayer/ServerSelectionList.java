// Stand-in for Minecraft's ServerSelectionList: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.multiplayer.ServerList;

public class ServerSelectionList extends ObjectSelectionList<ServerSelectionList.Entry> {
    public ServerSelectionList(JoinMultiplayerScreen screen, Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    /**
     * Adds no entries, unlike Minecraft's.
     */
    public void updateOnlineServers(ServerList servers) {}

    public abstract static class Entry extends ObjectSelectionList.Entry<Entry> {
    }
}
