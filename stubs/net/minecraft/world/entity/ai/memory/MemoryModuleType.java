// Stand-in for Minecraft's MemoryModuleType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType <U> {
}
