// Stand-in for Minecraft's ItemOverrides: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
