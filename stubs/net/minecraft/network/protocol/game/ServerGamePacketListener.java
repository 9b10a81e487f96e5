// Stand-in for Minecraft's ServerGamePacketListener: only what this mod calls; the game itself is not served here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
