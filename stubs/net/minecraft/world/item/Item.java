// Stand-in for Minecraft's Item: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class Item {
    public Item(Properties properties) {}
    public static class Properties {}
    public interface TooltipContext {}
}
