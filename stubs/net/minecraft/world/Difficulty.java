// Stand-in for Minecraft's Difficulty: only what this mod calls; the game itself is not served here.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;

    public int getId() { return ordinal(); }
}
