// Stand-in for Minecraft's PacketListener: only what this mod calls; the game itself is not served here.
package net.minecraft.network;

public interface PacketListener {
}
