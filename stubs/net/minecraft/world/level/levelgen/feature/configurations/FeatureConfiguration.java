// Stand-in for Minecraft's FeatureConfiguration: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
