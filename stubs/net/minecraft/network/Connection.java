// Stand-in for Minecraft's Connection: only what this mod calls; the game itself is not served here.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public class Connection {
    /**
     * Sends nothing and always reports disconnected, unlike Minecraft's live connection.
     */
    public void send(Packet<?> packet) {}

    public boolean isConnected() { return false; }
}
