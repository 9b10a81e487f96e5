// Stand-in for Minecraft's Slot: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class Slot {
    public Slot(Container container, int slot, int x, int y) {}
}
