// Stand-in for Minecraft's WorldBorder: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }

    /**
     * The border's centre is always 0,0 in this stub.
     */
    public boolean isWithinBounds(double x, double z) { return Math.abs(x) < size / 2 && Math.abs(z) < size / 2; }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ) && isWithinBounds(box.maxX - 1.0E-5, box.maxZ - 1.0E-5);
    }

    public double getSize() { return size; }

    public void setSize(double size) { this.size = size; }
}
