// Stand-in for Minecraft's CustomData: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.component;

public final class CustomData {
}
