// Stand-in for Minecraft's BlockPlaceContext: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.context;

public class BlockPlaceContext extends UseOnContext {
}
