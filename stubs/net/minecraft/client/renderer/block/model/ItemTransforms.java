// Stand-in for Minecraft's ItemTransforms: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();
}
