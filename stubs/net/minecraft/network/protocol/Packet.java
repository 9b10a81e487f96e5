// Stand-in for Minecraft's Packet: only what this mod calls; the game itself is not served here.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /**
     * Empty here; abstract in Minecraft.
     */
    default void handle(T listener) {}
}
