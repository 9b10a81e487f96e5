// Stand-in for Minecraft's ClientGamePacketListener: only what this mod calls; the game itself is not served here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientGamePacketListener extends ClientCommonPacketListener {
}
