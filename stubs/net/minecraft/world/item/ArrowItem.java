// Stand-in for Minecraft's ArrowItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) { super(properties); }
}
