// Stand-in for Minecraft's WorldOptions: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) { this.seed = seed; }

    public long seed() { return seed; }
}
