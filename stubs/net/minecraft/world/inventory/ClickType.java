// Stand-in for Minecraft's ClickType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL;
}
