// Stand-in for Minecraft's ModelState: only what this mod calls; the game itself is not served here.
package net.minecraft.client.resources.model;

public interface ModelState {
}
