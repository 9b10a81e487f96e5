// Stand-in for Minecraft's StructureProcessorList: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureProcessorList {
}
