// Stand-in for Minecraft's GlobalPos: only what this mod calls; the game itself is not served here.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) { return new GlobalPos(dimension, pos); }
}
