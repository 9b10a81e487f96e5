// Stand-in for Minecraft's ShieldItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) { super(properties); }
}
