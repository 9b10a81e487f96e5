// Stand-in for Minecraft's ModelBaker: only what this mod calls; the game itself is not served here.
package net.minecraft.client.resources.model;

public interface ModelBaker {
}
