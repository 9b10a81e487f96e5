// Stand-in for Minecraft's AttributeMap: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.attributes;

public class AttributeMap {
}
