// Stand-in for Minecraft's ServerList: only what this mod calls; the game itself is not served here.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class ServerList {
    private final List<ServerData> serverList = new ArrayList<>();

    public ServerData get(String ip) {
        for (ServerData data : serverList) if (data.ip.equals(ip)) return data;
        return null;
    }

    public void add(ServerData server, boolean hidden) {
        serverList.add(server);
    }

    /**
     * Writes nothing here, unlike Minecraft's.
     */
    public void save() {}
}
