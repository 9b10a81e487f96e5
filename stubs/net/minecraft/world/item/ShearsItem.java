// Stand-in for Minecraft's ShearsItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) { super(properties); }
}
