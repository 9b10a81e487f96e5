// Stand-in for Minecraft's ClientPacketListener: only what this mod calls; the game itself is not served here.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();

    public PlayerInfo getPlayerInfo(UUID uuid) {
        return playerInfoMap.get(uuid);
    }

    /**
     * Sends nothing in this stub; Minecraft sends a chat packet.
     */
    public void sendChat(String message) {}
}
