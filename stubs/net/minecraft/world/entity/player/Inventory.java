// Stand-in for Minecraft's Inventory: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;

public class Inventory implements Container {
}
