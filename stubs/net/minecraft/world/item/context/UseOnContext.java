// Stand-in for Minecraft's UseOnContext: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.context;

public class UseOnContext {
}
