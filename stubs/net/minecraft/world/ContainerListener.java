// Stand-in for Minecraft's ContainerListener: only what this mod calls; the game itself is not served here.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
