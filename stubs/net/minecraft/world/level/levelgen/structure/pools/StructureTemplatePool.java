// Stand-in for Minecraft's StructureTemplatePool: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
}
