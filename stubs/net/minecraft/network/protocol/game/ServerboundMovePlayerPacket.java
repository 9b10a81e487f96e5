// Stand-in for Minecraft's ServerboundMovePlayerPacket: only what this mod calls; the game itself is not served here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Holds only position; the game's packet also carries rotation and on-ground state.
 */
public class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
    protected final double x;
    protected final double y;
    protected final double z;
    protected final boolean hasPos;

    protected ServerboundMovePlayerPacket(double x, double y, double z, boolean hasPos) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.hasPos = hasPos;
    }

    public double getX(double fallback) { return hasPos ? x : fallback; }

    public double getY(double fallback) { return hasPos ? y : fallback; }

    public double getZ(double fallback) { return hasPos ? z : fallback; }

    public boolean hasPosition() { return hasPos; }
}
