// Stand-in for Minecraft's StructureStart: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
