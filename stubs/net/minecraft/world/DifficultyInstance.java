// Stand-in for Minecraft's DifficultyInstance: only what this mod calls; the game itself is not served here.
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(float effectiveDifficulty) {}
}
