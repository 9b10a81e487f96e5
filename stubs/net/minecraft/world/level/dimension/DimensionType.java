// Stand-in for Minecraft's DimensionType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean hasCeiling;

    public DimensionType(boolean hasCeiling) { this.hasCeiling = hasCeiling; }

    public boolean hasCeiling() { return hasCeiling; }
}
