// Stand-in for Minecraft's ClientCommonPacketListener: only what this mod calls; the game itself is not served here.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
}
