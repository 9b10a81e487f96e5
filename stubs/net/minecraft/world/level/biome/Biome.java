// Stand-in for Minecraft's Biome: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) { this.baseTemperature = baseTemperature; }

    public float getBaseTemperature() { return baseTemperature; }

    /**
     * Ignores pos, unlike Minecraft's height-adjusted temperature.
     */
    public boolean coldEnoughToSnow(BlockPos pos) { return baseTemperature < 0.15F; }
}
